// Stand-in for Minecraft's TooltipFlag: not the real interface.
package net.minecraft.world.item;

/** Whether a tooltip shows the advanced (F3+H) lines. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
