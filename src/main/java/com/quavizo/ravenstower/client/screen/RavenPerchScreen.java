/*
 * Shows a container screen for one raven perch, with the assigned raven's name, a profession
 * picture and a row of courier slots whose count comes from the menu's courier capacity. init adds
 * three buttons: close, rename (opens a name screen) and choose target (opens a destination
 * screen). It places the courier slots and hotbar. containerTick re-places the courier slots and
 * refreshes both buttons' enabled state from the menu each tick. The drawing methods share the
 * texture, text-fitting and slot-scaling helpers, and the same 176-pixel panel width is passed to
 * the courier layout everywhere.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.courier.RavenCourierLayout;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class RavenPerchScreen extends AbstractContainerScreen<RavenPerchMenu> {
    /**
     * Shared with the note screens, so labels and button text match their colour.
     */
    private static final int TEXT_COLOR = RavenNoteGui.TEXT;

    private Button renameButton;
    private Button targetButton;

    public RavenPerchScreen(RavenPerchMenu menu, Inventory playerInventory, Component title) {
        // The panel is 176 by 184 pixels, and leftPos and topPos centre it on screen.
        super(menu, playerInventory, title, 176, 184);
    }

    private static Identifier texture(String name) {
        // Builds a path under the mod's textures/gui folder; callers pass the file name including
        // its extension.
        return Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/" + name);
    }

    @Override
    protected void init() {
        super.init();
        // The close button sits at the panel's top right and the rename button at its top left,
        // both 19 by 19 with the square texture.
        addRenderableWidget(new PerchButton(leftPos + 129, topPos + 21, 19, 19,
                Component.literal("X"), button -> onClose(), true));
        renameButton = addRenderableWidget(new PerchButton(leftPos + 28, topPos + 21, 19, 19,
                Component.literal("N"), button -> minecraft.setScreenAndShow(new RavenPerchNameScreen(
                        menu, minecraft.player.getInventory(), this)), true));
        // Courier slots are laid out for the current capacity across the 176-pixel width at row
        // 103, before any button state is read.
        RavenCourierLayout.position(menu, 9, menu.courierCapacity(), 176, 103);
        renameButton.active = menu.canRename();
        // The target button is centred horizontally: (176 - 105) / 2 = 35 pixels from the left
        // edge.
        targetButton = addRenderableWidget(new PerchButton(leftPos + (imageWidth - 105) / 2, topPos + 140, 105, 21,
                Component.translatable("gui.ravens_tower.perch.choose_target"),
                button -> minecraft.setScreenAndShow(new RavenPerchDestinationScreen(this, menu)), false));
        targetButton.active = menu.canChooseTarget();

        // Slot coordinates are relative to the panel origin, so the screen-space hotbar position
        // is converted to that frame. width / 2 - 88 is the left edge of a 176-wide strip centred
        // on screen, and it sits 19 pixels above the bottom.
        menu.positionHotbar(width / 2 - 88 - leftPos, height - 19 - topPos);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Repeated every tick with the same arguments as init, so the slot layout follows the
        // capacity whenever the menu reports a new one.
        RavenCourierLayout.position(menu, 9, menu.courierCapacity(), 176, 103);
        // Null checks guard a tick that runs before init has assigned the buttons.
        if (renameButton != null) renameButton.active = menu.canRename();
        if (targetButton != null) targetButton.active = menu.canChooseTarget();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Each texture is drawn with its full source size as region and texture size, so the whole
        // image is scaled into the box; here 879 by 918 becomes 176 by 184.
        drawTexture(graphics, texture("raven_cage_background.png"), leftPos, topPos, 176, 184, 879, 918);
        drawTexture(graphics, texture("raven_cage_namecage.png"),
                leftPos + (imageWidth - 123) / 2, topPos + 38, 123, 22, 616, 110);
        drawAssignedProfession(graphics);
        // One frame is drawn per courier slot, at the same x that RavenCourierLayout computes for
        // that index, so frames line up with the positioned slots.
        for (int slot = 0; slot < menu.courierCapacity(); slot++) {
            RavenCourierGui.slot(graphics,
                    leftPos + RavenCourierLayout.frameX(slot, menu.courierCapacity(), 176),
                    topPos + 103, menu.courierCapacity(), 176);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel origin. The title is centred on x 88, half
        // of 176, and the raven name starts at x 36.
        drawFittedText(graphics, title, 88, 45, 90, true);
        drawFittedText(graphics, getAssignedRavenName(), 36, 74, 86, false);
    }

    private Component getAssignedRavenName() {
        RavenDeskRavenEntry raven = menu.getAssignedRaven();
        // Three cases in order: no raven gives a placeholder, a non-blank custom name is shown as
        // typed, and otherwise a profession-specific translation is filled in with the raven's
        // number.
        if (raven == null) return Component.translatable("gui.ravens_tower.cage.no_raven");
        if (!raven.customName().isBlank()) return Component.literal(raven.customName());

        String key = switch (RavenProfession.byId(raven.professionId())) {
            case NONE -> "gui.ravens_tower.desk.raven_name";
            case HUNTING -> "gui.ravens_tower.desk.hunting_raven_name";
            case CARGO -> "gui.ravens_tower.desk.cargo_raven_name";
            case MESSENGER -> "gui.ravens_tower.desk.messenger_raven_name";
        };
        return Component.translatable(key, raven.number());
    }

    private void drawAssignedProfession(GuiGraphicsExtractor graphics) {
        RavenDeskRavenEntry raven = menu.getAssignedRaven();
        // Nothing is drawn without a raven or for a profession not listed below.
        if (raven == null) return;

        final String image;
        final int sourceWidth;
        final int sourceHeight;
        switch (RavenProfession.byId(raven.professionId())) {
            case HUNTING -> { image = "profession_hunter_cage.png"; sourceWidth = 102; sourceHeight = 96; }
            case CARGO -> { image = "profession_cargo_cage.png"; sourceWidth = 107; sourceHeight = 105; }
            case MESSENGER -> { image = "profession_messenger_cage.png"; sourceWidth = 113; sourceHeight = 111; }
            default -> { return; }
        }

        // Keeps the picture's aspect ratio at 22 pixels wide and centres it vertically in a
        // 22-pixel box. Hunter: 22 * 96 / 102 = 20.7, rounded to 21, offset (22 - 21) / 2 = 0.
        // Cargo: 22 * 105 / 107 = 21.6, rounded to 22.
        int height = Math.round(22f * sourceHeight / sourceWidth);
        drawTexture(graphics, texture(image), leftPos + 124, topPos + 67 + (22 - height) / 2,
                22, height, sourceWidth, sourceHeight);
    }

    private void drawFittedText(GuiGraphicsExtractor graphics, Component text, int x, int y, int maxWidth, boolean centered) {
        // Text is never drawn larger than 0.75, and shrinks further to fit maxWidth. For a
        // 150-pixel-wide string with maxWidth 90 the scale is 0.6. Math.max avoids dividing by
        // zero for empty text.
        float scale = Math.min(0.75f, (float)maxWidth / Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, y);
            graphics.pose().scale(scale, scale);
            // Centring offsets by half the unscaled width before scaling, so the text is centred
            // on x at any scale.
            graphics.text(font, text, centered ? -font.width(text) / 2 : 0, 0, TEXT_COLOR, false);
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            graphics.pose().popMatrix();
        }
    }

    private void drawTexture(GuiGraphicsExtractor graphics, Identifier texture,
                             int x, int y, int width, int height, int sourceWidth, int sourceHeight) {
        // The region and texture size both equal the source size, so the full image maps onto
        // width by height.
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height,
                sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }

    /**
     * A textured button; square selects the 77 by 79 close texture and a text cap of 1, otherwise
     * the 529 by 104 wide texture and a cap of 0.75.
     */
    private final class PerchButton extends Button {
        private final boolean square;

        private PerchButton(int x, int y, int width, int height, Component message,
                            Button.OnPress action, boolean square) {
            super(x, y, width, height, message, action, DEFAULT_NARRATION);
            this.square = square;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            drawTexture(graphics, texture(square ? "desk_close.png" : "desk_pick_a_tool.png"),
                    getX(), getY(), getWidth(), getHeight(), square ? 77 : 529, square ? 79 : 104);
            // Leaves 3 pixels of margin on each side before the label has to shrink.
            float scale = Math.min(square ? 1f : 0.75f, (float)(getWidth() - 6) / Math.max(1, font.width(getMessage())));
            graphics.pose().pushMatrix();
            try {
                // Centres one 9-pixel line vertically after scaling: the top offset is (height - 9
                // * scale) / 2.
                graphics.pose().translate(getX() + getWidth() / 2f, getY() + (getHeight() - 9 * scale) / 2f);
                graphics.pose().scale(scale, scale);
                graphics.text(font, getMessage(), -font.width(getMessage()) / 2, 0,
                        !active ? 0xFF888888 : isHoveredOrFocused() ? 0xFFFFFFFF : TEXT_COLOR, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        RavenNoteGui.hotbarBackground(graphics, width, height);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        // Player inventory slots 0 to 8 are not drawn here at all.
        if (slot.container instanceof Inventory && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 9) return;
        // Courier slots are scaled to their frame width, with 28 as the base. A 21-pixel frame
        // gives 0.75.
        float scale = RavenCourierLayout.frameWidth(menu.courierCapacity(), 176) / 28f;
        graphics.pose().pushMatrix();
        try {
            // Translate, scale and translate back, so the slot's 16-pixel item scales around its
            // centre (x + 8, y + 8) and stays inside its frame.
            graphics.pose().translate(slot.x + 8, slot.y + 8);
            graphics.pose().scale(scale, scale);
            graphics.pose().translate(-slot.x - 8, -slot.y - 8);
            super.extractSlot(graphics, slot, mouseX, mouseY);
        } finally {
            graphics.pose().popMatrix();
        }
    }
}
