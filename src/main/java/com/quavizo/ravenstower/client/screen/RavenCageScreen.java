/*
 * Client screen for a raven cage container. It draws stacked background textures, the cage title,
 * the assigned raven's name and profession icon, and three small lettered buttons for closing,
 * renaming and calling the raven. The call button sends menu button
 * RavenCageMenu.CALL_RAVEN_BUTTON through the game mode. Its active state is read from
 * menu.canCallRaven() in init and again on every container tick. init also tells the menu where to
 * place the hotbar slots so they sit at the window's bottom edge, where
 * extractTransparentBackground draws the hotbar backdrop, and extractSlot skips the default
 * drawing of hotbar slots.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class RavenCageScreen extends AbstractContainerScreen<RavenCageMenu> {
    /**
     * Kept as a field so containerTick can refresh its active state. It is null until init runs.
     */
    private Button callButton;
    private static final Identifier BACKGROUND =
            texture("raven_cage_background.png");
    private static final Identifier NAME_FRAME =
            texture("raven_cage_namecage.png");
    private static final Identifier ARTIFACTS_FRAME =
            texture("raven_cage_artefacts.png");
    private static final Identifier ARTIFACT_SLOTS =
            texture("raven_cage_artefacts_slots.png");
    private static final Identifier HOTBAR =
            Identifier.withDefaultNamespace("hud/hotbar");
    private static final int TEXT_COLOR = RavenNoteGui.TEXT;
    private static final Identifier CLOSE_TEXTURE = texture("desk_close.png");

    public RavenCageScreen(
            RavenCageMenu menu,
            Inventory inventory,
            Component title) {
        // The 176 by 184 panel size matches the size the background texture is blitted at in
        // extractBackground.
        super(menu, inventory, title, 176, 184);
    }

    /**
     * Builds an identifier under textures/gui in the ravens_tower namespace. The name must include
     * its file extension, unlike RavenCageSelectionScreen.texture, which appends ".png".
     */
    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath(
                "ravens_tower",
                "textures/gui/" + name);
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, and every button position below depends on them.
        super.init();
        addRenderableWidget(new CageCloseButton(
                leftPos + 129,
                topPos + 21,
                "X",
                button -> onClose()));

        // Opens RavenCageNameScreen on the same menu and passes this screen along to it.
        Button renameButton = addRenderableWidget(new CageCloseButton(
                leftPos + 28,
                topPos + 21,
                "N",
                button -> minecraft.setScreenAndShow(new RavenCageNameScreen(
                        menu,
                        minecraft.player.getInventory(),
                        this))));
        renameButton.setTooltip(Tooltip.create(
                Component.translatable("gui.ravens_tower.cage.rename")));

        callButton = addRenderableWidget(new CageCloseButton(
                leftPos + 51,
                topPos + 21,
                "C",
                button -> {
                    // With no game mode the click is dropped and nothing is sent.
                    if (minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(
                                menu.containerId,
                                RavenCageMenu.CALL_RAVEN_BUTTON);
                    }
                }));
        callButton.setTooltip(Tooltip.create(
                Component.translatable("gui.ravens_tower.cage.call_raven")));
        // Set here as well as in containerTick so the state is correct before the first tick.
        callButton.active = menu.canCallRaven();

        // The offsets are relative to the panel. With a 480 by 270 window, leftPos is 152 and
        // topPos is 43, which gives x = 240 - 88 - 152 = 0 and y = 270 - 19 - 43 = 208, below the
        // 184-pixel panel.
        menu.positionHotbar(
                width / 2 - 88 - leftPos,
                height - 19 - topPos);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Guards against a tick arriving before init has assigned the field.
        if (callButton != null) {
            callButton.active = menu.canCallRaven();
        }
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // Each call gives the on-screen size followed by the full source image size, so the whole
        // image is scaled down. For example, the 879 by 918 background becomes 176 by 184.
        drawTexture(graphics, BACKGROUND, x, y, 176, 184, 879, 918);
        // (176 - 123) / 2 = 26 centres the 123-pixel name frame horizontally.
        drawTexture(graphics, NAME_FRAME, x + (imageWidth - 123) / 2,
                y + 38, 123, 22, 616, 110);
        drawTexture(graphics, ARTIFACTS_FRAME, x + 62, y + 98, 52, 21,
                261, 106);
        drawTexture(graphics, ARTIFACT_SLOTS, x + 20, y + 117, 144, 48,
                718, 242);
        // The profession icon is drawn last so it lands on top of the frames.
        drawAssignedProfession(graphics);
    }

    /**
     * Blits the entire texture from u,v 0,0 into width by height, because the region size and the
     * texture size are both passed as sourceWidth by sourceHeight.
     */
    private void drawTexture(
            GuiGraphicsExtractor graphics,
            Identifier texture,
            int x,
            int y,
            int width,
            int height,
            int sourceWidth,
            int sourceHeight) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F,
                width, height, sourceWidth, sourceHeight,
                sourceWidth, sourceHeight);
    }

    @Override
    protected void extractLabels(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY) {
        // Repeats the scale that drawFittedText will pick for a maxWidth of 90, so titleY can
        // centre the scaled line inside the 22-pixel name frame at y 38. With a 9-pixel line and
        // scale 0.75, (22 - 6.75) / 2 rounds to 8, giving titleY 46.
        float titleScale = Math.min(
                0.75F,
                90.0F / Math.max(1, font.width(title)));
        int titleY = 38 + Math.round(
                (22.0F - font.lineHeight * titleScale) / 2.0F);
        // Label coordinates are relative to the panel, and 88 is its horizontal centre.
        drawFittedText(graphics, title, 88, titleY, 90, true);
        drawFittedText(graphics, getAssignedRavenName(), 36, 74, 86, false);
        drawFittedText(
                graphics,
                Component.translatable("gui.ravens_tower.cage.artifacts"),
                88,
                105,
                40,
                true);
    }

    private void drawFittedText(
            GuiGraphicsExtractor graphics,
            Component text,
            int x,
            int y,
            int maxWidth,
            boolean centered) {
        // Scale is capped at 0.75 and shrinks further for long text, so 180-pixel text with a
        // maxWidth of 90 draws at 0.5. Math.max(1, ...) avoids dividing by zero on empty text.
        float scale = Math.min(
                0.75F,
                maxWidth / (float) Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        // try/finally keeps the matrix push and pop balanced even if drawing throws.
        try {
            graphics.pose().translate(x, y);
            graphics.pose().scale(scale, scale);
            // Centred text is shifted left by half its unscaled width. The scale applies after the
            // translate, so x stays the on-screen centre.
            graphics.text(
                    font,
                    text,
                    centered ? -font.width(text) / 2 : 0,
                    0,
                    TEXT_COLOR,
                    false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Used for all three cage buttons, not only close. Each is 19 by 19, drawn with the desk_close
     * texture, with its one-letter label on top.
     */
    private final class CageCloseButton extends Button {
        private CageCloseButton(
                int x,
                int y,
                String label,
                Button.OnPress action) {
            super(
                    x,
                    y,
                    19,
                    19,
                    Component.literal(label),
                    action,
                    DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics,
                int mouseX,
                int mouseY,
                float partialTick) {
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    CLOSE_TEXTURE,
                    getX(),
                    getY(),
                    0.0F,
                    0.0F,
                    getWidth(),
                    getHeight(),
                    77,
                    79,
                    77,
                    79);
            // The label turns white while the button is hovered or focused and uses the shared
            // text colour otherwise.
            graphics.centeredText(
                    font,
                    getMessage(),
                    getX() + getWidth() / 2,
                    getY() + (getHeight() - font.lineHeight) / 2,
                    isHoveredOrFocused() ? 0xFFFFFFFF : TEXT_COLOR);
        }
    }

    /**
     * Returns the no-raven text when nothing is assigned and the custom name when it is non-blank.
     * Otherwise it returns a profession-specific translation that takes the raven's number as its
     * argument.
     */
    private Component getAssignedRavenName() {
        RavenDeskRavenEntry raven = menu.getAssignedRaven();
        if (raven == null) {
            return Component.translatable("gui.ravens_tower.cage.no_raven");
        }
        if (!raven.customName().isBlank()) {
            return Component.literal(raven.customName());
        }

        // A switch expression over an enum with no default must cover every constant, so adding a
        // RavenProfession constant stops compilation here until a key is added.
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
        if (raven == null) {
            return;
        }

        String image;
        int sourceWidth;
        int sourceHeight;
        // NONE, and any profession without a case, falls to default and draws no icon.
        switch (RavenProfession.byId(raven.professionId())) {
            case HUNTING -> {
                image = "profession_hunter_cage.png";
                sourceWidth = 102;
                sourceHeight = 96;
            }
            case CARGO -> {
                image = "profession_cargo_cage.png";
                sourceWidth = 107;
                sourceHeight = 105;
            }
            case MESSENGER -> {
                image = "profession_messenger_cage.png";
                sourceWidth = 113;
                sourceHeight = 111;
            }
            default -> {
                return;
            }
        }

        // The width is fixed at 22 and the height keeps the source aspect. For hunting, 22 × 96 /
        // 102 rounds to 21, so the icon is offset by (22 - 21) / 2 = 0. Cargo and messenger both
        // round to 22.
        int iconHeight = Math.round(22.0F * sourceHeight / sourceWidth);
        drawTexture(
                graphics,
                texture(image),
                leftPos + 125 - 1,
                topPos + 67 + (22 - iconHeight) / 2,
                22,
                iconHeight,
                sourceWidth,
                sourceHeight);
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        // Replaces the default background dimming with the hotbar backdrop from RavenNoteGui.
        RavenNoteGui.hotbarBackground(graphics, width, height);
    }

    @Override
    protected void extractSlot(
            GuiGraphicsExtractor graphics,
            Slot slot,
            int mouseX,
            int mouseY) {
        // Player-inventory slots 0 to 8, the hotbar, return before the default slot drawing. All
        // other slots render normally.
        if (slot.container instanceof Inventory
                && slot.getContainerSlot() >= 0
                && slot.getContainerSlot() < 9) {
            return;
        }
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }
}
