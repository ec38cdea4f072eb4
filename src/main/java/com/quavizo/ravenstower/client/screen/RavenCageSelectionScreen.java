/*
 * Client popup drawn over RavenDeskScreen that lets the player pick a free cage they own for one
 * raven and sends RavenAssignCagePayload to the server. init rebuilds every widget from the
 * filtered cage list, six per page in two columns of three. It runs again on page changes and
 * whenever tick sees that the filtered list changed. After a submit, confirm stays disabled for up
 * to 40 ticks while tick checks the synced cage entries for the raven assigned to the chosen cage.
 * On that acceptance, or when the desk status leaves READY, the screen returns to its parent.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenDeskStatus;
import com.quavizo.ravenstower.network.RavenAssignCagePayload;
import com.quavizo.ravenstower.tower.RavenDeskCageEntry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class RavenCageSelectionScreen extends Screen {
    private final RavenDeskScreen parent;
    private final RavenDeskMenu menu;
    private final UUID ravenId;
    /**
     * Snapshot of available() taken in init. tick compares it with a fresh list to detect changes.
     */
    private List<RavenDeskCageEntry> displayed = List.of();
    /**
     * The chosen cage position, or null when nothing is chosen. init clears it when that cage is
     * no longer listed.
     */
    private BlockPos selected;
    private int page;
    /**
     * Counts down after a submit. While it is above zero, confirm stays disabled and submit sends
     * nothing.
     */
    private int pendingTicks;
    private int x;
    private int y;
    private int panelWidth;
    private int panelHeight;
    private Button confirm;

    public RavenCageSelectionScreen(
            RavenDeskScreen parent,
            RavenDeskMenu menu,
            UUID ravenId) {
        super(Component.translatable("gui.ravens_tower.desk.assign_cage"));
        this.parent = parent;
        this.menu = menu;
        this.ravenId = ravenId;
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "ravens_tower",
                "textures/gui/" + name + ".png");
    }

    /**
     * Keeps only entries that are both free and owned by the viewer. tick compares the result with
     * displayed by equals.
     */
    private List<RavenDeskCageEntry> available() {
        return menu.getCageEntries().stream()
                .filter(RavenDeskCageEntry::isFree)
                .filter(RavenDeskCageEntry::ownedByViewer)
                .toList();
    }

    @Override
    protected void init() {
        // Clearing first stops repeated init calls from stacking duplicate buttons.
        this.clearWidgets();
        displayed = available();
        // Clamps the page to the last existing one. With 7 cages the limit is (7 - 1) / 6 = 1, and
        // with none it is 0.
        page = Math.max(0, Math.min(page, Math.max(0, (displayed.size() - 1) / 6)));
        if (displayed.stream().noneMatch(entry -> entry.pos().equals(selected))) {
            selected = null;
        }
        // The panel keeps the texture's 657:375 aspect ratio, limited to 240 wide and to the
        // window minus 20 pixels. In a 427 by 240 window the limits are 240, 407 and 385, so the
        // panel is 240 by 136.
        panelWidth = Math.min(240, Math.min(width - 20, (height - 20) * 657 / 375));
        panelHeight = panelWidth * 375 / 657;
        x = (width - panelWidth) / 2;
        y = (height - panelHeight) / 2;
        int start = page * 6;
        // At most 6, or the remainder on the last page. Page 1 of 8 cages gets 2 buttons.
        int count = Math.min(6, displayed.size() - start);
        int columnWidth = (panelWidth - 48) / 2;
        // Three rows share the panel height minus 84 pixels, capped at 22 and at least 1. A
        // 136-pixel panel gives 17-pixel rows.
        int rowHeight = Math.max(1, Math.min(
                22, (panelHeight - 84) / 3));
        addRenderableWidget(new ChoiceButton(x + panelWidth - 35, y + 15, 19, 19,
                Component.literal("X"), button -> onClose(),
                "desk_close", null, 1.0F));
        for (int i = 0; i < count; i++) {
            RavenDeskCageEntry entry = displayed.get(start + i);
            // Entries 0 to 2 fill the left column top to bottom, and entries 3 to 5 fill the right
            // column.
            int column = i / 3;
            int row = i % 3;
            addRenderableWidget(new ChoiceButton(x + 24 + column * columnWidth,
                    y + 34 + row * rowHeight,
                    columnWidth - 6, rowHeight, entry.displayName(),
                    button -> {
                        selected = entry.pos();
                        // Choosing a cage enables confirm unless a request is still pending.
                        confirm.active = pendingTicks == 0;
                    }, null, entry.pos(),
                    Math.min(0.9F, rowHeight / 12.0F)));
        }
        int confirmX = x + (panelWidth - 130) / 2;
        int confirmY = y + panelHeight - 50;
        confirm = addRenderableWidget(new ChoiceButton(confirmX, confirmY, 130,
                25, Component.translatable(
                "gui.ravens_tower.desk.cage_confirm"),
                button -> submit(), "desk_pick_a_tool", null, 0.9F));
        // Recomputed after the rebuild so a selection kept from the previous init stays
        // confirmable.
        confirm.active = selected != null && pendingTicks == 0;
        // Paging arrows appear only when there is more than one page.
        if (displayed.size() > 6) {
            Button previous = addRenderableWidget(new ChoiceButton(confirmX - 23,
                    confirmY + 3, 19, 19, Component.literal("←"),
                    button -> {
                        page--;
                        // Rebuilds all widgets for the new page.
                        init();
                    }, "desk_close", null, 1.0F));
            previous.active = page > 0;
            Button next = addRenderableWidget(new ChoiceButton(confirmX + 134,
                    confirmY + 3, 19, 19, Component.literal("→"),
                    button -> {
                        page++;
                        init();
                    }, "desk_close", null, 1.0F));
            // With 8 cages, page 0 tests 6 < 8, which is true, and page 1 tests 12 < 8, which is
            // false.
            next.active = (page + 1) * 6 < displayed.size();
        }
    }

    private void submit() {
        // Nothing is sent when no cage is chosen, a request is in flight, or there is no
        // connection.
        if (selected == null || pendingTicks > 0
                || minecraft.getConnection() == null) {
            return;
        }
        minecraft.getConnection().send(new RavenAssignCagePayload(
                menu.containerId, ravenId, selected).toVanillaServerbound());
        // Waits up to 40 ticks. If no acceptance is seen by then, tick re-enables confirm.
        pendingTicks = 40;
        confirm.active = false;
    }

    @Override
    public void tick() {
        // Does nothing unless the player's open container is still this desk menu.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) {
            return;
        }
        if (menu.getStatus() != RavenDeskStatus.READY) {
            onClose();
            return;
        }
        if (pendingTicks > 0) {
            // Acceptance is read from the synced entries: the selected cage's assignedRavenId
            // equals this raven's UUID as a string.
            boolean accepted = menu.getCageEntries().stream().anyMatch(entry ->
                    entry.pos().equals(selected)
                            && entry.assignedRavenId().equals(ravenId.toString()));
            if (accepted) {
                onClose();
                return;
            }
            pendingTicks--;
            confirm.active = pendingTicks == 0 && selected != null;
        }
        // Rebuilds when the filtered list differs, for example when a cage becomes free or taken.
        // init keeps the page and the selection when they are still valid.
        if (!available().equals(displayed)) {
            init();
        }
    }

    @Override
    public void onClose() {
        // Goes back to the desk screen instead of leaving the menu.
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // The desk screen is drawn first with the mouse at -1000,-1000 so none of its widgets
        // appear hovered. nextStratum then layers the panel above it.
        parent.extractBackground(graphics, -1000, -1000, partialTick);
        parent.extractRenderState(graphics, -1000, -1000, partialTick);
        graphics.nextStratum();
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture("desk_select_tool"),
                x,
                y,
                0.0F,
                0.0F,
                panelWidth,
                panelHeight,
                657,
                375,
                657,
                375);
        if (displayed.isEmpty()) {
            graphics.centeredText(
                    font,
                    Component.translatable("gui.ravens_tower.desk.no_free_cages"),
                    width / 2,
                    y + panelHeight / 2,
                    RavenNoteGui.TEXT);
        }
    }

    /**
     * Button with an optional texture and a centred, scaled label. A non-null cagePos marks a cage
     * entry, which gets its name as a tooltip and is highlighted while it is the selected cage.
     */
    private final class ChoiceButton extends Button {
        private final String textureName;
        private final BlockPos cagePos;
        private final float maxScale;

        private ChoiceButton(
                int x,
                int y,
                int width,
                int height,
                Component message,
                Button.OnPress action,
                String textureName,
                BlockPos cagePos,
                float maxScale) {
            super(
                    x,
                    y,
                    width,
                    height,
                    message,
                    action,
                    DEFAULT_NARRATION);
            this.textureName = textureName;
            this.cagePos = cagePos;
            this.maxScale = maxScale;
            if (cagePos != null) {
                setTooltip(Tooltip.create(message));
            }
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics,
                int mouseX,
                int mouseY,
                float partialTick) {
            if (textureName != null) {
                // desk_close is treated as a 77 by 79 texture, and any other name as 529 by 104.
                boolean closeTexture = textureName.equals("desk_close");
                int sourceWidth = closeTexture ? 77 : 529;
                int sourceHeight = closeTexture ? 79 : 104;
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        texture(textureName),
                        getX(),
                        getY(),
                        0.0F,
                        0.0F,
                        getWidth(),
                        getHeight(),
                        sourceWidth,
                        sourceHeight,
                        sourceWidth,
                        sourceHeight);
            }
            // Uses maxScale unless the label must shrink to fit the width minus 8 pixels.
            float scale = Math.min(
                    maxScale,
                    (getWidth() - 8) / (float) Math.max(1, font.width(getMessage())));
            boolean highlighted = isHoveredOrFocused()
                    || cagePos != null && cagePos.equals(selected);
            // The grey inactive colour takes precedence over the highlight colour.
            int color = !active
                    ? 0xFF888888
                    : highlighted ? 0xFF9BC9DF : RavenNoteGui.TEXT;
            graphics.pose().pushMatrix();
            // The translate uses the scaled line height so the label is vertically centred.
            graphics.pose().translate(
                    getX() + getWidth() / 2.0F,
                    getY() + (getHeight() - font.lineHeight * scale) / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.text(
                    font,
                    getMessage(),
                    -font.width(getMessage()) / 2,
                    0,
                    color,
                    false);
            graphics.pose().popMatrix();
        }
    }
}
