// Stand-in for Minecraft's Enemy: not the real interface.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
