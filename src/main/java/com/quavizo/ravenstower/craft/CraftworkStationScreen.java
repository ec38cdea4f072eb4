/*
 * Client screen for the craftwork station container. It paints its own station panel: a 5×3 grid
 * of the menu's available recipes and an enlarged preview of output slot 6. On demand it paints
 * one of two recipe-book overlays that list unlocked recipes from CraftworkStationRecipeCache.
 * extractBackground draws the station view, and extractContents draws slot contents, the large
 * output item, the open book and then the book-switch buttons again so they stay on top of the
 * book. The mouse handlers and the draw methods share the flag, index and scroll fields: clicks
 * toggle books, select entries or send the clicked station recipe index to the menu, while drag
 * and wheel events move the open book's scroll row. The display book serves two categories
 * switched by animalDisplayMode, and the armor book keeps its own selection and scroll state; both
 * lists are refiltered and clamped every frame, so stored indices are positions in the filtered
 * lists.
 */
package com.quavizo.ravenstower.craft;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Client-side screen for the Craftwork Station.
 *
 * <p>Besides the station view itself, this screen draws recipe books for Raven's Tower
 * recipes and, when the Animal Armor Displays compatibility is available, for Animal
 * Display and Armor recipes.
 */
public final class CraftworkStationScreen extends AbstractContainerScreen<CraftworkStationMenu> {

    /**
     * All colors are ARGB ints with an opaque FF alpha byte, the form fill, outline and text take;
     * SLOT_INNER_COLOR is the dark frame and SLOT_COLOR the fill for every slot-like box,
     * including the output window and the recipe grid panel.
     */
    private static final int BACKGROUND_COLOR = 0xFFC6C6C6;
    private static final int BORDER_COLOR = 0xFF373737;
    private static final int SLOT_COLOR = 0xFFB87954;
    private static final int SLOT_INNER_COLOR = 0xFF3D2418;
    /**
     * The three recipe-entry colors are picked in priority order selected, then hovered, then
     * idle, so a selected entry keeps its light color even under the cursor.
     */
    private static final int RECIPE_SLOT_COLOR = 0xFFC9926E;
    private static final int RECIPE_HOVER_COLOR = 0xFFD9AA82;
    private static final int RECIPE_SELECTED_COLOR = 0xFFF2E2CE;
    private static final int LABEL_COLOR = 0xFF000000;
    /**
     * Book buttons use BUTTON_OPEN_COLOR while their book is shown, which takes priority over the
     * hover color.
     */
    private static final int BUTTON_COLOR = 0xFF8B8B8B;
    private static final int BUTTON_HOVER_COLOR = 0xFFAAAAAA;
    private static final int BUTTON_OPEN_COLOR = 0xFFFFFFFF;

    // Colors for the recipe book panels.
    private static final int BOOK_BACKGROUND_COLOR = 0xFFB87954;
    /**
     * BOOK_PAGE_COLOR is the idle fill of book entries, while BOOK_BACKGROUND_COLOR (declared
     * above) fills the six ingredient boxes.
     */
    private static final int BOOK_PAGE_COLOR = 0xFFC9926E;
    private static final int BOOK_HEADER_COLOR = 0xFF6B402B;
    private static final int BOOK_HEADER_BORDER_COLOR = 0xFF3D2418;
    /**
     * Scrollbar track and thumb colors; the thumb switches to the hover shade only while the last
     * recorded mouse position lies on it.
     */
    private static final int BOOK_SCROLL_TRACK_COLOR = 0xFF353535;
    private static final int BOOK_SCROLL_BUTTON_COLOR = 0xFF858585;
    private static final int BOOK_SCROLL_BUTTON_HOVER_COLOR = 0xFFA5A5A5;

    /**
     * Icon drawn inside the Raven's Tower book button, which is shown whether or not the
     * compatibility layer is available.
     */
    private static final Identifier RECIPE_BOOK_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/rezepe_book_ravens_tower.png");
    private static final Identifier ARMOR_RECIPE_BOOK_TEXTURE =
            Identifier.fromNamespaceAndPath("animal_armor_displays", "textures/gui/craftwork_station_recipe_book_2.png");
    /**
     * Backdrop shared by the display book and the armor book; both blit it at the same offset and
     * size.
     */
    private static final Identifier OPEN_RECIPE_BOOK_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/craftwork_station_book_open.png");
    /**
     * Backdrop of the station view, drawn only while no book is open.
     */
    private static final Identifier CRAFTWORK_STATION_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/craftwork_station_open.png");

    /**
     * Offsets are relative to leftPos/topPos, so the art starts 12 px left of and 8 px above the
     * 230×190 panel; the whole 1385×1021 source is scaled down into 254×202.
     */
    private static final int STATION_TEXTURE_X = -12;
    private static final int STATION_TEXTURE_Y = -8;
    private static final int STATION_TEXTURE_WIDTH = 254;
    private static final int STATION_TEXTURE_HEIGHT = 202;
    private static final int STATION_TEXTURE_SOURCE_WIDTH = 1385;
    private static final int STATION_TEXTURE_SOURCE_HEIGHT = 1021;

    /**
     * Station grid layout relative to the panel: recipe i sits at column i % 5 and row i / 5, e.g.
     * i = 7 gives x = 74 + 2·20 = 114 and y = 29 + 1·20 = 49, an 18 px box with 2 px gaps.
     */
    private static final int RECIPE_START_X = 74;
    private static final int RECIPE_START_Y = 29;
    private static final int RECIPE_COLUMNS = 5;
    private static final int RECIPE_ROWS = 3;
    private static final int RECIPE_SPACING = 20;
    /**
     * Only the first 15 available recipes are drawn or clickable, because the station grid has no
     * scrolling.
     */
    private static final int MAX_VISIBLE_RECIPES = RECIPE_COLUMNS * RECIPE_ROWS;

    /**
     * The 36 px output window is centred on the 18 px slot at (196, 50): (36 − 18) / 2 = 9, so the
     * window spans 187..223 by 41..77 relative to the panel.
     */
    private static final int OUTPUT_SLOT_X = 196;
    private static final int OUTPUT_SLOT_Y = 50;
    private static final int OUTPUT_WINDOW_SIZE = 36;

    /**
     * The three book buttons sit in a row at x 178, 194 and 210; being 14 px wide, each is
     * followed by a 2 px gap.
     */
    private static final int ARMOR_RECIPE_BOOK_BUTTON_X = 194;

    // Button row: y = 6 on the station view, y = 23 while a recipe book is open.
    private static final int RECIPE_BOOK_BUTTON_X = 178;
    private static final int STATION_RECIPE_BOOK_BUTTON_Y = 6;
    private static final int RECIPE_BOOK_BUTTON_Y = 23;
    /**
     * A 14 px button has a 1 px border, which leaves exactly 12 px inside for the icon.
     */
    private static final int RECIPE_BOOK_BUTTON_SIZE = 14;
    private static final int RECIPE_BOOK_ICON_SIZE = 12;

    /**
     * Book rectangle relative to the panel (7..223 by 16..182); while a book is open, every click
     * inside it is consumed so nothing underneath reacts.
     */
    private static final int BOOK_X = 7;
    private static final int BOOK_Y = 16;
    private static final int BOOK_WIDTH = 216;
    private static final int BOOK_HEIGHT = 166;
    /**
     * The book texture is blitted from the panel origin offset by (−12, 4), independently of
     * BOOK_X/BOOK_Y, and its whole 1536×1024 source is scaled into 254×190.
     */
    private static final int BOOK_TEXTURE_X = -12;
    private static final int BOOK_TEXTURE_Y = 4;
    private static final int BOOK_TEXTURE_WIDTH = 254;
    private static final int BOOK_TEXTURE_HEIGHT = 190;

    // Left column: recipe entries. These coordinates are shared by Raven's Tower,
    // Animal Display and Armor recipes.
    private static final int BOOK_RESULTS_X = 18;
    private static final int BOOK_RESULTS_Y = 43;
    /**
     * Three columns by four rows give 12 visible entries as 20 px boxes on a 24 px pitch; visible
     * index 5 lands at column 2, row 1, i.e. book-relative (18 + 48, 43 + 24) = (66, 67).
     */
    private static final int BOOK_RESULT_COLUMNS = 3;
    private static final int BOOK_RESULT_ROWS = 4;
    private static final int BOOK_RESULT_SPACING = 24;
    private static final int BOOK_VISIBLE_RESULTS = BOOK_RESULT_COLUMNS * BOOK_RESULT_ROWS;

    // Scrollbar between the recipe entries and recipe details.
    private static final int BOOK_SCROLL_X = 96;
    private static final int BOOK_SCROLL_Y = 43;
    private static final int BOOK_SCROLL_WIDTH = 8;
    private static final int BOOK_SCROLL_HEIGHT = 96;
    /**
     * The thumb can travel 96 − 18 = 78 px inside the track.
     */
    private static final int BOOK_SCROLL_THUMB_HEIGHT = 18;

    // Right column: ingredient display for the currently selected recipe.
    private static final int BOOK_INGREDIENT_LEFT_X = 139;
    /**
     * Ingredient boxes form two columns 26 px apart and three rows 24 px apart; the first to sixth
     * ingredients fill them left to right, top to bottom.
     */
    private static final int BOOK_INGREDIENT_RIGHT_X = 165;
    private static final int BOOK_INGREDIENT_TOP_Y = 69;
    private static final int BOOK_INGREDIENT_MIDDLE_Y = 93;
    private static final int BOOK_INGREDIENT_BOTTOM_Y = 117;

    /**
     * Shows the display book. The click handler keeps at most one of this flag and
     * armorRecipeBookOpen true, since opening either book clears the other.
     */
    private boolean recipeBookOpen = false;
    /**
     * Chooses whether the display book lists ANIMAL_DISPLAY or DISPLAY recipes; only the animal
     * and Raven's Tower buttons change it, and it survives closing the book.
     */
    private boolean animalDisplayMode;
    private static final int ANIMAL_RECIPE_BOOK_BUTTON_X = 210;

    private static final Identifier ANIMAL_RECIPE_BOOK_TEXTURE =
            Identifier.fromNamespaceAndPath("animal_armor_displays", "textures/gui/craftwork_station_recipe_book.png");

    /**
     * True while a press that started on the display book's track is being dragged; cleared on
     * release or when any book button is clicked.
     */
    private boolean recipeBookScrolling = false;

    // State of the armor recipe book from the Animal Armor Displays compatibility layer.
    private boolean armorRecipeBookOpen = false;
    private boolean armorRecipeBookScrolling = false;
    /**
     * Selection and scroll state of the display book: the index is a position in
     * getDisplayRecipes(), and the scroll row counts rows of three entries.
     */
    private int recipeBookSelectedIndex = 0;
    private int recipeBookScrollRow = 0;
    private int armorRecipeBookSelectedIndex = 0;
    private int armorRecipeBookScrollRow = 0;
    /**
     * Mouse position recorded every frame in extractContents so that drawArmorRecipeBook and both
     * scrollbars, which receive no mouse arguments, can still compute hover.
     */
    private int lastMouseX;
    private int lastMouseY;

    public CraftworkStationScreen(
            CraftworkStationMenu menu,
            Inventory playerInventory,
            Component title
    ) {
        // The panel is 230×190; the label positions below are used by extractLabels.
        super(menu, playerInventory, title, 230, 190);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 34;
        this.inventoryLabelY = 94;
    }

    /**
     * Draws the title and the inventory label unshadowed in black at the label fields, without
     * adding leftPos/topPos, unlike the background draws.
     */
    protected void extractLabels(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY
    ) {
        graphics.text(
                this.font,
                this.title,
                this.titleLabelX,
                this.titleLabelY,
                LABEL_COLOR,
                false
        );

        graphics.text(
                this.font,
                this.playerInventoryTitle,
                this.inventoryLabelX,
                this.inventoryLabelY,
                LABEL_COLOR,
                false
        );
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // super is called first; when a book is open, the rest is skipped because the book covers
        // the panel and extractContents redraws the buttons at the book's button row.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        if (recipeBookOpen || armorRecipeBookOpen) {
            return;
        }

        // The whole station texture is scaled into the 254×202 destination, using the source size
        // for both the region and the texture dimensions.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                CRAFTWORK_STATION_TEXTURE,
                this.leftPos + STATION_TEXTURE_X,
                this.topPos + STATION_TEXTURE_Y,
                0.0F,
                0.0F,
                STATION_TEXTURE_WIDTH,
                STATION_TEXTURE_HEIGHT,
                STATION_TEXTURE_SOURCE_WIDTH,
                STATION_TEXTURE_SOURCE_HEIGHT,
                STATION_TEXTURE_SOURCE_WIDTH,
                STATION_TEXTURE_SOURCE_HEIGHT
        );

        // Frames for the six station slots in two columns; drawSlot shifts each by one pixel so
        // the 18 px frame surrounds a 16 px item at the given coordinates.
        drawSlot(graphics, 16, 28);
        drawSlot(graphics, 38, 28);
        drawSlot(graphics, 16, 50);
        drawSlot(graphics, 38, 50);
        drawSlot(graphics, 16, 72);
        drawSlot(graphics, 38, 72);

        // Dark 2 px frame followed by the inset fill; the area 72..176 by 28..88 encloses the
        // grid, whose last box ends at x 154 + 18 = 172 and y 69 + 18 = 87.
        graphics.fill(
                this.leftPos + 70,
                this.topPos + 26,
                this.leftPos + 178,
                this.topPos + 90,
                SLOT_INNER_COLOR
        );

        graphics.fill(
                this.leftPos + 72,
                this.topPos + 28,
                this.leftPos + 176,
                this.topPos + 88,
                SLOT_COLOR
        );

        // Grid, then output window, then the buttons at y 6, so hover tooltips for the grid and
        // buttons are all registered from the background pass.
        drawRecipeSelection(graphics, mouseX, mouseY);
        drawOutputWindow(graphics);

        drawArmorRecipeBookButton(graphics, mouseX, mouseY, STATION_RECIPE_BOOK_BUTTON_Y);
        drawRecipeBookButton(graphics, mouseX, mouseY, STATION_RECIPE_BOOK_BUTTON_Y);
        drawAnimalRecipeBookButton(graphics, mouseX, mouseY, STATION_RECIPE_BOOK_BUTTON_Y);

        // Player inventory frames: three rows of nine from (34, 106) on an 18 px pitch; the hotbar
        // row at y 164 sits 4 px below the last row, which ends at 106 + 3·18 = 160.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(
                        graphics,
                        34 + column * 18,
                        106 + row * 18
                );
            }
        }

        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, 34 + column * 18, 164);
        }
    }

    @Override
    public void extractContents(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // super draws the slots first, so drawLargeOutputItem can paint over the output area
        // afterwards.
        super.extractContents(graphics, mouseX, mouseY, partialTick);

        drawLargeOutputItem(graphics, mouseX, mouseY);
        // The mouse position is stored before the book draw so the armor book and the scrollbars
        // in this frame use current values.
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        if (recipeBookOpen) {
            drawRecipeBook(graphics, mouseX, mouseY);
        } else if (armorRecipeBookOpen) {
            drawArmorRecipeBook(graphics);
        }

        if (recipeBookOpen || armorRecipeBookOpen) {
            // Draw the three buttons above every recipe book layer so the player
            // can always switch between book types while the panel is open.
            drawArmorRecipeBookButton(graphics, mouseX, mouseY, RECIPE_BOOK_BUTTON_Y);
            drawRecipeBookButton(graphics, mouseX, mouseY, RECIPE_BOOK_BUTTON_Y);
            drawAnimalRecipeBookButton(graphics, mouseX, mouseY, RECIPE_BOOK_BUTTON_Y);
        }
    }

    /**
     * Paints the station's recipe grid from menu.getAvailableRecipes(), highlighting the menu's
     * selected index and the hovered box; getRecipeAtPosition uses the same layout, so the two
     * must change together.
     */
    private void drawRecipeSelection(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY
    ) {
        List<RecipeHolder<CraftworkStationRecipe>> recipes =
                menu.getAvailableRecipes();

        // With fewer than 15 recipes the loop stops early, and with an empty list nothing is
        // drawn.
        int visibleRecipeCount = Math.min(
                recipes.size(),
                MAX_VISIBLE_RECIPES
        );

        for (int recipeIndex = 0;
                recipeIndex < visibleRecipeCount;
                recipeIndex++) {
            int column = recipeIndex % RECIPE_COLUMNS;
            int row = recipeIndex / RECIPE_COLUMNS;

            int recipeX = RECIPE_START_X + column * RECIPE_SPACING;
            int recipeY = RECIPE_START_Y + row * RECIPE_SPACING;

            // The comparison uses the menu's index into the same list, so the highlight follows
            // whatever the menu reports as selected.
            boolean selected = recipeIndex == menu.getSelectedRecipeIndex();
            boolean hovered = isInside(
                    mouseX,
                    mouseY,
                    recipeX,
                    recipeY,
                    18,
                    18
            );

            int backgroundColor = selected
                    ? RECIPE_SELECTED_COLOR
                    : hovered
                            ? RECIPE_HOVER_COLOR
                            : RECIPE_SLOT_COLOR;

            graphics.fill(
                    this.leftPos + recipeX,
                    this.topPos + recipeY,
                    this.leftPos + recipeX + 18,
                    this.topPos + recipeY + 18,
                    backgroundColor
            );

            graphics.outline(
                    this.leftPos + recipeX,
                    this.topPos + recipeY,
                    18,
                    18,
                    BORDER_COLOR
            );

            // A fresh stack is created from the recipe result every frame and drawn 1 px inside
            // the 18 px box, with count and durability decorations.
            ItemStack resultStack = recipes.get(recipeIndex)
                    .value()
                    .result()
                    .create();

            graphics.item(
                    resultStack,
                    this.leftPos + recipeX + 1,
                    this.topPos + recipeY + 1
            );

            graphics.itemDecorations(
                    this.font,
                    resultStack,
                    this.leftPos + recipeX + 1,
                    this.topPos + recipeY + 1
            );

            // The item tooltip is queued for the hovered entry only.
            if (hovered) {
                graphics.setTooltipForNextFrame(
                        this.font,
                        resultStack,
                        mouseX,
                        mouseY
                );
            }
        }
    }

    /**
     * Dark 36 px square with a 2 px inset fill, centred on the output slot as described at
     * OUTPUT_WINDOW_SIZE.
     */
    private void drawOutputWindow(GuiGraphicsExtractor graphics) {
        int windowX = this.leftPos
                + OUTPUT_SLOT_X
                - (OUTPUT_WINDOW_SIZE - 18) / 2;

        int windowY = this.topPos
                + OUTPUT_SLOT_Y
                - (OUTPUT_WINDOW_SIZE - 18) / 2;

        graphics.fill(
                windowX,
                windowY,
                windowX + OUTPUT_WINDOW_SIZE,
                windowY + OUTPUT_WINDOW_SIZE,
                SLOT_INNER_COLOR
        );

        graphics.fill(
                windowX + 2,
                windowY + 2,
                windowX + OUTPUT_WINDOW_SIZE - 2,
                windowY + OUTPUT_WINDOW_SIZE - 2,
                SLOT_COLOR
        );
    }

    /**
     * Draws the stack in menu slot 6 at twice normal size inside the output window, after super
     * has drawn the slots.
     */
    private void drawLargeOutputItem(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY
    ) {
        ItemStack resultStack = menu.getSlot(6).getItem();

        int windowX = this.leftPos
                + OUTPUT_SLOT_X
                - (OUTPUT_WINDOW_SIZE - 18) / 2;

        int windowY = this.topPos
                + OUTPUT_SLOT_Y
                - (OUTPUT_WINDOW_SIZE - 18) / 2;

        int innerX = windowX + 2;
        int innerY = windowY + 2;

        // Repaints the 32 px interior first, so anything already drawn in the window area this
        // frame is covered and only the enlarged copy shows.
        graphics.fill(
                innerX,
                innerY,
                windowX + OUTPUT_WINDOW_SIZE - 2,
                windowY + OUTPUT_WINDOW_SIZE - 2,
                SLOT_COLOR
        );

        // An empty output leaves the window blank and queues no tooltip.
        if (resultStack.isEmpty()) {
            return;
        }

        // The translate-then-scale order maps item coordinates (0, 0) to the window interior and
        // doubles the 16 px item to 32 px, exactly the interior size; popMatrix restores the pose
        // so later draws are unaffected.
        graphics.pose().pushMatrix();

        graphics.pose().translate(innerX, innerY);
        graphics.pose().scale(2.0F, 2.0F);

        graphics.item(resultStack, 0, 0);
        graphics.itemDecorations(this.font, resultStack, 0, 0);

        graphics.pose().popMatrix();

        // The hit test uses absolute coordinates directly rather than isInside, and it is skipped
        // while a book covers the window.
        if (!recipeBookOpen
                && !armorRecipeBookOpen
                && mouseX >= windowX
                && mouseX < windowX + OUTPUT_WINDOW_SIZE
                && mouseY >= windowY
                && mouseY < windowY + OUTPUT_WINDOW_SIZE) {
            graphics.setTooltipForNextFrame(
                    this.font,
                    resultStack,
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Builds a new list on each call, keeping the cache order, limited to recipes the menu reports
     * unlocked in the category chosen by animalDisplayMode; the stored book indices refer to
     * positions in this list.
     */
    private List<RecipeHolder<CraftworkStationRecipe>> getDisplayRecipes() {
        return CraftworkStationRecipeCache.getRecipes()
                .stream()
                .filter(recipe -> menu.isRecipeUnlocked(recipe.value()))
                .filter(recipe -> recipe.value().category()
                        == (animalDisplayMode
                                ? CraftworkStationRecipe.Category.ANIMAL_DISPLAY
                                : CraftworkStationRecipe.Category.DISPLAY))
                .toList();
    }

    /**
     * Armor book list: unlocked ARMOR recipes in cache order, independent of animalDisplayMode.
     */
    private List<RecipeHolder<CraftworkStationRecipe>> getArmorRecipes() {
        return CraftworkStationRecipeCache.getRecipes()
                .stream()
                .filter(recipe -> menu.isRecipeUnlocked(recipe.value()))
                .filter(recipe -> recipe.value().category()
                        == CraftworkStationRecipe.Category.ARMOR)
                .toList();
    }

    /**
     * Draws the armor book button at a panel-relative y passed by the caller (6 on the station
     * view, 23 over a book); it is absent when the compatibility layer is unavailable, and
     * mouseClicked applies the same check.
     */
    private void drawArmorRecipeBookButton(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            int buttonRelativeY
    ) {
        if (!CraftworkCompatibility.available()) {
            return;
        }

        boolean hovered = isInside(
                mouseX,
                mouseY,
                ARMOR_RECIPE_BOOK_BUTTON_X,
                buttonRelativeY,
                RECIPE_BOOK_BUTTON_SIZE,
                RECIPE_BOOK_BUTTON_SIZE
        );

        // Lit while the armor book is shown, otherwise hover-tinted or plain.
        int buttonColor = armorRecipeBookOpen
                ? BUTTON_OPEN_COLOR
                : hovered
                        ? BUTTON_HOVER_COLOR
                        : BUTTON_COLOR;

        int buttonX = this.leftPos + ARMOR_RECIPE_BOOK_BUTTON_X;
        int buttonY = this.topPos + buttonRelativeY;

        graphics.fill(
                buttonX,
                buttonY,
                buttonX + RECIPE_BOOK_BUTTON_SIZE,
                buttonY + RECIPE_BOOK_BUTTON_SIZE,
                BORDER_COLOR
        );

        graphics.fill(
                buttonX + 1,
                buttonY + 1,
                buttonX + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonY + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonColor
        );

        // The full 1254×1254 source is scaled into the 12 px icon area inside the 1 px border.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                ARMOR_RECIPE_BOOK_TEXTURE,
                buttonX + 1,
                buttonY + 1,
                0.0F,
                0.0F,
                RECIPE_BOOK_ICON_SIZE,
                RECIPE_BOOK_ICON_SIZE,
                1254,
                1254,
                1254,
                1254
        );

        if (hovered) {
            graphics.setTooltipForNextFrame(
                    Component.translatable("gui.animal_armor_displays.armor_recipe_book"),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Draws the Raven's Tower book button, which is present regardless of compatibility; its open
     * color follows recipeBookOpen alone.
     */
    private void drawRecipeBookButton(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            int buttonRelativeY
    ) {
        boolean hovered = isInside(
                mouseX,
                mouseY,
                RECIPE_BOOK_BUTTON_X,
                buttonRelativeY,
                RECIPE_BOOK_BUTTON_SIZE,
                RECIPE_BOOK_BUTTON_SIZE
        );

        int buttonColor = recipeBookOpen
                ? BUTTON_OPEN_COLOR
                : hovered
                        ? BUTTON_HOVER_COLOR
                        : BUTTON_COLOR;

        int buttonX = this.leftPos + RECIPE_BOOK_BUTTON_X;
        int buttonY = this.topPos + buttonRelativeY;

        graphics.fill(
                buttonX,
                buttonY,
                buttonX + RECIPE_BOOK_BUTTON_SIZE,
                buttonY + RECIPE_BOOK_BUTTON_SIZE,
                BORDER_COLOR
        );

        graphics.fill(
                buttonX + 1,
                buttonY + 1,
                buttonX + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonY + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonColor
        );

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                RECIPE_BOOK_TEXTURE,
                buttonX + 1,
                buttonY + 1,
                0.0F,
                0.0F,
                RECIPE_BOOK_ICON_SIZE,
                RECIPE_BOOK_ICON_SIZE,
                1254,
                1254,
                1254,
                1254
        );

        // The German fallback is shown when the translation key has no entry.
        if (hovered) {
            graphics.setTooltipForNextFrame(
                    Component.translatableWithFallback(
                            "gui.ravens_tower.item_recipe_book",
                            "Raven’s-Tower-Rezeptbuch"
                    ),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Draws the animal display button, present only with the compatibility layer.
     */
    private void drawAnimalRecipeBookButton(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            int buttonRelativeY
    ) {
        if (!CraftworkCompatibility.available()) {
            return;
        }

        boolean hovered = isInside(
                mouseX,
                mouseY,
                ANIMAL_RECIPE_BOOK_BUTTON_X,
                buttonRelativeY,
                RECIPE_BOOK_BUTTON_SIZE,
                RECIPE_BOOK_BUTTON_SIZE
        );

        // Lit only while the display book is shown in animal mode, so it is not lit while that
        // book shows Raven's Tower recipes.
        int buttonColor = recipeBookOpen && animalDisplayMode
                ? BUTTON_OPEN_COLOR
                : hovered
                        ? BUTTON_HOVER_COLOR
                        : BUTTON_COLOR;

        int buttonX = this.leftPos + ANIMAL_RECIPE_BOOK_BUTTON_X;
        int buttonY = this.topPos + buttonRelativeY;

        graphics.fill(
                buttonX,
                buttonY,
                buttonX + RECIPE_BOOK_BUTTON_SIZE,
                buttonY + RECIPE_BOOK_BUTTON_SIZE,
                BORDER_COLOR
        );

        graphics.fill(
                buttonX + 1,
                buttonY + 1,
                buttonX + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonY + RECIPE_BOOK_BUTTON_SIZE - 1,
                buttonColor
        );

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                ANIMAL_RECIPE_BOOK_TEXTURE,
                buttonX + 1,
                buttonY + 1,
                0.0F,
                0.0F,
                RECIPE_BOOK_ICON_SIZE,
                RECIPE_BOOK_ICON_SIZE,
                1254,
                1254,
                1254,
                1254
        );

        if (hovered) {
            graphics.setTooltipForNextFrame(
                    Component.translatable("gui.animal_armor_displays.item_recipe_book"),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Draws the armor book over the panel; it takes no mouse arguments, so hover inside it uses
     * lastMouseX/lastMouseY.
     */
    private void drawArmorRecipeBook(GuiGraphicsExtractor graphics) {
        int bookX = this.leftPos + BOOK_X;
        int bookY = this.topPos + BOOK_Y;

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                OPEN_RECIPE_BOOK_TEXTURE,
                this.leftPos + BOOK_TEXTURE_X,
                this.topPos + BOOK_TEXTURE_Y,
                0.0F,
                0.0F,
                BOOK_TEXTURE_WIDTH,
                BOOK_TEXTURE_HEIGHT,
                1536,
                1024,
                1536,
                1024
        );

        // Left-page title centred at book x + 54, scaled to 85 %.
        drawScaledCenteredText(
                graphics,
                Component.translatable("gui.animal_armor_displays.armor_recipes"),
                bookX + 54,
                bookY + 14,
                0.85F,
                0xFF2A1A12
        );

        // Header on the right page: a dark 88×19 frame with a 2 px inset fill, labelled centred at
        // book x + 166.
        graphics.fill(
                bookX + 122,
                bookY + 26,
                bookX + 210,
                bookY + 45,
                SLOT_INNER_COLOR
        );

        graphics.fill(
                bookX + 124,
                bookY + 28,
                bookX + 208,
                bookY + 43,
                BOOK_HEADER_COLOR
        );

        drawScaledCenteredText(
                graphics,
                Component.translatable("gui.animal_armor_displays.armor_recipe"),
                bookX + 166,
                bookY + 32,
                0.75F,
                RECIPE_SELECTED_COLOR
        );

        // The list is filtered and the selection clamped before anything reads the index, because
        // the set of unlocked recipes can shrink between frames.
        List<RecipeHolder<CraftworkStationRecipe>> recipes = getArmorRecipes();
        correctArmorRecipeBookSelection(recipes);

        drawArmorRecipeBookResults(graphics, lastMouseX, lastMouseY, recipes);
        drawArmorRecipeBookScrollbar(graphics, recipes.size());
        drawSelectedArmorRecipe(graphics, lastMouseX, lastMouseY, recipes);
    }

    /**
     * Draws the armor book scrollbar; the thumb position is proportional to
     * armorRecipeBookScrollRow out of the maximum row for recipeCount.
     */
    private void drawArmorRecipeBookScrollbar(
            GuiGraphicsExtractor graphics,
            int recipeCount
    ) {
        int scrollX = this.leftPos + BOOK_X + BOOK_SCROLL_X;
        int scrollY = this.topPos + BOOK_Y + BOOK_SCROLL_Y;
        int trackHeight = BOOK_SCROLL_HEIGHT;

        graphics.fill(
                scrollX,
                scrollY,
                scrollX + BOOK_SCROLL_WIDTH,
                scrollY + trackHeight,
                BORDER_COLOR
        );

        graphics.fill(
                scrollX + 1,
                scrollY + 1,
                scrollX + BOOK_SCROLL_WIDTH - 1,
                scrollY + trackHeight - 1,
                BOOK_SCROLL_TRACK_COLOR
        );

        // With no scrollable rows, the thumb stays at the top; otherwise, e.g. at row 1 of maximum
        // 2, the offset is 78 · 1 / 2 = 39 px, and the last row puts the thumb flush with the
        // track bottom.
        int maximumScrollRow = getMaximumRecipeBookScrollRow(recipeCount);
        int thumbOffset = 0;

        if (maximumScrollRow > 0) {
            int availableArea = trackHeight - BOOK_SCROLL_THUMB_HEIGHT;

            thumbOffset = availableArea
                    * armorRecipeBookScrollRow
                    / maximumScrollRow;
        }

        // isInside takes panel-relative coordinates, so the BOOK and scroll offsets are given
        // without leftPos/topPos here.
        boolean thumbHovered = isInside(
                lastMouseX,
                lastMouseY,
                BOOK_X + BOOK_SCROLL_X,
                BOOK_Y + BOOK_SCROLL_Y + thumbOffset,
                BOOK_SCROLL_WIDTH,
                BOOK_SCROLL_THUMB_HEIGHT
        );

        int thumbColor = thumbHovered
                ? BOOK_SCROLL_BUTTON_HOVER_COLOR
                : BOOK_SCROLL_BUTTON_COLOR;

        graphics.fill(
                scrollX,
                scrollY + thumbOffset,
                scrollX + BOOK_SCROLL_WIDTH,
                scrollY + thumbOffset + BOOK_SCROLL_THUMB_HEIGHT,
                BORDER_COLOR
        );

        graphics.fill(
                scrollX + 1,
                scrollY + thumbOffset + 1,
                scrollX + BOOK_SCROLL_WIDTH - 1,
                scrollY + thumbOffset + BOOK_SCROLL_THUMB_HEIGHT - 1,
                thumbColor
        );
    }

    /**
     * Draws up to 12 armor entries starting at the scroll row; recipeIndex stays an absolute
     * position in the list, so the selected comparison and clicks agree.
     */
    private void drawArmorRecipeBookResults(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        // Scroll row 2 starts at entry 6, and the end is min(18, size), so a partly filled last
        // row draws only the existing entries.
        int firstVisibleRecipe =
                armorRecipeBookScrollRow * BOOK_RESULT_COLUMNS;

        int lastVisibleRecipe = Math.min(
                firstVisibleRecipe + BOOK_VISIBLE_RESULTS,
                recipes.size()
        );

        for (int recipeIndex = firstVisibleRecipe;
                recipeIndex < lastVisibleRecipe; recipeIndex++) {
            int visibleIndex = recipeIndex - firstVisibleRecipe;
            int column = visibleIndex % BOOK_RESULT_COLUMNS;
            int row = visibleIndex / BOOK_RESULT_COLUMNS;

            int slotX = BOOK_RESULTS_X + column * BOOK_RESULT_SPACING;
            int slotY = BOOK_RESULTS_Y + row * BOOK_RESULT_SPACING;

            boolean selected =
                    recipeIndex == armorRecipeBookSelectedIndex;

            // The hover box is the full 20 px entry, the same area
            // getArmorRecipeBookEntryAtPosition tests.
            boolean hovered = isInside(
                    mouseX,
                    mouseY,
                    BOOK_X + slotX,
                    BOOK_Y + slotY,
                    20,
                    20
            );

            int color = selected
                    ? RECIPE_SELECTED_COLOR
                    : hovered
                            ? RECIPE_HOVER_COLOR
                            : BOOK_PAGE_COLOR;

            int absoluteX = this.leftPos + BOOK_X + slotX;
            int absoluteY = this.topPos + BOOK_Y + slotY;

            graphics.fill(
                    absoluteX,
                    absoluteY,
                    absoluteX + 20,
                    absoluteY + 20,
                    BORDER_COLOR
            );

            graphics.fill(
                    absoluteX + 1,
                    absoluteY + 1,
                    absoluteX + 19,
                    absoluteY + 19,
                    color
            );

            // The result stack is recreated every frame and drawn 2 px inside the 20 px box.
            ItemStack result = recipes.get(recipeIndex)
                    .value()
                    .result()
                    .create();

            graphics.item(
                    result,
                    absoluteX + 2,
                    absoluteY + 2
            );

            graphics.itemDecorations(
                    this.font,
                    result,
                    absoluteX + 2,
                    absoluteY + 2
            );

            if (hovered) {
                graphics.setTooltipForNextFrame(
                        this.font,
                        result,
                        mouseX,
                        mouseY
                );
            }
        }
    }

    /**
     * Shows the selected armor recipe's result name and its six ingredient boxes; an empty list
     * draws nothing, and otherwise the index is in range because drawArmorRecipeBook corrected it
     * earlier in the same frame.
     */
    private void drawSelectedArmorRecipe(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        if (recipes.isEmpty()) {
            return;
        }

        CraftworkStationRecipe recipe = recipes.get(
                armorRecipeBookSelectedIndex
        ).value();

        ItemStack result = recipe.result().create();

        // The result's display name is centred under the right-page header at 65 % scale.
        drawScaledCenteredText(
                graphics,
                result.getHoverName(),
                this.leftPos + BOOK_X + 166,
                this.topPos + BOOK_Y + 48,
                0.65F,
                0xFF2A1A12
        );

        // The six optional ingredient fields are collected in order, so index k goes to the k-th
        // box of the layout described at BOOK_INGREDIENT_LEFT_X.
        List<Optional<Ingredient>> ingredients = List.of(
                recipe.first(),
                recipe.second(),
                recipe.third(),
                recipe.fourth(),
                recipe.fifth(),
                recipe.sixth()
        );

        drawIngredient(
                graphics,
                ingredients.get(0),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_TOP_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(1),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_TOP_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(2),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_MIDDLE_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(3),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_MIDDLE_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(4),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_BOTTOM_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(5),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_BOTTOM_Y,
                mouseX,
                mouseY
        );
    }

    /**
     * Draws the display book for the current mode; it mirrors drawArmorRecipeBook but uses the
     * mouse arguments it is given and its own selection and scroll fields.
     */
    private void drawRecipeBook(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY
    ) {
        int bookX = this.leftPos + BOOK_X;
        int bookY = this.topPos + BOOK_Y;

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                OPEN_RECIPE_BOOK_TEXTURE,
                this.leftPos + BOOK_TEXTURE_X,
                this.topPos + BOOK_TEXTURE_Y,
                0.0F,
                0.0F,
                BOOK_TEXTURE_WIDTH,
                BOOK_TEXTURE_HEIGHT,
                1536,
                1024,
                1536,
                1024
        );

        // The title depends on animalDisplayMode; the Raven's Tower title has a fallback, while
        // the animal one relies on its translation key.
        drawScaledCenteredText(
                graphics,
                animalDisplayMode
                        ? Component.translatable("gui.animal_armor_displays.item_recipes")
                        : Component.translatableWithFallback(
                                "gui.ravens_tower.item_recipes",
                                "Raven’s Tower"
                        ),
                bookX + 54,
                bookY + 14,
                0.85F,
                0xFF2A1A12
        );

        graphics.fill(
                bookX + 122,
                bookY + 26,
                bookX + 210,
                bookY + 45,
                SLOT_INNER_COLOR
        );

        graphics.fill(
                bookX + 124,
                bookY + 28,
                bookX + 208,
                bookY + 43,
                BOOK_HEADER_COLOR
        );

        // The header text is the same in both modes.
        drawScaledCenteredText(
                graphics,
                Component.translatableWithFallback(
                        "gui.ravens_tower.item_recipe",
                        "Rezept"
                ),
                bookX + 166,
                bookY + 32,
                0.75F,
                RECIPE_SELECTED_COLOR
        );

        // Clamps before drawing so results, scrollbar and details all see a valid index and scroll
        // row for this frame's list.
        List<RecipeHolder<CraftworkStationRecipe>> recipes =
                getDisplayRecipes();

        correctRecipeBookSelection(recipes);

        drawRecipeBookResults(graphics, mouseX, mouseY, recipes);
        drawRecipeBookScrollbar(graphics, recipes.size());
        drawSelectedRecipe(graphics, mouseX, mouseY, recipes);
    }

    /**
     * Draws up to 12 display-book entries from recipeBookScrollRow, using the same geometry as the
     * armor book and getRecipeBookEntryAtPosition.
     */
    private void drawRecipeBookResults(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        int firstVisibleRecipe =
                recipeBookScrollRow * BOOK_RESULT_COLUMNS;

        int lastVisibleRecipe = Math.min(
                firstVisibleRecipe + BOOK_VISIBLE_RESULTS,
                recipes.size()
        );

        for (int recipeIndex = firstVisibleRecipe;
                recipeIndex < lastVisibleRecipe;
                recipeIndex++) {
            int visibleIndex = recipeIndex - firstVisibleRecipe;
            int column = visibleIndex % BOOK_RESULT_COLUMNS;
            int row = visibleIndex / BOOK_RESULT_COLUMNS;

            int slotX =
                    BOOK_RESULTS_X + column * BOOK_RESULT_SPACING;

            int slotY =
                    BOOK_RESULTS_Y + row * BOOK_RESULT_SPACING;

            boolean selected =
                    recipeIndex == recipeBookSelectedIndex;

            boolean hovered = isInside(
                    mouseX,
                    mouseY,
                    BOOK_X + slotX,
                    BOOK_Y + slotY,
                    20,
                    20
            );

            int color = selected
                    ? RECIPE_SELECTED_COLOR
                    : hovered
                            ? RECIPE_HOVER_COLOR
                            : BOOK_PAGE_COLOR;

            int absoluteX = this.leftPos + BOOK_X + slotX;
            int absoluteY = this.topPos + BOOK_Y + slotY;

            graphics.fill(
                    absoluteX,
                    absoluteY,
                    absoluteX + 20,
                    absoluteY + 20,
                    BORDER_COLOR
            );

            graphics.fill(
                    absoluteX + 1,
                    absoluteY + 1,
                    absoluteX + 19,
                    absoluteY + 19,
                    color
            );

            ItemStack result = recipes.get(recipeIndex)
                    .value()
                    .result()
                    .create();

            graphics.item(result, absoluteX + 2, absoluteY + 2);
            graphics.itemDecorations(
                    this.font,
                    result,
                    absoluteX + 2,
                    absoluteY + 2
            );

            if (hovered) {
                graphics.setTooltipForNextFrame(
                        this.font,
                        result,
                        mouseX,
                        mouseY
                );
            }
        }
    }

    /**
     * Draws the display-book scrollbar in the same way as the armor one, driven by
     * recipeBookScrollRow.
     */
    private void drawRecipeBookScrollbar(
            GuiGraphicsExtractor graphics,
            int recipeCount
    ) {
        int scrollX = this.leftPos + BOOK_X + BOOK_SCROLL_X;
        int scrollY = this.topPos + BOOK_Y + BOOK_SCROLL_Y;
        int trackHeight = BOOK_SCROLL_HEIGHT;

        graphics.fill(
                scrollX,
                scrollY,
                scrollX + BOOK_SCROLL_WIDTH,
                scrollY + trackHeight,
                BORDER_COLOR
        );

        graphics.fill(
                scrollX + 1,
                scrollY + 1,
                scrollX + BOOK_SCROLL_WIDTH - 1,
                scrollY + trackHeight - 1,
                BOOK_SCROLL_TRACK_COLOR
        );

        // Example: 14 recipes make 5 rows, so the maximum is 1 and row 1 moves the thumb the full
        // 78 px; 12 or fewer recipes keep it fixed at the top.
        int maximumScrollRow = getMaximumRecipeBookScrollRow(recipeCount);
        int thumbOffset = 0;

        if (maximumScrollRow > 0) {
            int availableArea = trackHeight - BOOK_SCROLL_THUMB_HEIGHT;

            thumbOffset =
                    availableArea
                            * recipeBookScrollRow
                            / maximumScrollRow;
        }

        boolean thumbHovered = isInside(
                lastMouseX,
                lastMouseY,
                BOOK_X + BOOK_SCROLL_X,
                BOOK_Y + BOOK_SCROLL_Y + thumbOffset,
                BOOK_SCROLL_WIDTH,
                BOOK_SCROLL_THUMB_HEIGHT
        );

        int thumbColor = thumbHovered
                ? BOOK_SCROLL_BUTTON_HOVER_COLOR
                : BOOK_SCROLL_BUTTON_COLOR;

        graphics.fill(
                scrollX,
                scrollY + thumbOffset,
                scrollX + BOOK_SCROLL_WIDTH,
                scrollY + thumbOffset + BOOK_SCROLL_THUMB_HEIGHT,
                BORDER_COLOR
        );

        graphics.fill(
                scrollX + 1,
                scrollY + 1 + thumbOffset,
                scrollX + BOOK_SCROLL_WIDTH - 1,
                scrollY + thumbOffset + BOOK_SCROLL_THUMB_HEIGHT - 1,
                thumbColor
        );
    }

    /**
     * Shows the selected display recipe's name and its ingredients, relying on
     * correctRecipeBookSelection having run earlier in this frame.
     */
    private void drawSelectedRecipe(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        if (recipes.isEmpty()) {
            return;
        }

        CraftworkStationRecipe recipe =
                recipes.get(recipeBookSelectedIndex).value();

        ItemStack result = recipe.result().create();

        drawScaledCenteredText(
                graphics,
                result.getHoverName(),
                this.leftPos + BOOK_X + 166,
                this.topPos + BOOK_Y + 48,
                0.65F,
                0xFF2A1A12
        );

        List<Optional<Ingredient>> ingredients = List.of(
                recipe.first(),
                recipe.second(),
                recipe.third(),
                recipe.fourth(),
                recipe.fifth(),
                recipe.sixth()
        );

        drawIngredient(
                graphics,
                ingredients.get(0),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_TOP_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(1),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_TOP_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(2),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_MIDDLE_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(3),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_MIDDLE_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(4),
                BOOK_INGREDIENT_LEFT_X,
                BOOK_INGREDIENT_BOTTOM_Y,
                mouseX,
                mouseY
        );

        drawIngredient(
                graphics,
                ingredients.get(5),
                BOOK_INGREDIENT_RIGHT_X,
                BOOK_INGREDIENT_BOTTOM_Y,
                mouseX,
                mouseY
        );
    }

    /**
     * Draws one ingredient box at book-relative coordinates; the frame is drawn even for an absent
     * ingredient, so all six boxes are always visible.
     */
    private void drawIngredient(
            GuiGraphicsExtractor graphics,
            Optional<Ingredient> ingredient,
            int relativeX,
            int relativeY,
            int mouseX,
            int mouseY
    ) {
        int slotX = this.leftPos + BOOK_X + relativeX;
        int slotY = this.topPos + BOOK_Y + relativeY;

        graphics.fill(
                slotX,
                slotY,
                slotX + 20,
                slotY + 20,
                BORDER_COLOR
        );

        graphics.fill(
                slotX + 1,
                slotY + 1,
                slotX + 19,
                slotY + 19,
                BOOK_BACKGROUND_COLOR
        );

        // An absent ingredient leaves the box blank.
        if (ingredient.isEmpty()) {
            return;
        }

        // Only one representative item is shown per ingredient; an ingredient without items leaves
        // the box blank.
        ItemStack ingredientStack =
                getIngredientDisplayStack(ingredient.get());

        if (ingredientStack.isEmpty()) {
            return;
        }

        graphics.item(ingredientStack, slotX + 2, slotY + 2);
        graphics.itemDecorations(
                this.font,
                ingredientStack,
                slotX + 2,
                slotY + 2
        );

        // The tooltip hit test uses absolute coordinates over the 20 px box.
        if (mouseX >= slotX
                && mouseX < slotX + 20
                && mouseY >= slotY
                && mouseY < slotY + 20) {
            graphics.setTooltipForNextFrame(
                    this.font,
                    ingredientStack,
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Picks the first item from the ingredient's item stream and returns its default stack, or
     * ItemStack.EMPTY when the stream is empty.
     */
    private ItemStack getIngredientDisplayStack(Ingredient ingredient) {
        return ingredient.items()
                .findFirst()
                .map(holder -> holder.value().getDefaultInstance())
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Handles clicks in priority order: the armor, animal and Raven's Tower buttons, then the open
     * book, then the station grid, and finally the parent handler; each handled case returns true
     * so later cases do not run.
     */
    @Override
    public boolean mouseClicked(
            MouseButtonEvent event,
            boolean doubleClick
    ) {
        // The buttons sit at y 23 while a book is open and at y 6 otherwise, matching where they
        // were drawn this frame.
        int recipeBookButtonY =
                recipeBookOpen || armorRecipeBookOpen
                        ? RECIPE_BOOK_BUTTON_Y
                        : STATION_RECIPE_BOOK_BUTTON_Y;

        // Only the left and right buttons (0 and 1) act on the book buttons and entries.
        if (CraftworkCompatibility.available()
                && (event.button() == 0 || event.button() == 1)
                && isInside(
                        event.x(),
                        event.y(),
                        ARMOR_RECIPE_BOOK_BUTTON_X,
                        recipeBookButtonY,
                        RECIPE_BOOK_BUTTON_SIZE,
                        RECIPE_BOOK_BUTTON_SIZE
                )) {
            // A second click closes the armor book; opening it closes the display book so only one
            // book is shown.
            armorRecipeBookOpen = !armorRecipeBookOpen;

            if (armorRecipeBookOpen) {
                recipeBookOpen = false;
            }

            // Any button click ends drags on both books so a later drag cannot move a scrollbar
            // that is no longer shown.
            armorRecipeBookScrolling = false;
            recipeBookScrolling = false;

            // Clamps the saved selection against the current armor list as soon as the book opens.
            if (armorRecipeBookOpen) {
                correctArmorRecipeBookSelection(getArmorRecipes());
            }

            return true;
        }

        if (CraftworkCompatibility.available()
                && (event.button() == 0 || event.button() == 1)
                && isInside(
                        event.x(),
                        event.y(),
                        ANIMAL_RECIPE_BOOK_BUTTON_X,
                        recipeBookButtonY,
                        RECIPE_BOOK_BUTTON_SIZE,
                        RECIPE_BOOK_BUTTON_SIZE
                )) {
            // Read before the fields are overwritten: a click while the animal book is shown
            // closes it, and any other click opens it in animal mode.
            boolean selected =
                    recipeBookOpen && animalDisplayMode;

            animalDisplayMode = true;
            recipeBookOpen = !selected;
            armorRecipeBookOpen = false;

            // The selection and scroll are reset because the listed recipes change with the mode.
            recipeBookSelectedIndex = 0;
            recipeBookScrollRow = 0;

            recipeBookScrolling = false;

            return true;
        }

        if ((event.button() == 0 || event.button() == 1)
                && isInside(
                        event.x(),
                        event.y(),
                        RECIPE_BOOK_BUTTON_X,
                        recipeBookButtonY,
                        RECIPE_BOOK_BUTTON_SIZE,
                        RECIPE_BOOK_BUTTON_SIZE
                )) {
            // A click while the Raven's Tower book is shown closes it; a click while it is closed
            // or showing animal recipes opens it in Raven's Tower mode, keeping the old index,
            // which is then clamped.
            boolean selected =
                    recipeBookOpen && !animalDisplayMode;

            animalDisplayMode = false;
            recipeBookOpen = !selected;

            if (recipeBookOpen) {
                armorRecipeBookOpen = false;
            }

            armorRecipeBookScrolling = false;
            recipeBookScrolling = false;

            if (recipeBookOpen) {
                correctRecipeBookSelection(getDisplayRecipes());
            }

            return true;
        }

        // Inside the open display book, an entry click selects it and a press on the track starts
        // dragging and jumps the scroll immediately.
        if (recipeBookOpen) {
            if (event.button() == 0 || event.button() == 1) {
                int clickedRecipe = getRecipeBookEntryAtPosition(
                        event.x(),
                        event.y()
                );

                if (clickedRecipe >= 0) {
                    recipeBookSelectedIndex = clickedRecipe;
                    return true;
                }

                if (isInside(
                        event.x(),
                        event.y(),
                        BOOK_X + BOOK_SCROLL_X,
                        BOOK_Y + BOOK_SCROLL_Y,
                        BOOK_SCROLL_WIDTH,
                        BOOK_SCROLL_HEIGHT
                )) {
                    recipeBookScrolling = true;
                    updateRecipeBookScrollFromMouse(event.y());
                    return true;
                }
            }

            // Any other click inside the book rectangle, with any button, is consumed so the
            // station grid and the slots underneath do not react.
            if (isInside(
                    event.x(),
                    event.y(),
                    BOOK_X,
                    BOOK_Y,
                    BOOK_WIDTH,
                    BOOK_HEIGHT
            )) {
                return true;
            }
        }

        // Same handling for the armor book, using its own entry lookup, selection and drag flag.
        if (armorRecipeBookOpen) {
            if (event.button() == 0 || event.button() == 1) {
                int clickedRecipe = getArmorRecipeBookEntryAtPosition(
                        event.x(),
                        event.y()
                );

                if (clickedRecipe >= 0) {
                    armorRecipeBookSelectedIndex = clickedRecipe;
                    return true;
                }

                if (isInside(
                        event.x(),
                        event.y(),
                        BOOK_X + BOOK_SCROLL_X,
                        BOOK_Y + BOOK_SCROLL_Y,
                        BOOK_SCROLL_WIDTH,
                        BOOK_SCROLL_HEIGHT
                )) {
                    armorRecipeBookScrolling = true;
                    updateArmorRecipeBookScrollFromMouse(event.y());
                    return true;
                }
            }

            if (isInside(
                    event.x(),
                    event.y(),
                    BOOK_X,
                    BOOK_Y,
                    BOOK_WIDTH,
                    BOOK_HEIGHT
            )) {
                return true;
            }
        }

        // The station grid is reached only when no book covers it, since the grid lies entirely
        // inside the book rectangle.
        if (event.button() == 0 || event.button() == 1) {
            int clickedRecipe = getRecipeAtPosition(
                    event.x(),
                    event.y()
            );

            if (clickedRecipe >= 0) {
                // handleInventoryButtonClick sends the recipe index to the server as a button
                // click for this container, and clickMenuButton applies the same index to the
                // client menu so the selection updates at once.
                if (minecraft != null
                        && minecraft.gameMode != null
                        && minecraft.player != null) {
                    minecraft.gameMode.handleInventoryButtonClick(
                            menu.containerId,
                            clickedRecipe
                    );

                    menu.clickMenuButton(
                            minecraft.player,
                            clickedRecipe
                    );
                }

                // A click on a grid box is reported as handled even when the client references are
                // missing and nothing was sent.
                return true;
            }
        }

        // Unhandled clicks, such as on inventory slots, go to the parent screen.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * While a track drag is active, every drag event repositions the scroll from the cursor's y,
     * whether or not the cursor is still over the track.
     */
    @Override
    public boolean mouseDragged(
            MouseButtonEvent event,
            double deltaX,
            double deltaY
    ) {
        if (recipeBookOpen && recipeBookScrolling) {
            updateRecipeBookScrollFromMouse(event.y());
            return true;
        }

        if (armorRecipeBookOpen
                && armorRecipeBookScrolling) {
            updateArmorRecipeBookScrollFromMouse(event.y());
            return true;
        }

        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * The release is consumed only when it ends a drag; the display flag is checked first, and the
     * two drag flags are never both set by a click.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (recipeBookScrolling) {
            recipeBookScrolling = false;
            return true;
        }

        if (armorRecipeBookScrolling) {
            armorRecipeBookScrolling = false;
            return true;
        }

        return super.mouseReleased(event);
    }

    /**
     * Wheel input over the left half of an open book (108 px, half of BOOK_WIDTH) moves its scroll
     * by one row; elsewhere it goes to the parent screen.
     */
    @Override
    public boolean mouseScrolled(
            double mouseX,
            double mouseY,
            double scrollX,
            double scrollY
    ) {
        // Scrolling reacts on the left half of the book (recipe entries and scrollbar).
        if (recipeBookOpen && isInside(
                mouseX,
                mouseY,
                BOOK_X,
                BOOK_Y,
                108,
                BOOK_HEIGHT
        )) {
            // The maximum is recomputed from the current list, so wheel scrolling cannot pass the
            // last row.
            int maximumScrollRow =
                    getMaximumRecipeBookScrollRow(
                            getDisplayRecipes().size()
                    );

            // A negative scrollY (wheel down) moves one row further down, capped at the maximum; a
            // positive one moves up, stopping at 0; exactly 0 changes nothing but is still
            // consumed.
            if (scrollY < 0.0D) {
                recipeBookScrollRow = Math.min(
                        recipeBookScrollRow + 1,
                        maximumScrollRow
                );
            } else if (scrollY > 0.0D) {
                recipeBookScrollRow = Math.max(
                        recipeBookScrollRow - 1,
                        0
                );
            }

            return true;
        }

        if (armorRecipeBookOpen
                && isInside(
                        mouseX,
                        mouseY,
                        BOOK_X,
                        BOOK_Y,
                        108,
                        BOOK_HEIGHT
                )) {
            // Armor book counterpart, bounded by the armor list size.
            int maximumScrollRow =
                    getMaximumRecipeBookScrollRow(
                            getArmorRecipes().size()
                    );

            if (scrollY < 0.0D) {
                armorRecipeBookScrollRow = Math.min(
                        armorRecipeBookScrollRow + 1,
                        maximumScrollRow
                );
            } else if (scrollY > 0.0D) {
                armorRecipeBookScrollRow = Math.max(
                        armorRecipeBookScrollRow - 1,
                        0
                );
            }

            return true;
        }

        return super.mouseScrolled(
                mouseX,
                mouseY,
                scrollX,
                scrollY
        );
    }

    /**
     * Returns the grid index under the cursor or −1; its layout must stay identical to
     * drawRecipeSelection, otherwise clicks would select a different recipe than the one drawn.
     */
    private int getRecipeAtPosition(
            double mouseX,
            double mouseY
    ) {
        int visibleRecipeCount = Math.min(
                menu.getAvailableRecipes().size(),
                MAX_VISIBLE_RECIPES
        );

        for (int recipeIndex = 0;
                recipeIndex < visibleRecipeCount;
                recipeIndex++) {
            int column = recipeIndex % RECIPE_COLUMNS;
            int row = recipeIndex / RECIPE_COLUMNS;

            int recipeX = RECIPE_START_X + column * RECIPE_SPACING;
            int recipeY = RECIPE_START_Y + row * RECIPE_SPACING;

            if (isInside(
                    mouseX,
                    mouseY,
                    recipeX,
                    recipeY,
                    18,
                    18
            )) {
                return recipeIndex;
            }
        }

        return -1;
    }

    /**
     * Returns the absolute list index of the display entry under the cursor, or −1; the book
     * offset is added here because isInside expects panel-relative coordinates.
     */
    private int getRecipeBookEntryAtPosition(
            double mouseX,
            double mouseY
    ) {
        List<RecipeHolder<CraftworkStationRecipe>> recipes =
                getDisplayRecipes();

        int firstVisibleRecipe =
                recipeBookScrollRow * BOOK_RESULT_COLUMNS;

        int lastVisibleRecipe = Math.min(
                firstVisibleRecipe + BOOK_VISIBLE_RESULTS,
                recipes.size()
        );

        for (int recipeIndex = firstVisibleRecipe;
                recipeIndex < lastVisibleRecipe;
                recipeIndex++) {
            int visibleIndex = recipeIndex - firstVisibleRecipe;
            int column = visibleIndex % BOOK_RESULT_COLUMNS;
            int row = visibleIndex / BOOK_RESULT_COLUMNS;

            int slotX =
                    BOOK_X
                            + BOOK_RESULTS_X
                            + column * BOOK_RESULT_SPACING;

            int slotY =
                    BOOK_Y
                            + BOOK_RESULTS_Y
                            + row * BOOK_RESULT_SPACING;

            if (isInside(
                    mouseX,
                    mouseY,
                    slotX,
                    slotY,
                    20,
                    20
            )) {
                return recipeIndex;
            }
        }

        return -1;
    }

    /**
     * Armor counterpart of getRecipeBookEntryAtPosition, based on the armor list and
     * armorRecipeBookScrollRow.
     */
    private int getArmorRecipeBookEntryAtPosition(
            double mouseX,
            double mouseY
    ) {
        List<RecipeHolder<CraftworkStationRecipe>> recipes =
                getArmorRecipes();

        int firstVisibleRecipe =
                armorRecipeBookScrollRow * BOOK_RESULT_COLUMNS;

        int lastVisibleRecipe = Math.min(
                firstVisibleRecipe + BOOK_VISIBLE_RESULTS,
                recipes.size()
        );

        for (int recipeIndex = firstVisibleRecipe;
                recipeIndex < lastVisibleRecipe;
                recipeIndex++) {
            int visibleIndex = recipeIndex - firstVisibleRecipe;
            int column = visibleIndex % BOOK_RESULT_COLUMNS;
            int row = visibleIndex / BOOK_RESULT_COLUMNS;

            int slotX =
                    BOOK_X
                            + BOOK_RESULTS_X
                            + column * BOOK_RESULT_SPACING;

            int slotY =
                    BOOK_Y
                            + BOOK_RESULTS_Y
                            + row * BOOK_RESULT_SPACING;

            if (isInside(
                    mouseX,
                    mouseY,
                    slotX,
                    slotY,
                    20,
                    20
            )) {
                return recipeIndex;
            }
        }

        return -1;
    }

    /**
     * Maps the cursor's y on the display-book track to a scroll row. Example: with maximum row 3
     * and the cursor 48 px below the track top, 48 / 96 = 0.5 and 0.5 · 3 = 1.5, which Math.round
     * turns into row 2.
     */
    private void updateRecipeBookScrollFromMouse(double mouseY) {
        int recipeCount = getDisplayRecipes().size();
        int maximumScrollRow =
                getMaximumRecipeBookScrollRow(recipeCount);

        // With no scrollable rows, the book is pinned to row 0.
        if (maximumScrollRow <= 0) {
            recipeBookScrollRow = 0;
            return;
        }

        // The track top is absolute because the event's y is in screen coordinates.
        double trackTop =
                this.topPos
                        + BOOK_Y
                        + BOOK_SCROLL_Y;

        double trackHeight = BOOK_SCROLL_HEIGHT;
        double relativePosition =
                (mouseY - trackTop) / trackHeight;

        // Clamping to 0..1 keeps drags above or below the track at the first or last row.
        relativePosition = Math.max(
                0.0D,
                Math.min(1.0D, relativePosition)
        );

        recipeBookScrollRow =
                (int) Math.round(
                        relativePosition * maximumScrollRow
                );
    }

    /**
     * Armor counterpart of updateRecipeBookScrollFromMouse.
     */
    private void updateArmorRecipeBookScrollFromMouse(double mouseY) {
        int recipeCount = getArmorRecipes().size();
        int maximumScrollRow =
                getMaximumRecipeBookScrollRow(recipeCount);

        if (maximumScrollRow <= 0) {
            armorRecipeBookScrollRow = 0;
            return;
        }

        double trackTop =
                this.topPos
                        + BOOK_Y
                        + BOOK_SCROLL_Y;

        double trackHeight = BOOK_SCROLL_HEIGHT;
        double relativePosition =
                (mouseY - trackTop) / trackHeight;

        relativePosition = Math.max(
                0.0D,
                Math.min(1.0D, relativePosition)
        );

        armorRecipeBookScrollRow =
                (int) Math.round(
                        relativePosition * maximumScrollRow
                );
    }

    /**
     * Ceiling division by three, never less than one row: 0 recipes give 1, 7 recipes give (7 + 2)
     * / 3 = 3.
     */
    private int getRecipeBookTotalRows(int recipeCount) {
        return Math.max(
                1,
                (recipeCount + BOOK_RESULT_COLUMNS - 1)
                        / BOOK_RESULT_COLUMNS
        );
    }

    /**
     * The visible four rows are subtracted: 12 recipes give 0 and 13 give 5 − 4 = 1.
     */
    private int getMaximumRecipeBookScrollRow(int recipeCount) {
        return Math.max(
                0,
                getRecipeBookTotalRows(recipeCount)
                        - BOOK_RESULT_ROWS
        );
    }

    /**
     * Brings the armor selection and scroll back into range for the given list; an empty list
     * resets both to 0.
     */
    private void correctArmorRecipeBookSelection(
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        if (recipes.isEmpty()) {
            armorRecipeBookSelectedIndex = 0;
            armorRecipeBookScrollRow = 0;
            return;
        }

        // An index outside the list falls back to the first entry rather than to the last.
        if (armorRecipeBookSelectedIndex < 0
                || armorRecipeBookSelectedIndex >= recipes.size()) {
            armorRecipeBookSelectedIndex = 0;
        }

        int maximumScrollRow =
                getMaximumRecipeBookScrollRow(recipes.size());

        // The scroll row is clamped into 0..maximum, so a shrunken list scrolls back up.
        armorRecipeBookScrollRow = Math.max(
                0,
                Math.min(
                        armorRecipeBookScrollRow,
                        maximumScrollRow
                )
        );
    }

    /**
     * Display-book counterpart, run when the book opens and on every draw.
     */
    private void correctRecipeBookSelection(
            List<RecipeHolder<CraftworkStationRecipe>> recipes
    ) {
        if (recipes.isEmpty()) {
            recipeBookSelectedIndex = 0;
            recipeBookScrollRow = 0;
            return;
        }

        if (recipeBookSelectedIndex < 0
                || recipeBookSelectedIndex >= recipes.size()) {
            recipeBookSelectedIndex = 0;
        }

        int maximumScrollRow =
                getMaximumRecipeBookScrollRow(recipes.size());

        recipeBookScrollRow = Math.max(
                0,
                Math.min(
                        recipeBookScrollRow,
                        maximumScrollRow
                )
        );
    }

    /**
     * Tests a point in screen coordinates against a box given relative to the panel origin; the
     * right and bottom edges are excluded, so an 18 px box covers offsets 0..17.
     */
    private boolean isInside(
            double mouseX,
            double mouseY,
            int elementX,
            int elementY,
            int width,
            int height
    ) {
        double relativeMouseX = mouseX - this.leftPos;
        double relativeMouseY = mouseY - this.topPos;

        return relativeMouseX >= elementX
                && relativeMouseX < elementX + width
                && relativeMouseY >= elementY
                && relativeMouseY < elementY + height;
    }

    private void drawSlot(
            GuiGraphicsExtractor graphics,
            int slotX,
            int slotY
    ) {
        // The −1 shift places the 18 px frame around a 16 px item at (slotX, slotY), with a 1 px
        // dark border and a 16 px fill.
        int x = this.leftPos + slotX - 1;
        int y = this.topPos + slotY - 1;

        graphics.fill(
                x,
                y,
                x + 18,
                y + 18,
                SLOT_INNER_COLOR
        );

        graphics.fill(
                x + 1,
                y + 1,
                x + 17,
                y + 17,
                SLOT_COLOR
        );
    }

    /**
     * Draws text centred on centerX at the given scale. Example: a 60 px wide text at scale 0.75
     * is 45 px wide, so drawing starts at centerX − 22.5 and the glyphs are then scaled about that
     * point.
     */
    private void drawScaledCenteredText(
            GuiGraphicsExtractor graphics,
            Component text,
            float centerX,
            float y,
            float scale,
            int color
    ) {
        float scaledTextWidth =
                this.font.width(text) * scale;

        // Push and pop enclose the translate and scale so later draws keep the unscaled pose.
        graphics.pose().pushMatrix();

        graphics.pose().translate(
                centerX - scaledTextWidth / 2.0F,
                y
        );

        graphics.pose().scale(scale, scale);

        graphics.text(
                this.font,
                text,
                0,
                0,
                color,
                false
        );

        graphics.pose().popMatrix();
    }
}
