/*
 * Shows a note item's heading, body text and signature as scaled, word-wrapped text on a
 * full-frame paper image, with an exit button below. init sizes and centres the page from the
 * screen size and places the button. Each render rebuilds the wrapped line list from the note and
 * clamps the scroll offset to it. The text is then drawn through a scissor at a smaller scale.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.message.RavenNote;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Read-only full-frame note page with an exit button below it. */
public final class RavenNoteReadScreen extends Screen {
	private static final float TEXT_SCALE = 0.85F;

	private final ItemStack note;
	private int scroll;
	private int x;
	private int y;
	private int w;
	private int h;

	public RavenNoteReadScreen(final ItemStack note) {
		super(Component.literal(RavenNote.heading(note)));
		this.note = note;
	}

	@Override
	protected void init() {
		// The page keeps the 610x780 image ratio and takes the smallest of a 22/78 cap, the width
		// fit and the height fit, never below 0.05. For example, on a 480x270 screen: min(0.282,
		// 448/610=0.734, 212/780=0.272) = 0.272, so w=166, h=212, x=157 and y=(270-212-31)/2=13,
		// and the button sits at y 229.
		final double scale = Math.max(0.05d, Math.min(22d / 78d, Math.min((width - 32d) / 610d, (height - 58d) / 780d)));
		this.w = (int) Math.round(610d * scale);
		this.h = (int) Math.round(780d * scale);
		this.x = (width - w) / 2;
		this.y = (height - h - 31) / 2;
		this.addRenderableWidget(new RavenNoteGui.FrameButton((width - 72) / 2, y + h + 4, 72, 24,
				Component.translatable("gui.ravens_tower.note.exit"), this::onClose));
	}

	@Override
	public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
		// Only the wheel's direction counts, and each notch moves three lines; the upper bound is
		// applied in extractRenderState, where the line count is known.
		scroll = Math.max(0, scroll - (int) Math.signum(scrollY) * 3);
		return true;
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float delta) {
		RavenNoteGui.framedPaper(g, x, y, w, h);
		RavenNoteGui.image(g, "archiv_show_note", x, y, w, h, 610, 780);
		final int inset = Math.max(10, (int) Math.ceil(w * 0.14d));
		final int textX = x + inset;
		final int textY = y + (int) Math.ceil(h * 0.11d);
		// Text is drawn at TEXT_SCALE, so the wrap width is in unscaled font units: with w=166 the
		// inset is 24 and the wrap width is (166-48)/0.85 = 138.
		final int textWidth = Math.max(1, (int) ((w - 2 * inset) / TEXT_SCALE));
		final int viewHeight = Math.max(1, (int) (h * 0.78d / TEXT_SCALE));
		final var lines = new ArrayList<FormattedCharSequence>();
		if (!RavenNote.heading(note).isBlank()) {
			lines.addAll(font.split(Component.literal(RavenNote.heading(note)).withStyle(ChatFormatting.BOLD), textWidth));
			lines.add(FormattedCharSequence.EMPTY);
		}
		lines.addAll(font.split(Component.literal(RavenNote.text(note)), textWidth));
		final String signature = RavenNote.signature(note);
		if (!signature.isBlank()) {
			lines.add(FormattedCharSequence.EMPTY);
			lines.addAll(font.split(RavenNoteGui.signature(signature), textWidth));
		}
		final int lineHeight = font.lineHeight + 2;
		final int visible = Math.max(1, viewHeight / lineHeight);
		// Clamps every frame so the last lines fill the view: 20 lines with 17 visible allow
		// offsets 0 to 3.
		scroll = Math.min(scroll, Math.max(0, lines.size() - visible));
		// The scissor is in screen units, so the unscaled view height is multiplied back by
		// TEXT_SCALE.
		g.enableScissor(textX, textY, x + w - inset, textY + (int) (viewHeight * TEXT_SCALE));
		g.pose().pushMatrix();
		try {
			g.pose().translate(textX, textY);
			g.pose().scale(TEXT_SCALE, TEXT_SCALE);
			for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
				g.text(font, lines.get(i), 0, (i - scroll) * lineHeight, 0xFF352A1D, false);
			}
		} finally {
			g.pose().popMatrix();
			g.disableScissor();
		}
		// Widgets, here the exit button, are drawn after the text so they sit on top.
		super.extractRenderState(g, mx, my, delta);
	}

	@Override
	public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my, final float delta) {
		RavenNoteGui.hotbarBackground(g, width, height);
	}
}
