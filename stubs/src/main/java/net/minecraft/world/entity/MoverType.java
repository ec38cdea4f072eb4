// Stand-in for Minecraft's MoverType: not the real enum.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
