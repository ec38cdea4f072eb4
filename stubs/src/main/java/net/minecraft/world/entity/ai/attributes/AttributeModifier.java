// Stand-in for Minecraft's AttributeModifier: not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A change to an attribute's value, known by its id. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** ADD_VALUE adds to the base; ADD_MULTIPLIED_BASE adds base * amount; ADD_MULTIPLIED_TOTAL multiplies by 1 + amount. */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
