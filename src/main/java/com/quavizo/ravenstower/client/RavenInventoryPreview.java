package com.quavizo.ravenstower.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

/** Keeps inventory-surface mouse translation in preview-local coordinates. */
public final class RavenInventoryPreview {
    public static void render(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int size,
                              float offsetY, float xAngle, float yAngle, LivingEntity entity) {
        /* Turns the requested angles into a virtual mouse position relative to the preview centre. */
        float mouseX = (x0 + x1) / 2.0F - (float) Math.tan(xAngle) * 40.0F;
        float mouseY = (y0 + y1) / 2.0F - (float) Math.tan(yAngle) * 40.0F;
        // With both angles at 0 the virtual mouse sits at the centre; an angle of π/4 gives tan 1,
        // moving it 40 pixels. Angles near ±π/2 send tan toward infinity.
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, x0, y0, x1, y1, size, offsetY, mouseX, mouseY, entity);
    }
    private RavenInventoryPreview() {}
}
