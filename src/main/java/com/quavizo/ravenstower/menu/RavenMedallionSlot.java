package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.progression.RavenRewardChoices;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A cage artifact slot. It takes one artifact at a time: a medallion or prismarine artifact of a
 * family RavenArtifacts gives buffs for, in either size.
 */
public class RavenMedallionSlot extends Slot {
    public RavenMedallionSlot(Container container, int index, int x, int y) {
        super(container, index, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return isArtifact(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /**
     * Paths follow RavenRewardChoices: medallion_<family>_<size>, and artefakt_prismarin_<size>
     * for prismarin.
     */
    private static boolean isArtifact(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!id.getNamespace().equals("ravens_tower")) return false;
        for (String family : RavenRewardChoices.FAMILIES) {
            String prefix = family.equals("prismarin") ? "artefakt_prismarin_" : "medallion_" + family + "_";
            if (id.getPath().equals(prefix + "small") || id.getPath().equals(prefix + "big")) return true;
        }
        return false;
    }
}
