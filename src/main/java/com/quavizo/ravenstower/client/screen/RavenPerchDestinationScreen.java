/*
 * Overlays a RavenPerchScreen with a paged list of the menu's courier targets, three per page, and
 * sends the chosen one to the server. init clears and rebuilds every widget from the menu's
 * current list, and it is called again when the page changes or the list differs. The shared
 * fields displayed, selected and page carry state across these rebuilds. tick updates the send
 * button and closes or rebuilds the screen when the menu changes.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.courier.RavenCourierTarget;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.network.RavenCourierSendPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class RavenPerchDestinationScreen extends Screen {
    private final RavenPerchScreen parent;
    private final RavenPerchMenu menu;
    /**
     * Snapshot of the target list the current widgets were built from; tick compares it with the
     * live list, and buttons use it for the mobile seal.
     */
    private List<RavenCourierTarget> displayed = List.of();
    /**
     * Id of the chosen target, or null; init clears it when the id is no longer listed.
     */
    private UUID selected;
    private Button sendButton;
	private static final int ENTRIES_PER_PAGE = 3;
	private int page;
	private int panelX;
	private int panelY;
	private int panelWidth;
    private int panelHeight;

    public RavenPerchDestinationScreen(final RavenPerchScreen parent, final RavenPerchMenu menu) {
        super(Component.translatable("gui.ravens_tower.perch.choose_target"));
        this.parent = parent;
        this.menu = menu;
    }

    private static Identifier texture(final String name) {
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/" + name + ".png");
    }

    private List<RavenCourierTarget> available() {
		return menu.getCourierTargets();
    }

    @Override
    protected void init() {
		clearWidgets();
		displayed = available();
		// Keeps the zero-based page inside the current list. For example, with 7 targets the last
		// page is (7-1)/3 = 2, and if the list shrinks to 4 the page drops to 1; an empty list
		// gives page 0.
		page = Math.clamp(page, 0, Math.max(0, (displayed.size() - 1) / ENTRIES_PER_PAGE));
		if (displayed.stream().noneMatch(target -> target.id().equals(selected))) selected = null;
		// The panel keeps the 657:375 texture ratio, is at most 240 wide and leaves a 10-pixel
		// margin. On a 480x270 screen this gives 240x136 at (120, 67).
		panelWidth = Math.min(240, Math.min(width - 20, (height - 20) * 657 / 375));
		panelHeight = panelWidth * 375 / 657;
		panelX = (width - panelWidth) / 2;
		panelY = (height - panelHeight) / 2;
		addRenderableWidget(new DestinationButton(panelX + panelWidth - 35, panelY + 15, 19, 19,
				Component.literal("X"), button -> onClose(), "desk_close", null, 1f));
		final int first = page * ENTRIES_PER_PAGE;
		final int shown = Math.min(ENTRIES_PER_PAGE, displayed.size() - first);
		// Three rows share the panel height left after 84 pixels of frame, each at most 22:
		// (136-84)/3 = 17.
		final int rowHeight = Math.max(1, Math.min(22, (panelHeight - 84) / ENTRIES_PER_PAGE));
		for (int row = 0; row < shown; row++) {
			final RavenCourierTarget target = displayed.get(first + row);
			addRenderableWidget(new DestinationButton(panelX + 35, panelY + 34 + row * rowHeight, panelWidth - 70,
					rowHeight, target.displayName(), button -> selected = target.id(), null, target.id(),
					Math.min(0.9f, rowHeight / 12f)));
		}
		final int sendX = panelX + (panelWidth - 130) / 2;
		final int sendY = panelY + panelHeight - 50;
		this.sendButton = addRenderableWidget(new DestinationButton(sendX, sendY, 130, 25,
				Component.translatable("gui.ravens_tower.perch.send"), button -> {
					// The selection is looked up again in the live list when the button is
					// pressed, so a target that has since vanished sends nothing. The mobile flag
					// also comes from that live entry.
					final RavenCourierTarget selectedTarget = available().stream()
							.filter(t -> t.id().equals(selected)).findFirst().orElse(null);
					if (selectedTarget != null && menu.courierReady() && minecraft.getConnection() != null) {
						minecraft.getConnection().send(new RavenCourierSendPayload(menu.containerId,
								selectedTarget.id(), selectedTarget.mobile()).toVanillaServerbound());
					}
				}, "desk_pick_a_tool", null, .9f));
		// Until the first tick this checks only the selection and readiness; tick also requires
		// slot 9 to hold an item.
		sendButton.active = selected != null && menu.courierReady();
		// Arrows appear only when there is more than one page, on each side of the send button;
		// each press changes the page and rebuilds through init.
		if (displayed.size() > ENTRIES_PER_PAGE) {
			final Button previous = addRenderableWidget(new DestinationButton(sendX - 23, sendY + 3, 19, 19,
					Component.literal("←"), button -> { page--; init(); }, "desk_close", null, 1f));
			previous.active = page > 0;
			final Button next = addRenderableWidget(new DestinationButton(sendX + 134, sendY + 3, 19, 19,
					Component.literal("→"), button -> { page++; init(); }, "desk_close", null, 1f));
			next.active = page < Math.max(0, (displayed.size() - 1) / ENTRIES_PER_PAGE);
		}
    }

    @Override
    public void tick() {
        if (sendButton != null) sendButton.active = selected != null && menu.courierReady()
                && menu.slots.get(9).hasItem();
        // Losing the player or the open menu closes all screens; if the menu can no longer choose
        // a target, control returns to the parent. Otherwise any change in the target list
        // rebuilds the widgets.
        if (minecraft.player == null || minecraft.player.containerMenu != menu) minecraft.setScreenAndShow(null);
        else if (!menu.canChooseTarget()) onClose();
        else if (!available().equals(displayed)) init();
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn underneath with the mouse far off-screen so none of its widgets look
        // hovered; nextStratum puts the panel above it.
        parent.extractBackground(graphics, -1000, -1000, partialTick);
        parent.extractRenderState(graphics, -1000, -1000, partialTick);
        graphics.nextStratum();
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture("desk_select_tool"), panelX, panelY, 0, 0, panelWidth,
				panelHeight, 657, 375, 657, 375);
        if (displayed.isEmpty()) {
            graphics.centeredText(
                    font,
                    Component.translatable("gui.ravens_tower.perch.no_targets"),
                    panelX + panelWidth / 2,
                    panelY + panelHeight / 2 - 12,
                    RavenNoteGui.TEXT);
        }
    }

	/**
	 * Serves as the close, row, send and arrow button. A null texture name draws no backdrop, and
	 * a non-null target id marks a row, which gets a tooltip, a selection highlight and possibly a
	 * mobile seal.
	 */
	private final class DestinationButton extends Button {
		private final String textureName;
		private final UUID targetId;
		private final float maxScale;

		private DestinationButton(final int x, final int y, final int width, final int height,
				final Component message, final OnPress action, final String textureName, final UUID targetId,
				final float maxScale) {
			super(x, y, width, height, message, action, DEFAULT_NARRATION);
			this.textureName = textureName;
			this.targetId = targetId;
			this.maxScale = maxScale;
			if (targetId != null) this.setTooltip(Tooltip.create(message));
		}

		@Override
		protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
				final float partialTick) {
			if (textureName != null) {
				final boolean square = textureName.equals("desk_close");
				// Texture size depends on the name: desk_close is 77x79 and the others 529x104,
				// each stretched to the button's bounds.
				graphics.blit(RenderPipelines.GUI_TEXTURED, texture(textureName), getX(), getY(), 0, 0, getWidth(),
						getHeight(), square ? 77 : 529, square ? 79 : 104, square ? 77 : 529, square ? 79 : 104);
			}
			final boolean mobile = targetId != null && displayed.stream().anyMatch(target ->
					target.id().equals(targetId) && target.mobile());
			if (mobile) {
				RavenNoteGui.image(graphics, "desk_mobile_seal", getX() + 2, getY() + (getHeight() - 12) / 2, 13, 12, 72, 66);
			}
			// The label shrinks to fit the width left after 26 pixels when a seal is shown, or 8
			// otherwise, capped by maxScale. For example, a 170-wide row with a 200-pixel label
			// and a seal gets (170-26)/200 = 0.72.
			final float scale = Math.min(maxScale, (float) (getWidth() - (mobile ? 26 : 8))
					/ Math.max(1, font.width(getMessage())));
			final boolean highlighted = isHoveredOrFocused()
					|| targetId != null && targetId.equals(selected);
			// Inactive buttons are grey, while hovered, focused or selected ones are light blue.
			final int color = !active ? 0xFF888888 : highlighted ? 0xFF9BC9DF : RavenNoteGui.TEXT;
			graphics.pose().pushMatrix();
			try {
				// Centres the label, shifted 7 pixels right to clear the seal, and centres it
				// vertically by its scaled 9-pixel height.
				graphics.pose().translate(getX() + getWidth() / 2f + (mobile ? 7 : 0),
						getY() + (getHeight() - 9f * scale) / 2f);
				graphics.pose().scale(scale, scale);
				graphics.text(font, getMessage(), -font.width(getMessage()) / 2, 0, color, false);
			} finally {
				graphics.pose().popMatrix();
			}
		}
	}
}
