// Stand-in for Minecraft's InventoryScreen: not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    private InventoryScreen() {
    }

    /** Draws the entity in the box, turned toward the mouse; the stand-in draws no entity. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
                                                            int y1, int size, float offsetY, float mouseX,
                                                            float mouseY, LivingEntity entity) {
    }
}
