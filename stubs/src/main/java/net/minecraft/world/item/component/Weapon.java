// Stand-in for Minecraft's Weapon component: not the real class.
package net.minecraft.world.item.component;

/** Marks an item as a weapon; the mod only asks whether a stack has it. */
public record Weapon(int itemDamagePerAttack) {
}
