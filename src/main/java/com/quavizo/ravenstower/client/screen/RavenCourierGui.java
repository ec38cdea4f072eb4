/*
 * Static helpers that draw slot frames for courier screens as a crop of
 * raven_cage_artefacts_slots. Each takes a 148 by 123 region at u 23, v 52 of the 718 by 242
 * texture and scales it into the target size. The first method sizes the target from
 * RavenCourierLayout for the slot count and canvas width, and the second always draws 28 by 24.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.courier.RavenCourierLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

final class RavenCourierGui {
    private RavenCourierGui() {
    }

    static void slot(GuiGraphicsExtractor g, int x, int y, int count, int canvas) {
        int w = RavenCourierLayout.frameWidth(count, canvas);
        int h = RavenCourierLayout.frameHeight(count, canvas);
        g.blit(RenderPipelines.GUI_TEXTURED, RavenNoteGui.texture("raven_cage_artefacts_slots"), x, y, 23.0F, 52.0F, w, h, 148, 123, 718, 242);
    }

    static void slot(GuiGraphicsExtractor g, int x, int y) {
        g.blit(RenderPipelines.GUI_TEXTURED, RavenNoteGui.texture("raven_cage_artefacts_slots"), x, y, 23.0F, 52.0F, 28, 24, 148, 123, 718, 242);
    }
}
