/*
 * Shows an overlay over the desk screen where the player picks a perch for one raven. Only free
 * perches owned by the viewer and matching the expedition flag are listed. They appear six to a
 * page, in two columns of three. Clicking an entry sets selected; confirm sends
 * RavenAssignPerchPayload and then blocks resubmission for 40 ticks. During those ticks tick
 * watches the menu's perch entries for the raven's id on the chosen perch, returns to the parent
 * when it appears, and rebuilds the widgets whenever the filtered list changes. init is re-run for
 * every rebuild and page change, so page and selection are clamped there.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenDeskStatus;
import com.quavizo.ravenstower.network.RavenAssignPerchPayload;
import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;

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

public class RavenPerchSelectionScreen extends Screen {
    private final RavenDeskScreen parent;
    private final RavenDeskMenu menu;
    private final UUID ravenId;
    private final boolean expedition;
    /**
     * The entries behind the current buttons, compared in tick against a fresh filter to detect
     * changes.
     */
    private List<RavenDeskPerchEntry> displayed = List.of();
    private BlockPos selected;
    /**
     * pendingTicks counts down after a submit. x, y and the panel size are recomputed in init and
     * reused by the background drawing.
     */
    private int page, pendingTicks, x, y, panelWidth, panelHeight;
    private Button confirm;

    /**
     * Defaults to the ordinary perch mode, not expedition perches.
     */
    public RavenPerchSelectionScreen(RavenDeskScreen parent, RavenDeskMenu menu, UUID ravenId) { this(parent, menu, ravenId, false); }

    public RavenPerchSelectionScreen(RavenDeskScreen parent, RavenDeskMenu menu, UUID ravenId, boolean expedition) {
        super(Component.translatable(expedition ? "gui.ravens_tower.expedition.assign" : "gui.ravens_tower.desk.assign_perch"));
        this.expedition = expedition;
        this.parent = parent;
        this.menu = menu;
        this.ravenId = ravenId;
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/" + name + ".png");
    }

    private List<RavenDeskPerchEntry> available() {
        // The result is a fresh list on each call, so equality with displayed compares the entries
        // themselves.
        return menu.getPerchEntries().stream()
                .filter(entry -> entry.expedition() == expedition)
                .filter(RavenDeskPerchEntry::isFree)
                .filter(RavenDeskPerchEntry::ownedByViewer)
                .toList();
    }

    @Override
    protected void init() {
        // Old buttons are removed first because tick and the page arrows call init again directly.
        clearWidgets();
        displayed = available();
        // Keeps page inside the last page index (size - 1) / 6. With 7 entries that is 1. With no
        // entries (0 - 1) / 6 truncates to 0.
        page = Math.max(0, Math.min(page, Math.max(0, (displayed.size() - 1) / 6)));
        // A selection that has left the filtered list is dropped, so confirm cannot send a perch
        // that is no longer free.
        if (displayed.stream().noneMatch(entry -> entry.pos().equals(selected))) selected = null;

        // Fit the panel to the screen while keeping the texture's 657x375 aspect ratio.
        panelWidth = Math.min(240, Math.min(width - 20, (height - 20) * 657 / 375));
        // On a 427 by 240 screen: min(240, 407, 220 * 657 / 375 = 385) gives 240 wide and 240 *
        // 375 / 657 = 136 tall.
        panelHeight = panelWidth * 375 / 657;
        x = (width - panelWidth) / 2;
        y = (height - panelHeight) / 2;
        int start = page * 6;
        int count = Math.min(6, displayed.size() - start);
        // That gives columns of (240 - 48) / 2 = 96 and rows of min(22, (136 - 84) / 3) = 17.
        // Math.max keeps rows at least 1 on very small screens.
        int columnWidth = (panelWidth - 48) / 2;
        int rowHeight = Math.max(1, Math.min(22, (panelHeight - 84) / 3));

        addRenderableWidget(new ChoiceButton(x + panelWidth - 35, y + 15, 19, 19,
                Component.literal("X"), button -> onClose(), "desk_close", null, 1f));
        for (int i = 0; i < count; i++) {
            RavenDeskPerchEntry entry = displayed.get(start + i);
            // Entries fill the left column top to bottom, then the right: index 3 is column 1, row
            // 0.
            int column = i / 3, row = i % 3;
            addRenderableWidget(new ChoiceButton(x + 24 + column * columnWidth, y + 34 + row * rowHeight,
                    columnWidth - 6, rowHeight, entry.displayName(),
                    button -> {
                        selected = entry.pos();
                        // Selecting does not re-enable confirm while a previous submit is still
                        // pending.
                        confirm.active = pendingTicks == 0;
                    }, null, entry.pos(), Math.min(0.9f, rowHeight / 12f)));
        }

        int confirmX = x + (panelWidth - 130) / 2;
        int confirmY = y + panelHeight - 50;
        confirm = addRenderableWidget(new ChoiceButton(
                confirmX, confirmY, 130, 25, Component.translatable("gui.ravens_tower.desk.perch_confirm"),
                button -> submit(), "desk_pick_a_tool", null, 0.9f));
        confirm.active = selected != null && pendingTicks == 0;
        // Page arrows exist only when more than one page exists. They sit beside the confirm
        // button and rebuild through init.
        if (displayed.size() > 6) {
            Button previous = addRenderableWidget(new ChoiceButton(
                    confirmX - 23, confirmY + 3, 19, 19, Component.literal("←"),
                    button -> { page--; init(); }, "desk_close", null, 1f));
            previous.active = page > 0;
            Button next = addRenderableWidget(new ChoiceButton(
                    confirmX + 134, confirmY + 3, 19, 19, Component.literal("→"),
                    button -> { page++; init(); }, "desk_close", null, 1f));
            // With 12 entries on page 1, (1 + 1) * 6 = 12 is not less than 12, so next is
            // disabled.
            next.active = (page + 1) * 6 < displayed.size();
        }
    }

    private void submit() {
        // Nothing is sent without a selection, during the wait, or without a connection.
        if (selected == null || pendingTicks > 0 || minecraft.getConnection() == null) return;
        minecraft.getConnection().send(new RavenAssignPerchPayload(menu.containerId, ravenId, selected).toVanillaServerbound());
        // Forty ticks of waiting for the menu to report the assignment before confirm is offered
        // again.
        pendingTicks = 40;
        confirm.active = false;
    }

    @Override
    public void tick() {
        // Acts only while this desk menu is still the player's open container.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) return;
        // Any status other than READY sends the player back to the desk screen.
        if (menu.getStatus() != RavenDeskStatus.READY) { onClose(); return; }
        if (pendingTicks > 0) {
            boolean accepted = menu.getPerchEntries().stream().anyMatch(entry ->
                    entry.pos().equals(selected) && entry.assignedRavenId().equals(ravenId.toString()));
            if (accepted) { onClose(); return; }
            pendingTicks--;
            // When the wait runs out without acceptance, confirm becomes usable again if a perch
            // is still selected.
            confirm.active = pendingTicks == 0 && selected != null;
        }
        // Rebuilds when perches are taken, freed or changed. init also clamps the page and clears
        // a selection that vanished.
        if (!available().equals(displayed)) init();
    }

    @Override
    public void onClose() { minecraft.setScreenAndShow(parent); }
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The desk screen is drawn underneath with the mouse at -1000, -1000, so none of its
        // widgets show hover.
        parent.extractBackground(graphics, -1000, -1000, partialTick);
        parent.extractRenderState(graphics, -1000, -1000, partialTick);
        // Moves to a new stratum so the panel and buttons draw above the parent.
        graphics.nextStratum();
        // The 657 by 375 texture is scaled into the fitted panel size.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture("desk_select_tool"), x, y,
                0, 0, panelWidth, panelHeight, 657, 375, 657, 375);
        // A fixed two-line message is shown when the filter leaves no perch.
        if (displayed.isEmpty()) {
            int centerX = x + panelWidth / 2, firstY = y + panelHeight / 2 - 18;
            graphics.centeredText(font, Component.literal("Keine eigenen freien"), centerX, firstY, RavenNoteGui.TEXT);
            graphics.centeredText(font, Component.literal("Rabenstangen vorhanden."), centerX, firstY + 12, RavenNoteGui.TEXT);
        }
    }

    /**
     * One button type serves close, arrows, confirm and perch entries. A null texture draws only
     * the label, and a non-null position marks a perch entry.
     */
    private final class ChoiceButton extends Button {
        private final String textureName;
        private final BlockPos perchPos;
        private final float maxScale;

        private ChoiceButton(int x, int y, int w, int h, Component message, OnPress action, String tex, BlockPos pos, float maxScale) {
            super(x, y, w, h, message, action, DEFAULT_NARRATION);
            this.textureName = tex;
            this.perchPos = pos;
            this.maxScale = maxScale;
            // Perch entries get a tooltip with their full name, since the label may be shrunk to
            // fit.
            if (pos != null) setTooltip(Tooltip.create(message));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (textureName != null) {
                // Any texture other than desk_close is given the wide texture's 529 by 104 size.
                boolean closeTexture = textureName.equals("desk_close");
                int sourceWidth = closeTexture ? 77 : 529;
                int sourceHeight = closeTexture ? 79 : 104;
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture(textureName), getX(), getY(), 0, 0,
                        getWidth(), getHeight(), sourceWidth, sourceHeight, sourceWidth, sourceHeight);
            }
            float scale = Math.min(maxScale, (float)(getWidth() - 8) / Math.max(1, font.width(getMessage())));
            // A perch stays highlighted while it is the current selection, not only on hover.
            boolean highlighted = isHoveredOrFocused() || (perchPos != null && perchPos.equals(selected));
            // Grey when disabled, light blue when highlighted, and the shared text colour
            // otherwise.
            int color = !active ? 0xFF888888 : highlighted ? 0xFF9BC9DF : RavenNoteGui.TEXT;
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX() + getWidth() / 2f, getY() + (getHeight() - 9 * scale) / 2f);
            graphics.pose().scale(scale, scale);
            graphics.text(font, getMessage(), -font.width(getMessage()) / 2, 0, color, false);
            graphics.pose().popMatrix();
        }
    }
}
