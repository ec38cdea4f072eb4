/*
 * Client screen for the raven desk container. It draws a 420 by 260 panel with four tabs: tower
 * overview, raven management, achievements and connected towers. Clicks become serverbound
 * payloads or vanilla menu button clicks, and the data shown is read from the synced RavenDeskMenu
 * and the RavenAchievements registry. init builds the widgets once. After that, every client tick
 * and every background frame re-run the update and refresh methods, which recompute each widget's
 * visible and active flags from the current tab, the menu status and whichever modal overlay is
 * open. Four overlays (profession choice, seal connection, tower removal, tower keys) hide every
 * other widget while they are open. Raven and tower list buttons are torn down and rebuilt only
 * when the synced entry list or the list page changes.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.armor.FieldArmorContent;
import com.quavizo.ravenstower.armor.FieldArmorTier;
import com.quavizo.ravenstower.armor.MessengerArmorContent;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.client.RavenInventoryPreview;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.RavenVariant;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenDeskStatus;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenClaimAchievementRewardPayload;
import com.quavizo.ravenstower.network.RavenDeskRemoveDeadRavenPayload;
import com.quavizo.ravenstower.network.RavenDeskRemoveTowerPayload;
import com.quavizo.ravenstower.network.RavenDeskSealActionPayload;
import com.quavizo.ravenstower.network.RavenDeskTimelineRequestPayload;
import com.quavizo.ravenstower.progression.RavenLevels;
import com.quavizo.ravenstower.progression.RavenRewardChoices;
import com.quavizo.ravenstower.progression.RavenStats;
import com.quavizo.ravenstower.tower.RavenAchievementDefinition;
import com.quavizo.ravenstower.tower.RavenAchievementObjective;
import com.quavizo.ravenstower.tower.RavenAchievementProgress;
import com.quavizo.ravenstower.tower.RavenAchievements;
import com.quavizo.ravenstower.tower.RavenDeskCageEntry;
import com.quavizo.ravenstower.tower.RavenDeskPerchEntry;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenDeskTowerEntry;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerTimelineEntry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The panel is 420 wide and 260 high. Text drawn from extractLabels and its helpers uses
 * panel-relative coordinates, so 210 is the horizontal centre. Widget bounds add leftPos and
 * topPos to the same layout numbers.
 */
public class RavenDeskScreen extends AbstractContainerScreen<RavenDeskMenu> {

    private static final Identifier BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/raven_desk.png");
    private static final Identifier TITLE_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_title.png");
    private static final Identifier BUTTON_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_button.png");
    private static final Identifier CLOSE_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_close.png");
    private static final Identifier PAGE_ARROW_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_return_next_page.png");
    private static final Identifier RAVEN_PICTURE_FRAME =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_raven_picture.png");
    private static final Identifier RAVEN_NAME_FRAME =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_raven_name.png");
    private static final Identifier PROFESSION_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_profession.png");
    private static final Identifier PROFESSION_CONFIRM_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name.png");
    private static final Identifier PROFESSION_CONFIRM_TITLE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/tower_name_title.png");
    private static final Identifier STATUS_FRAME =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_status.png");
    private static final Identifier MAIL_INDICATOR =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_message_show.png");
    private static final Identifier SEAL_ACTION_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_add_remove.png");
    private static final Identifier OTHER_TOWER_FRAME =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_other_towers.png");
    private static final Identifier SEAL_SLOT_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_add_seal.png");
    private static final Identifier REWARD_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_reward.png");
    private static final Identifier REWARD_DISPLAY_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_reward_display.png");
    private static final Identifier CLAIM_REWARD_BACKGROUND =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_recive_reward.png");
    private static final Identifier MOBILE_SEAL_BUTTON_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_mobile_seal.png");
    private static final Identifier KEY_INSERT_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/desk_key_insert.png");
    private static final Identifier PROFESSION_MESSENGER_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/profession_messenger.png");
    private static final Identifier PROFESSION_CARGO_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/profession_cargo.png");
    private static final Identifier PROFESSION_HUNTER_TEXTURE =
            Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/profession_hunter.png");

    /**
     * Which tab is shown. The four header buttons switch it, and nearly every update method
     * includes a page test in its visibility rule, so adding a tab means extending those rules as
     * well.
     */
    private enum Page { TOWER, MANAGEMENT, ACHIEVEMENTS, OTHER_TOWERS }

    /**
     * Starts on the management tab when the screen object is created. init never resets it, so a
     * re-run of init (for example after a window resize) keeps the current tab.
     */
    private Page page = Page.MANAGEMENT;
    private Button managementButton;
    private Button achievementsButton;
    private Button otherTowersButton;
    private Button towerButton;
    private Button keyInsertField;
    private AbstractRavenEntity previewRaven;
    private UUID previewRavenId;
    /**
     * Raven rows per list page. Rows are 20 px apart from topPos + 85, so the fifth row starts at
     * topPos + 165 and ends above the arrow buttons at topPos + 205.
     */
    private static final int RAVENS_PER_PAGE = 5;
    private final List<RavenListButton> ravenButtons = new ArrayList<>();
    private Button previousRavensButton;
    private Button nextRavensButton;
    /**
     * Snapshot of the entry list the current raven buttons were built from. refreshRavenButtons
     * compares the live list with it to decide whether to rebuild. The click handler uses it to
     * map button i back to entry displayedRavenPage * 5 + i.
     */
    private List<RavenDeskRavenEntry> displayedRavens;
    /**
     * Detail sub-page for a living raven. Page 0 shows the portrait and home buttons, and the
     * highest page shows career stats. Cargo ravens have pages 0 to 2, with the expedition perch
     * on page 1; every other raven has pages 0 and 1.
     */
    private int liveRavenDetailsPage;
    private Button previousLiveRavenPage;
    private Button nextLiveRavenPage;
    /**
     * Sub-page for a dead raven, kept in 0..2 by updateDeadRavenDetailsPage logic in
     * updateDeadRavenButtons. The text shown and the remove button both depend on it, and the
     * remove button exists only on page 2.
     */
    private int deadRavenDetailsPage;
    private Button previousDeadRavenPage;
    private Button nextDeadRavenPage;
    private Button removeDeadRavenButton;
    private int ravenListPage;
    /**
     * Sentinel meaning no buttons have been built yet. No real page index is -1, so the first
     * refresh always rebuilds.
     */
    private int displayedRavenPage = -1;
    private UUID selectedRavenId;
    private final List<ProfessionButton> professionButtons = new ArrayList<>();
    /**
     * Profession chosen in the confirmation dialog. It is paired with pendingProfessionRavenId so
     * that a choice made for one raven is discarded once another raven is selected.
     */
    private RavenProfession pendingProfession = RavenProfession.NONE;
    private UUID pendingProfessionRavenId;
    private boolean professionConfirmationOpen;
    private boolean professionRequestPending;
    private Button confirmProfessionButton;
    private Button cancelProfessionButton;
    /**
     * Right-hand sub-page of the tower tab. 0 shows availability and cages, 1 shows perches and
     * reception, 2 shows expedition perches. The arrows clamp it to 0..2.
     */
    private int towerInfoPage;
    private Button previousTowerInfoButton;
    private Button nextTowerInfoButton;
    private Button addSealButton;
    private Button cancelSealButton;
    private Button confirmSealButton;
    /**
     * Set once a cancel has been sent for a seal registration left open on another tab, so
     * containerTick does not resend it every tick. It is cleared when the menu reports the
     * registration closed.
     */
    private boolean sealCloseRequested;
    private Button confirmSealConnectionButton;
    private Button cancelSealConnectionButton;
    /**
     * The menu's seal-confirmation flag as seen at the last update. Comparing against it finds the
     * frame on which the server-driven dialog opens or closes, so focus is set and widgets are
     * restored exactly once per edge.
     */
    private boolean sealConfirmationWasOpen;
    private static final int TOWERS_PER_PAGE = 4;
    /**
     * Achievement rows per list page. getAchievementTaskPages also uses it as the most objectives
     * placed on one detail page.
     */
    private static final int ACHIEVEMENTS_PER_PAGE = 5;
    private final List<AchievementListButton> achievementButtons = new ArrayList<>();
    private Button previousAchievementsButton;
    private Button nextAchievementsButton;
    private int achievementListPage;
    private int achievementDetailsPage;
    private String selectedAchievementId;
    private final List<TowerListButton> towerButtons = new ArrayList<>();
    private List<RavenDeskTowerEntry> displayedTowers = List.of();
    private int towerListPage;
    private int displayedTowerPage = -1;
    private UUID selectedConnectionId;
    /**
     * The key-inventory state last requested from the server. updateKeyInsertField sends an open
     * or close click only when the wanted state differs from it, so the request goes out once per
     * change and not once per frame.
     */
    private boolean keyInventoryRequested;
    private DeskArrowButton previousTowersButton;
    private DeskArrowButton nextTowersButton;
    /**
     * 0 shows the selected tower's details. Any n above 0 shows timeline page n - 1 as sent by the
     * server.
     */
    private int towerDetailsPage;
    private DeskArrowButton previousTowerDetailsButton;
    private DeskArrowButton nextTowerDetailsButton;
    private Button removeTowerButton;
    private Button confirmRemoveTowerButton;
    private Button cancelRemoveTowerButton;
    private boolean removeTowerConfirmationOpen;
    private UUID pendingRemoveConnectionId;
    /**
     * Most text lines on one achievement detail page. Lines are drawn 10 px apart starting at y
     * 70, so eleven lines end at y 180.
     */
    private static final int ACHIEVEMENT_LINES_PER_PAGE = 11;
    private Button previousAchievementDetailsButton;
    private Button nextAchievementDetailsButton;
    /**
     * Reward slots per reward page, laid out as two rows of three.
     */
    private static final int REWARDS_PER_PAGE = 6;
    private Button claimAchievementRewardButton;
    private final List<Button> artifactChoiceButtons = new ArrayList<>();
    /**
     * The achievement the artifact pick belongs to. When the selected achievement differs from it,
     * updateAchievementDetailsButtons clears selectedArtifactFamily so a pick never carries over.
     */
    private String artifactChoiceAchievement = "";
    private String selectedArtifactFamily = "";
    private Button towerKeyButton;
    private Button issueTowerKeyButton;
    private Button revokeTowerKeyButton;
    private Button confirmTowerKeyButton;
    private Button closeTowerKeyButton;
    private boolean towerKeysOpen;
    /**
     * 0 means no action is chosen in the key dialog, 1 means issue and 2 means revoke. Confirm
     * stays disabled at 0, and the chosen action's own button is disabled to mark the choice.
     */
    private int towerKeySelection;
    private static final Identifier TOWER_KEY_TEXTURE = Identifier.fromNamespaceAndPath(
            "ravens_tower", "textures/gui/desk_tower_key_button.png");
    private Button mobileSealButton;
    private Button cageHomeButton;
    /**
     * Cage found for the selected raven by the last updateCageHomeButton run. drawSelectedRaven
     * reads it for the cage label, but it is refreshed only while the cage button is visible.
     */
    private RavenDeskCageEntry assignedCage;
    private Button perchHomeButton;
    private RavenNoteGui.FrameButton expeditionHomeButton;
    /**
     * Non-expedition perch found for the selected raven by updatePerchHomeButton. Like
     * assignedCage, it is refreshed only while the perch button is visible.
     */
    private RavenDeskPerchEntry assignedPerch;

    public RavenDeskScreen(RavenDeskMenu menu, Inventory inventory, Component title) {
        // The 420 by 260 size is what AbstractContainerScreen uses to centre the panel and compute
        // leftPos and topPos when init runs.
        super(menu, inventory, title, 420, 260);
    }

    @Override
    protected void init() {
        // This must come first, because super.init sets leftPos and topPos and every bound below
        // is computed from them.
        super.init();
        // Puts the menu's hotbar slots under the vanilla hotbar sprite that
        // drawSealInventoryBackground draws at width / 2 - 91, height - 22. The 3 px inset (88 and
        // 19 against 91 and 22) lands the slots inside its border. Subtracting leftPos and topPos
        // converts screen coordinates to menu-relative slot coordinates.
        menu.positionSealHotbar(width / 2 - 88 - leftPos, height - 19 - topPos);
        // init can run again on an existing screen, and then the previous widgets are gone.
        // Clearing the lists and resetting both displayed page markers to -1 forces
        // refreshRavenButtons and refreshTowerButtons to rebuild their buttons.
        professionButtons.clear();
        ravenButtons.clear();
        previousRavensButton = null;
        nextRavensButton = null;
        displayedRavens = null;
        displayedRavenPage = -1;
        towerButtons.clear();
        displayedTowers = List.of();
        displayedTowerPage = -1;
        previousTowersButton = null;
        nextTowersButton = null;
        // The last two numbers passed to DeskButton are the full pixel size of its texture, which
        // the blit needs to map the whole image onto the button.
        towerButton = addRenderableWidget(new DeskButton(
                leftPos + 64, topPos + 41, 110, 20, title, button -> page = Page.TOWER,
                TITLE_BACKGROUND, 450, 80));

        achievementsButton = addRenderableWidget(new DeskButton(
                leftPos + 45, topPos + 62, 50, 14, Component.translatable("gui.ravens_tower.desk.achievements"),
                button -> page = Page.ACHIEVEMENTS));

        managementButton = addRenderableWidget(new DeskButton(
                leftPos + 95, topPos + 62, 50, 14, Component.translatable("gui.ravens_tower.desk.management"),
                button -> page = Page.MANAGEMENT));

        otherTowersButton = addRenderableWidget(new DeskButton(
                leftPos + 145, topPos + 62, 50, 14,
                Component.translatable("gui.ravens_tower.desk.other_towers"),
                button -> page = Page.OTHER_TOWERS));

        addRenderableWidget(new DeskButton(leftPos + 354, topPos + 41, 19, 19, Component.literal("X"),
                button -> onClose(), CLOSE_BACKGROUND, 77, 79));
        // These arrays run in parallel by index. The index also sets the button's row (80 + index
        // * 35), and only index 1, the middle button, draws its image on the right.
        RavenProfession[] choices = {
                RavenProfession.HUNTING, RavenProfession.CARGO, RavenProfession.MESSENGER};
        String[] labels = {"gui.ravens_tower.desk.choose_hunting", "gui.ravens_tower.desk.choose_cargo",
                "gui.ravens_tower.desk.choose_messenger"};
        Identifier[] professionImages = {
                Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/hunter_desk.png"),
                Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/cargo_desk.png"),
                Identifier.fromNamespaceAndPath("ravens_tower", "textures/gui/messenger_desk.png")
        };
        // Pixel sizes of the three profession images, in the same order. ProfessionButton needs
        // them to scale each image to fit 30 px.
        int[] professionImageWidths = {706, 741, 738};
        int[] professionImageHeights = {724, 721, 668};
        for (int index = 0; index < choices.length; index++) {
            RavenProfession profession = choices[index];
            professionButtons.add(addRenderableWidget(new ProfessionButton(
                    leftPos + 235, topPos + 80 + index * 35, index == 1,
                    professionImages[index], professionImageWidths[index], professionImageHeights[index],
                    Component.translatable(labels[index]), button -> {
                // Ignores the click unless a raven is selected and still has no profession, so an
                // already trained raven can never open the dialog.
                RavenDeskRavenEntry entry = getSelectedRaven();
                if (entry == null || entry.professionId() != RavenProfession.NONE.getId()) {
                    return;
                }
                pendingProfession = profession;
                pendingProfessionRavenId = entry.ravenId();
                professionConfirmationOpen = true;
                // Focus is cleared before the update hides the other widgets and is then moved to
                // cancel, so the keyboard default in the dialog is to back out.
                setFocused(null);
                updateProfessionConfirmation();
                setFocused(cancelProfessionButton);
            })));
        }

        // Both dialog buttons sit over the confirmation backdrop drawn in extractBackground.
        // updateProfessionConfirmation keeps them hidden unless the dialog is open.
        confirmProfessionButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.confirm"),
                        button -> submitProfession())
                .bounds(leftPos + 106, topPos + 161, 100, 20).build());
        cancelProfessionButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.cancel"),
                        button -> cancelProfessionConfirmation())
                .bounds(leftPos + 214, topPos + 161, 100, 20).build());

        previousTowerInfoButton = addRenderableWidget(new DeskArrowButton(leftPos + 235, topPos + 205, false,
                Component.translatable("gui.ravens_tower.desk.previous"), button -> {
            towerInfoPage = Math.max(0, towerInfoPage - 1);
            updateTowerInfoButtons();
        }));
        nextTowerInfoButton = addRenderableWidget(new DeskArrowButton(leftPos + 352, topPos + 205, true,
                Component.translatable("gui.ravens_tower.desk.next"), button -> {
            towerInfoPage = Math.min(2, towerInfoPage + 1);
            updateTowerInfoButtons();
        }));

        // Each seal control sends a numeric action code to the server: add sends 0, cancel 1,
        // confirm seal 3, confirm connection 2 and cancel connection 4. The server decides what
        // each code does, so these numbers must match its handler.
        addSealButton = addRenderableWidget(new DeskButton(
                leftPos + 52, topPos + 156, 140, 28,
                Component.translatable("gui.ravens_tower.desk.add_seal"),
                button -> sendSealAction(0), SEAL_ACTION_BACKGROUND, 453, 91));
        cancelSealButton = addRenderableWidget(new DeskButton(
                leftPos + 253, topPos + 167, 100, 20,
                Component.translatable("gui.ravens_tower.tower_name.cancel"),
                button -> sendSealAction(1), SEAL_ACTION_BACKGROUND, 453, 91));
        confirmSealButton = addRenderableWidget(new DeskButton(
                leftPos + 253, topPos + 148, 100, 20,
                Component.translatable("gui.ravens_tower.tower_name.confirm"),
                button -> sendSealAction(3), SEAL_ACTION_BACKGROUND, 453, 91));
        // Reset on every init so the next updateSealConfirmation treats a dialog that is already
        // open as newly opened and focuses its cancel button again.
        sealConfirmationWasOpen = false;
        confirmSealConnectionButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.confirm"),
                        button -> sendSealAction(2))
                .bounds(leftPos + 106, topPos + 161, 100, 20).build());
        cancelSealConnectionButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.cancel"),
                        button -> sendSealAction(4))
                .bounds(leftPos + 214, topPos + 161, 100, 20).build());
        confirmSealConnectionButton.visible = false;
        cancelSealConnectionButton.visible = false;
        previousTowerDetailsButton = addRenderableWidget(new DeskArrowButton(leftPos + 235, topPos + 205, false,
                Component.translatable("gui.ravens_tower.desk.previous"), button -> {
            // Stepping back to page 0 returns to the details view, which needs no timeline data,
            // so only pages above 0 ask the server for timeline page n - 1.
            towerDetailsPage--;
            if (towerDetailsPage > 0) {
                requestTimelinePage(towerDetailsPage - 1);
            }
            updateTowerDetailsButtons();
        }));
        nextTowerDetailsButton = addRenderableWidget(new DeskArrowButton(leftPos + 352, topPos + 205, true,
                Component.translatable("gui.ravens_tower.desk.next"), button -> {
            // Each forward step requests timeline page towerDetailsPage - 1.
            // updateTowerDetailsButtons then clamps the page against the total the menu reports.
            towerDetailsPage++;
            requestTimelinePage(towerDetailsPage - 1);
            updateTowerDetailsButtons();
        }));
        removeTowerButton = addRenderableWidget(new DeskButton(leftPos + 260, topPos + 166, 85, 19,
                Component.translatable("gui.ravens_tower.desk.remove_tower"), button -> {
            RavenDeskTowerEntry entry = getSelectedTower();
            // Only the tower owner can remove a connection. The same check is repeated when the
            // removal is submitted, because ownership can change while the dialog is open.
            if (entry == null || !menu.isTowerOwner()) {
                return;
            }
            pendingRemoveConnectionId = entry.connectionId();
            removeTowerConfirmationOpen = true;
            setFocused(null);
            updateRemoveTowerButtons();
            setFocused(cancelRemoveTowerButton);
        }, SEAL_ACTION_BACKGROUND, 453, 91));
        confirmRemoveTowerButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.confirm"),
                        button -> submitRemoveTower())
                .bounds(leftPos + 106, topPos + 159, 100, 20).build());
        cancelRemoveTowerButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.cancel"),
                        button -> cancelRemoveTowerConfirmation())
                .bounds(leftPos + 214, topPos + 159, 100, 20).build());
        // These updates run before the mobile-seal, key, cage and perch widgets exist. Their
        // update methods return early on null, and each create method below calls its own update
        // once its widget is built.
        updateButtons();
        refreshRavenButtons();
        refreshTowerButtons();
        updateProfessionButtons();
        updateSealButtons();
        updateProfessionConfirmation();
        updateSealConfirmation();
        updateRemoveTowerButtons();
        createAchievementButtons();
        createAchievementDetailsButtons();
        createClaimAchievementRewardButton();
        createMobileSealButton();
        createKeyInsertField();
        createTowerKeyButtons();
        createDeadRavenButtons();
        createCageHomeButton();
        createPerchHomeButton();
        // Expedition perch button. It opens the perch selection screen with the final flag set to
        // true, while the plain perch button omits that flag. Its frame texture and size are set
        // just below, and its visibility is owned by updatePerchHomeButton.
        expeditionHomeButton = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + 344, topPos + 186, 21, 20,
                Component.empty(), () -> {
            RavenDeskRavenEntry selected = getSelectedRaven();
            if (selected != null) minecraft.setScreenAndShow(
                    new RavenPerchSelectionScreen(this, menu, selected.ravenId(), true));
        }));
        expeditionHomeButton.frameTexture = "desk_change_perch_button";
        expeditionHomeButton.frameWidth = 126;
        expeditionHomeButton.frameHeight = 118;
        expeditionHomeButton.visible = false;
        // Live-raven sub-page arrows. The previous arrow clamps at 0. The next arrow relies on
        // updatePerchHomeButton, which it calls, to clamp the page to 2 for cargo ravens and 1 for
        // others.
        previousLiveRavenPage = addRenderableWidget(new DeskArrowButton(leftPos + 235, topPos + 205, false,
                Component.literal("<"), b -> { liveRavenDetailsPage = Math.max(0, liveRavenDetailsPage - 1); updateCageHomeButton(); updatePerchHomeButton(); }));
        nextLiveRavenPage = addRenderableWidget(new DeskArrowButton(leftPos + 352, topPos + 205, true,
                Component.literal(">"), b -> { liveRavenDetailsPage++; updateCageHomeButton(); updatePerchHomeButton(); }));
        previousLiveRavenPage.visible = false;
        nextLiveRavenPage.visible = false;
    }


    /**
     * Shows the remove button for a selected stationary tower on the towers tab while no other
     * overlay is open, and drives the removal dialog. If the dialog is open but the tower is gone,
     * has changed, or ownership was lost, the dialog is cancelled instead of being shown.
     */
    private void updateRemoveTowerButtons() {
        RavenDeskTowerEntry entry = getSelectedTower();
        boolean visible = page == Page.OTHER_TOWERS && menu.getStatus() == RavenDeskStatus.READY
                && entry != null && !entry.mobile()
                && !menu.isSealRegistrationOpen() && !towerKeysOpen
                && !professionConfirmationOpen;
        if (removeTowerConfirmationOpen) {
            boolean valid = visible && menu.isTowerOwner()
                    && entry.connectionId().equals(pendingRemoveConnectionId);
            if (!valid) {
                cancelRemoveTowerConfirmation();
                return;
            }
            // While the removal dialog is open, every widget except its two buttons is hidden.
            // This runs every frame, so list buttons rebuilt in the meantime are hidden too.
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget
                        && widget != confirmRemoveTowerButton
                        && widget != cancelRemoveTowerButton) {
                    widget.visible = false;
                }
            }
        }
        removeTowerButton.visible = visible && !removeTowerConfirmationOpen;
        // The button stays visible to non-owners but disabled.
        removeTowerButton.active = removeTowerButton.visible && menu.isTowerOwner();
        confirmRemoveTowerButton.visible = removeTowerConfirmationOpen;
        confirmRemoveTowerButton.active = removeTowerConfirmationOpen;
        cancelRemoveTowerButton.visible = removeTowerConfirmationOpen;
        cancelRemoveTowerButton.active = removeTowerConfirmationOpen;
    }

    /**
     * restoreDeskButtons makes every widget visible and then re-applies the tab rules. The seal
     * and removal updates after it hide the widgets whose visibility restoreDeskButtons does not
     * recompute itself.
     */
    private void cancelRemoveTowerConfirmation() {
        removeTowerConfirmationOpen = false;
        pendingRemoveConnectionId = null;
        setFocused(null);
        restoreDeskButtons();
        updateSealButtons();
        updateSealConfirmation();
        updateRemoveTowerButtons();
    }

    private void submitRemoveTower() {
        RavenDeskTowerEntry entry = getSelectedTower();
        // Every condition is re-checked at submit time, because the synced tower list and
        // ownership may have changed since the dialog opened. The payload carries only the pending
        // connection id.
        if (!removeTowerConfirmationOpen || minecraft.getConnection() == null
                || !menu.isTowerOwner() || entry == null || entry.mobile()
                || !entry.connectionId().equals(pendingRemoveConnectionId)) {
            return;
        }
        minecraft.getConnection().send(new RavenDeskRemoveTowerPayload(
                menu.containerId,
                pendingRemoveConnectionId).toVanillaServerbound());
        cancelRemoveTowerConfirmation();
    }

    /**
     * Shows the details arrows for a selected stationary tower. The last page comes from the
     * timeline total, and only once the menu's timeline belongs to this tower. The total is halved
     * rounding up, so 5 entries give (5 + 1) / 2 = 3, meaning pages 0..3. Until the timeline is
     * known, only one further page is allowed and next stays disabled.
     */
    private void updateTowerDetailsButtons() {
        RavenDeskTowerEntry entry = getSelectedTower();
        boolean visible = page == Page.OTHER_TOWERS && menu.getStatus() == RavenDeskStatus.READY
                && entry != null && !entry.mobile()
                && !menu.isSealRegistrationOpen() && !towerKeysOpen
                && !professionConfirmationOpen;
        boolean timelineKnown = entry != null
                && entry.connectionId().equals(menu.getTimelineConnectionId());
        int lastPage = 1;
        if (timelineKnown) lastPage = Math.max(
                1, (int) ((menu.getTimelineTotalEntries() + 1L) / 2L));
        towerDetailsPage = Math.max(0, Math.min(towerDetailsPage, lastPage));
        if (previousTowerDetailsButton != null) {
            previousTowerDetailsButton.visible = visible;
            previousTowerDetailsButton.active = visible && towerDetailsPage > 0;
        }
        if (nextTowerDetailsButton != null) {
            nextTowerDetailsButton.visible = visible;
            nextTowerDetailsButton.active = visible && timelineKnown && towerDetailsPage < lastPage;
        }
    }

    /**
     * Runs once per client tick. It re-syncs all list and button state with menu data the server
     * may have changed.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
        refreshRavenButtons();
        refreshTowerButtons();
        updateAchievementButtons();
        updateProfessionButtons();
        // The preview entity's tickCount is advanced here once per tick, so anything driven by it
        // keeps changing while the screen is open.
        if (previewRaven != null) previewRaven.tickCount++;
        // A seal registration must not stay open once the user leaves the towers tab, so a single
        // cancel (action 1) is sent. The flag stops repeats until the menu reports the
        // registration closed.
        if (!menu.isSealRegistrationOpen()) {
            sealCloseRequested = false;
        } else if (page != Page.OTHER_TOWERS && !sealCloseRequested) {
            sealCloseRequested = true;
            sendSealAction(1);
        }
    }

    /**
     * The four tab buttons are disabled unless the desk status is READY, so a desk that is not
     * ready cannot switch away from its status message.
     */
    private void updateButtons() {
        boolean enabled = menu.getStatus() == RavenDeskStatus.READY;
        towerButton.active = enabled;
        managementButton.active = enabled;
        achievementsButton.active = enabled;
        otherTowersButton.active = enabled;
        updateTowerInfoButtons();
        updateTowerDetailsButtons();
        updateMobileSealButton();
        updateKeyInsertField();
        updateCageHomeButton();
        updatePerchHomeButton();
    }

    /**
     * Runs every frame. Besides drawing the panel, backdrop and dim layer, it calls the update
     * methods at its end, so overlay visibility follows server-driven state (seal confirmation,
     * ownership) within a frame.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractBackground(graphics, mouseX, mouseY, partialTicks);
        // The background image is 1717 by 916 pixels. Passing that as both the region size and the
        // texture size scales the whole image into the 420 by 260 panel.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                BACKGROUND,
                leftPos,
                topPos,
                0,
                0,
                imageWidth,
                imageHeight,
                1717,
                916,
                1717,
                916);
        // On the tower tab, the hotbar backdrop appears only while the key inventory can be
        // edited. On the towers tab, it appears while the seal inventory is editable, together
        // with the enlarged seal slot frame behind the slot at 294, 112.
        if (page == Page.TOWER && menu.isKeyInventoryEditable()) {
            drawSealInventoryBackground(graphics);
        }
        if (page == Page.OTHER_TOWERS && menu.getStatus() == RavenDeskStatus.READY
                && menu.isSealInventoryEditable() && !professionConfirmationOpen) {
            drawSealInventoryBackground(graphics);
            graphics.blit(RenderPipelines.GUI_TEXTURED, SEAL_SLOT_BACKGROUND,
                    leftPos + 276, topPos + 94, 0, 0, 52, 49, 255, 239, 255, 239);
        }
        // Any modal dialog darkens the whole screen with a translucent fill and draws the shared
        // dialog frame and title plate. The dialogs differ only in the text that extractLabels
        // draws over it.
        if (professionConfirmationOpen || menu.isSealConfirmationOpen()
                || removeTowerConfirmationOpen || towerKeysOpen) {
            graphics.fill(0, 0, width, height, 0x88000000);
            graphics.blit(RenderPipelines.GUI_TEXTURED, PROFESSION_CONFIRM_BACKGROUND,
                    leftPos + 60, topPos + 42, 0, 0, 300, 175, 600, 350, 600, 350);
            graphics.blit(RenderPipelines.GUI_TEXTURED, PROFESSION_CONFIRM_TITLE,
                    leftPos + 101, topPos + 72, 0, 0, 217, 49, 310, 70, 310, 70);
        }
        updateSealButtons();
        updateProfessionConfirmation();
        updateSealConfirmation();
        updateRemoveTowerButtons();
        updateTowerKeyButtons();
        updateDeadRavenButtons();
    }

    /**
     * Draws only one thing when a dialog is open, checked in priority order: tower keys, tower
     * removal, seal connection, then profession. The tab content is drawn only when none of them
     * is open.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (towerKeysOpen) {
            graphics.text(font, Component.translatable("gui.ravens_tower.keys.title"),
                    210 - font.width(Component.translatable("gui.ravens_tower.keys.title")) / 2,
                    92, RavenNoteGui.TEXT, false);
            return;
        }
        if (removeTowerConfirmationOpen) {
            drawRemoveTowerConfirmation(graphics);
            return;
        }
        if (menu.isSealConfirmationOpen()) {
            drawSealConfirmation(graphics);
            return;
        }
        if (professionConfirmationOpen) {
            drawProfessionConfirmation(graphics);
            return;
        }
        // A desk that is not READY shows only a wrapped status message. Any status without its own
        // key falls back to the no-tower text.
        RavenDeskStatus status = menu.getStatus();
        if (status != RavenDeskStatus.READY) {
            String key = switch (status) {
                case NO_TOWER -> "gui.ravens_tower.desk.no_tower";
                case NO_PERMISSION -> "gui.ravens_tower.desk.no_permission";
                case DESK_OCCUPIED -> "gui.ravens_tower.desk.desk_occupied";
                case DESK_UNASSIGNED -> "gui.ravens_tower.desk.desk_unassigned";
                case NO_TAMED_RAVEN -> "gui.ravens_tower.desk.no_tamed_raven";
                default -> "gui.ravens_tower.desk.no_tower";
            };
            drawWrapped(graphics, Component.translatable(key),
                    235, 90, 135, 0xFF30251D);
            return;
        }

        Component heading = switch (page) {
            case TOWER -> title;
            case MANAGEMENT -> Component.translatable("gui.ravens_tower.desk.management");
            case ACHIEVEMENTS -> Component.translatable("gui.ravens_tower.desk.achievements");
            case OTHER_TOWERS -> Component.translatable("gui.ravens_tower.desk.other_towers");
        };
        if (page != Page.MANAGEMENT && page != Page.TOWER && page != Page.OTHER_TOWERS
                && page != Page.ACHIEVEMENTS) drawWrapped(graphics, heading, 235, 78, 135, 0xFF30251D);
        if (page == Page.ACHIEVEMENTS) {
            drawAchievementDetails(graphics);
            extractAchievementRewardTooltip(graphics, mouseX, mouseY);
        }
        if (page == Page.MANAGEMENT) drawSelectedRaven(graphics);
        if (page == Page.TOWER) {
            drawTowerOverview(graphics);
        }
        if (page == Page.OTHER_TOWERS) {
            if (menu.isSealRegistrationOpen()) {
                drawOtherTowersRegistration(graphics);
            } else {
                drawSelectedTower(graphics);
            }
        }
    }

    /**
     * The title scale is 1.2 at most and otherwise whatever fits 185 px. A 100 px heading draws at
     * 1.2, and a 200 px one at 185 / 200 = 0.925. The heading is centred on the dialog at 210,
     * 96.5 by translating first and drawing at minus half its width.
     */
    private void drawRemoveTowerConfirmation(GuiGraphicsExtractor graphics) {
        Component heading = Component.translatable("gui.ravens_tower.desk.remove_tower");
        float scale = Math.min(1.2F, 185.0F / Math.max(1, font.width(heading)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(210.0F, 96.5F);
            graphics.pose().scale(scale, scale);
            graphics.text(font, heading, -font.width(heading) / 2, -font.lineHeight / 2,
                    RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }
        RavenDeskTowerEntry entry = getSelectedTower();
        if (entry == null) return;
        Component question = Component.translatable(
                "gui.ravens_tower.desk.remove_tower_question", entry.name());
        // Without a selected tower, only the title is drawn. Otherwise the question, which
        // includes the tower name, is fitted between y 118 and 154.
        drawConfirmationBody(graphics, question, 118, 154);
    }

    /**
     * Does nothing without a server connection. The action code's meaning lives on the server.
     */
    private void sendSealAction(int action) {
        if (minecraft.getConnection() == null) return;
        minecraft.getConnection().send(new RavenDeskSealActionPayload(menu.containerId,
                action).toVanillaServerbound());
    }

    /**
     * Seal controls belong to the towers tab. Add shows while no registration is open and is
     * enabled for the owner only. Cancel and confirm show while the seal inventory is editable.
     * Confirm needs an inserted seal and a SUCCESS result synced from the server.
     */
    private void updateSealButtons() {
        boolean visible = page == Page.OTHER_TOWERS
                && menu.getStatus() == RavenDeskStatus.READY && !towerKeysOpen
                && !professionConfirmationOpen;
        boolean open = menu.isSealRegistrationOpen();
        boolean editable = menu.isSealInventoryEditable();
        if (addSealButton != null) {
            addSealButton.visible = visible && !open;
            addSealButton.active = addSealButton.visible && menu.isTowerOwner();
        }
        if (cancelSealButton != null) {
            cancelSealButton.visible = visible && editable;
            cancelSealButton.active = cancelSealButton.visible;
        }
        if (confirmSealButton != null) {
            confirmSealButton.visible = visible && editable;
            confirmSealButton.active = confirmSealButton.visible
                    && !menu.getInsertedSeal().isEmpty()
                    && menu.getSyncedSealConnectionResult()
                    == RavenTowerSavedData.TowerConnectionResult.SUCCESS;
        }
    }

    /**
     * The heading always shows while registering. An error line appears only after a seal is
     * inserted and the server reports a failure.
     */
    private void drawOtherTowersRegistration(GuiGraphicsExtractor graphics) {
        if (!menu.isSealRegistrationOpen()) return;
        Component heading = Component.translatable("gui.ravens_tower.desk.insert_seal")
                .withStyle(style -> style.withBold(true).withColor(0x465D6C));
        drawCenteredDeskHeading(graphics, heading, 75, false, 0xFF465D6C);
        if (menu.getInsertedSeal().isEmpty()) return;
        // This is a switch expression over the result enum with no default, so a new result value
        // will not compile until it is listed here. SUCCESS and INVALID_TOWER map to null and show
        // no message.
        String key = switch (menu.getSyncedSealConnectionResult()) {
            case SUCCESS -> null;
            case ALREADY_CONNECTED -> "already_connected";
            case SAME_TOWER -> "same_tower";
            case SOURCE_FULL -> "source_full";
            case TARGET_FULL -> "target_full";
            case NO_PERMISSION -> "no_connection_permission";
            case INVALID_TOWER -> null;
        };
        if (key != null) drawWrapped(graphics, Component.translatable("gui.ravens_tower.desk." + key),
                235, 47, 110, 0xFFB32626);
    }

    /**
     * The left column always lists the raven counts by profession. The right column changes with
     * towerInfoPage, and any value other than 0 or 1 shows the expedition page.
     */
    private void drawTowerOverview(GuiGraphicsExtractor graphics) {
        drawTowerOverviewText(graphics, "ravens_heading", 49, 85, 140, true);
        drawTowerOverviewText(graphics, "tamed", 49, 105, 140, false,
                menu.getTowerTamedCount());
        drawTowerOverviewText(graphics, "messenger", 49, 121, 140, false,
                menu.getTowerMessengerCount());
        drawTowerOverviewText(graphics, "cargo", 49, 137, 140, false,
                menu.getTowerCargoCount());
        drawTowerOverviewText(graphics, "hunting", 49, 153, 140, false,
                menu.getTowerHuntingCount());
        drawTowerMailIndicator(graphics);
        if (towerInfoPage == 0) {
            drawTowerOverviewText(graphics, "available_heading", 235, 75, 135, true);
            // The translation receives the away count and the adult count as its two arguments.
            drawTowerOverviewText(graphics, "available_count", 235, 94,
                    135, false, menu.getAwayRavenCount(), menu.getTowerAdultCount());

            drawTowerOverviewText(graphics, "cages_heading", 235, 120, 135, true);
            drawTowerOverviewText(graphics, "assigned_cages", 235, 138,
                    135, false, menu.getAssignedCageCount());
            drawTowerOverviewText(graphics, "free_cages", 235, 150,
                    135, false, menu.getFreeCageCount());
            drawTowerOverviewText(graphics, "missing_cages", 235, 162,
                    135, false, menu.getMissingCageCount());
        } else if (towerInfoPage == 1) {
            drawTowerOverviewText(graphics, "perches_heading", 235, 75, 135, true);
            drawTowerOverviewText(graphics, "assigned_perches", 235, 94,
                    135, false, menu.getAssignedPerchCount());
            drawTowerOverviewText(graphics, "free_perches", 235, 106,
                    135, false, menu.getFreePerchCount());
            drawTowerOverviewText(graphics, "missing_perches", 235, 118,
                    135, false, menu.getMissingPerchCount());
            drawTowerOverviewText(graphics, "reception_heading", 235, 138, 135, true);
            Component receptionText = Component.translatable(
                    "gui.ravens_tower.desk.overview.reception_count",
                    menu.getOccupiedReceptionPerchCount(), menu.getReceptionPerchCount());
            // Reception text is drawn unwrapped and scaled down to fit 135 px. Its scale never
            // goes above 1.
            float receptionScale = Math.min(1.0F, 135.0F / Math.max(1, font.width(receptionText)));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(235.0F, 157.0F);
                graphics.pose().scale(receptionScale, receptionScale);
                graphics.text(font, receptionText, 0, 0, 0xFF30251D, false);
            } finally {
                graphics.pose().popMatrix();
            }
        } else {
            drawTowerOverviewText(graphics, "expedition_heading", 235, 75, 135, true);
            drawTowerOverviewText(graphics, "assigned_expedition", 235, 94,
                    135, false, menu.getAssignedExpeditionPerchCount());
            drawTowerOverviewText(graphics, "free_expedition", 235, 106,
                    135, false, menu.getFreeExpeditionPerchCount());
            drawTowerOverviewText(graphics, "missing_expedition", 235, 118,
                    135, false, menu.getMissingExpeditionPerchCount());
        }
    }

    /**
     * Builds the key from the gui.ravens_tower.desk.overview prefix. A heading gets a 25 px status
     * frame, and its text is scaled to fit the width minus 14 px padding on each side. A body line
     * is wrapped at the full width instead.
     */
    private void drawTowerOverviewText(GuiGraphicsExtractor graphics, String key,
            int x, int y, int width, boolean heading, Object... arguments) {
        Component text = Component.translatable(
                "gui.ravens_tower.desk.overview." + key, arguments);
        if (heading) {
            Component styledText = text.copy().withStyle(style -> style.withBold(true)
                    .withColor(0x465D6C));
            graphics.blit(RenderPipelines.GUI_TEXTURED, STATUS_FRAME,
                    x, y - 8, 0, 0, width, 25, 683, 119, 683, 119);
            int availableWidth = width - 28;
            float scale = Math.min(1.0F, availableWidth / (float) Math.max(1, font.width(styledText)));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(x + 14.0F, y + 4.5F);
                graphics.pose().scale(scale, scale);
                graphics.text(font, styledText, 0, -font.lineHeight / 2, 0xFF465D6C, false);
            } finally {
                graphics.pose().popMatrix();
            }
        } else {
            drawWrapped(graphics, text, x, y, width, 0xFF30251D);
        }
    }

    /**
     * The mail icon is always drawn. When the menu reports no courier mail, a translucent dark
     * fill is drawn over it.
     */
    private void drawTowerMailIndicator(GuiGraphicsExtractor graphics) {
        int x = 235;
        int y = 41;
        graphics.blit(RenderPipelines.GUI_TEXTURED, MAIL_INDICATOR,
                x, y, 0, 0, 24, 25, 77, 79, 77, 79);
        if (!menu.hasCourierMail()) graphics.fill(x, y, x + 24, y + 25, 0x99000000);
    }

    /**
     * A non-blank custom name wins. Otherwise the key depends on the profession, and the raven's
     * number is passed as the translation argument.
     */
    private Component getRavenName(RavenDeskRavenEntry entry) {
        if (!entry.customName().isBlank()) return Component.literal(entry.customName());
        String key = switch (RavenProfession.byId(entry.professionId())) {
            case NONE -> "gui.ravens_tower.desk.raven_name";
            case HUNTING -> "gui.ravens_tower.desk.hunting_raven_name";
            case CARGO -> "gui.ravens_tower.desk.cargo_raven_name";
            case MESSENGER -> "gui.ravens_tower.desk.messenger_raven_name";
        };
        return Component.translatable(key, entry.number());
    }

    /**
     * NONE returns null, which RavenListButton takes to mean no icon and a wider text area. The
     * numbers are each icon's full texture size.
     */
    private ProfessionIcon getProfessionIcon(int professionId) {
        return switch (RavenProfession.byId(professionId)) {
            case NONE -> null;
            case HUNTING -> new ProfessionIcon(PROFESSION_HUNTER_TEXTURE, 102, 96);
            case CARGO -> new ProfessionIcon(PROFESSION_CARGO_TEXTURE, 107, 105);
            case MESSENGER -> new ProfessionIcon(PROFESSION_MESSENGER_TEXTURE, 113, 111);
        };
    }

    /**
     * Pages the description and objectives into lists of at most eleven lines. Description lines
     * fill pages first. Before the first objective on a page that already holds text, one blank
     * line is added. A new page starts when the next objective block would pass eleven lines or
     * when five objectives are already on the page. Example: 3 description lines plus 2-line
     * objectives gives 3 + 1 + 2 = 6, then 8, then 10, and the fourth objective (12 lines) moves
     * to page two.
     */
    private List<List<FormattedCharSequence>> getAchievementTaskPages(
            RavenAchievementDefinition achievement) {
        List<List<FormattedCharSequence>> pages = new ArrayList<>();
        List<FormattedCharSequence> page = new ArrayList<>();
        int objectivesOnPage = 0;
        if (achievement.hasDescription()) {
            List<FormattedCharSequence> description = font.split(
                    RavenAchievements.text(achievement.descriptionKey())
                            .withStyle(style -> style.withColor(0x30251D)), 135);
            for (FormattedCharSequence line : description) {
                // A page is flushed when it is already full before the next description line goes
                // in, so description text alone can span several pages.
                if (page.size() == ACHIEVEMENT_LINES_PER_PAGE) {
                    pages.add(List.copyOf(page));
                    page.clear();
                }
                page.add(line);
            }
        }
        RavenAchievementProgress progress = menu.getAchievementProgress(achievement.id());
        for (RavenAchievementObjective objective : achievement.objectives()) {
            boolean completed = objective.isCompleted(progress);
            Component text = Component.literal("- ")
                    .append(RavenAchievements.text(objective.descriptionKey()))
                    .append(Component.literal(" ("
                            + objective.getProgress(progress) + "/"
                            + objective.target() + ")"))
                    .withStyle(style -> style.withColor(completed ? 0x626262 : 0x30251D)
                            .withStrikethrough(completed));
            List<FormattedCharSequence> block = font.split(text, 135);
            // The separator only counts when the page holds description text and no objective yet,
            // so it keeps description and objectives apart without spacing one objective from the
            // next.
            int separator = !page.isEmpty() && objectivesOnPage == 0 ? 1 : 0;
            if (!page.isEmpty() && (page.size() + separator + block.size()
                    > ACHIEVEMENT_LINES_PER_PAGE
                    || objectivesOnPage >= ACHIEVEMENTS_PER_PAGE)) {
                pages.add(List.copyOf(page));
                page.clear();
                objectivesOnPage = 0;
            }
            if (!page.isEmpty() && objectivesOnPage == 0) page.add(FormattedCharSequence.EMPTY);
            page.addAll(block);
            objectivesOnPage++;
        }
        // Always returns at least one page, possibly empty, so page arithmetic elsewhere never
        // sees zero task pages.
        if (!page.isEmpty() || pages.isEmpty()) pages.add(List.copyOf(page));
        return List.copyOf(pages);
    }

    /**
     * Items and unlocks share one count, rounded up to pages of six with at least one page. For
     * example, 7 rewards give (7 + 5) / 6 = 2 pages, and 0 rewards still give 1.
     */
    private int getAchievementRewardPageCount(RavenAchievementDefinition achievement) {
        int count = achievement.reward().items().size() + achievement.reward().unlockIds().size();
        return Math.max(1, (count + REWARDS_PER_PAGE - 1) / REWARDS_PER_PAGE);
    }

    /**
     * Creates one invisible click target per artifact family, laid over the reward grid. Their
     * extractContents draws nothing because drawAchievementRewards paints the slots. The grid is
     * three columns 34 px apart and rows 28 px apart, so family 4 sits at 256 + 34, 99 + 28.
     */
    private void createClaimAchievementRewardButton() {
        artifactChoiceButtons.clear();
        for (int i = 0; i < RavenRewardChoices.FAMILIES.size(); i++) {
            String family = RavenRewardChoices.FAMILIES.get(i);
            Button choice = new Button(leftPos + 256 + i % 3 * 34, topPos + 99 + i / 3 * 28, 24, 25,
                    Component.literal(family), b -> {
                        selectedArtifactFamily = family;
                        updateAchievementDetailsButtons();
                    }, s -> s.get()) {
                @Override
                protected void extractContents(
                        GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                }
            };
            artifactChoiceButtons.add(addRenderableWidget(choice));
        }
        claimAchievementRewardButton = addRenderableWidget(new DeskButton(
                leftPos + 243, topPos + 167, 119, 19,
                Component.translatable("gui.ravens_tower.desk.claim_reward"),
                button -> submitAchievementReward(), CLAIM_REWARD_BACKGROUND, 447, 70));
        updateAchievementDetailsButtons();
    }

    private void submitAchievementReward() {
        RavenAchievementDefinition achievement = getSelectedAchievement();
        if (achievement == null || minecraft.getConnection() == null
                || menu.getStatus() != RavenDeskStatus.READY
                || !achievement.canClaimReward(
                        menu.getAchievementProgress(achievement.id()))) return;
        String size = RavenRewardChoices.size(achievement);
        // An achievement with an artifact size needs a chosen family. The family is appended to
        // the id after a vertical bar, and the server has to split it back out.
        if (!size.isEmpty() && selectedArtifactFamily.isEmpty()) return;
        minecraft.getConnection().send(new RavenClaimAchievementRewardPayload(
                menu.containerId, achievement.id()
                        + (size.isEmpty() ? "" : "|" + selectedArtifactFamily))
                .toVanillaServerbound());
        // Disabled right after sending so repeated clicks do not resend. The next
        // updateAchievementDetailsButtons call, reached every tick, recomputes it from the synced
        // progress.
        claimAchievementRewardButton.active = false;
    }

    /**
     * Draws a reward page. An achievement with an artifact size shows one slot per family with the
     * selected family outlined and returns early. Otherwise, rewards on this page are drawn as
     * item slots followed by unlock slots, with six per page starting at rewardPage * 6.
     */
    private void drawAchievementRewards(GuiGraphicsExtractor graphics,
            RavenAchievementDefinition achievement, int rewardPage) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, REWARD_BACKGROUND,
                235, 58, 0, 0, 135, 111, 730, 641, 730, 641);
        Component heading = Component.translatable("gui.ravens_tower.desk.achievement_rewards")
                .withStyle(style -> style.withBold(true).withColor(0xE7D9BE));
        graphics.pose().pushMatrix();
        try {
            float scale = Math.min(0.7F, 85.0F / Math.max(1, font.width(heading)));
            graphics.pose().translate(302.5F, 73.0F + font.lineHeight / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.text(font, heading, -font.width(heading) / 2, -font.lineHeight / 2,
                    RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }
        String artifactSize = RavenRewardChoices.size(achievement);
        if (!artifactSize.isEmpty()) {
            // For artifact rewards, the claimed notice sits just under the heading, because the
            // grid below still shows every family.
            if (menu.getAchievementProgress(achievement.id()).rewardClaimed()) {
                graphics.pose().pushMatrix();
                try {
                    graphics.pose().translate(302.5F, 86.0F);
                    graphics.pose().scale(0.6F, 0.6F);
                    Component claimed = Component.translatable("gui.ravens_tower.desk.reward_claimed");
                    graphics.text(font, claimed, -font.width(claimed) / 2, 0, RavenNoteGui.TEXT, false);
                } finally {
                    graphics.pose().popMatrix();
                }
            }
            for (int i = 0; i < RavenRewardChoices.FAMILIES.size(); i++) {
                String family = RavenRewardChoices.FAMILIES.get(i);
                int x = 256 + i % 3 * 34;
                int y = 99 + i / 3 * 28;
                graphics.blit(RenderPipelines.GUI_TEXTURED, REWARD_DISPLAY_BACKGROUND,
                        x, y, 0, 0, 24, 25, 84, 89, 84, 89);
                // The selected family gets a 1 px outline drawn as four thin fills around its 24
                // by 25 slot.
                if (family.equals(selectedArtifactFamily)) {
                    graphics.fill(x, y, x + 24, y + 1, 0xFF69B9E8);
                    graphics.fill(x, y + 24, x + 24, y + 25, 0xFF69B9E8);
                    graphics.fill(x, y, x + 1, y + 25, 0xFF69B9E8);
                    graphics.fill(x + 23, y, x + 24, y + 25, 0xFF69B9E8);
                }
                graphics.item(RavenRewardChoices.artifact(family, artifactSize), x + 4, y + 4);
            }
            return;
        }
        // Items take the first indices and unlocks the rest. With 4 items, index 5 is unlock 1,
        // found by subtracting items.size().
        List<ItemStack> items = achievement.reward().items();
        List<String> unlocks = achievement.reward().unlockIds();
        int count = items.size() + unlocks.size();
        int first = rewardPage * REWARDS_PER_PAGE;
        int end = Math.min(count, first + REWARDS_PER_PAGE);
        for (int index = first; index < end; index++) {
            int position = index - first;
            int column = position % 3;
            int row = position / 3;
            int x = 256 + column * 34;
            int y = 99 + row * 28;
            graphics.blit(RenderPipelines.GUI_TEXTURED, REWARD_DISPLAY_BACKGROUND,
                    x, y, 0, 0, 24, 25, 84, 89, 84, 89);
            if (index < items.size()) {
                ItemStack stack = items.get(index);
                graphics.item(stack, x + 4, y + 4);
                graphics.itemDecorations(font, stack, x + 4, y + 4);
            } else {
                String unlock = unlocks.get(index - items.size());
                // Unlock strings carry a prefix. recipe: is followed by an item id shown as that
                // item's icon, and unknown ids are skipped. artifact: is followed by an artifact
                // size shown with the gold family. xp: is followed by an amount drawn as small
                // text. Any other prefix leaves the slot empty.
                if (unlock.startsWith("recipe:")) {
                    Identifier id = Identifier.tryParse(unlock.substring(7));
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        graphics.item(new ItemStack(BuiltInRegistries.ITEM.getValue(id)), x + 4, y + 4);
                    }
                } else if (unlock.startsWith("artifact:")) {
                    graphics.item(RavenRewardChoices.artifact("gold", unlock.substring(9)), x + 4, y + 4);
                } else if (unlock.startsWith("xp:")) {
                    String label = unlock.substring(3) + " XP";
                    graphics.pose().pushMatrix();
                    try {
                        graphics.pose().translate(x + 12, y + 12);
                        graphics.pose().scale(0.55F, 0.55F);
                        graphics.text(font, label, -font.width(label) / 2, -4,
                                RavenNoteGui.TEXT, false);
                    } finally {
                        graphics.pose().popMatrix();
                    }
                }
            }
        }
        // For plain rewards, the claimed notice is drawn in grey above the panel heading, scaled
        // to 100 px at most.
        if (menu.getAchievementProgress(achievement.id()).rewardClaimed()) {
            Component message = Component.translatable("gui.ravens_tower.desk.reward_claimed")
                    .withStyle(style -> style.withColor(0x626262));
            float scale = Math.min(0.8F, 100.0F / Math.max(1, font.width(message)));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(302.5F, 45.0F + font.lineHeight / 2.0F);
                graphics.pose().scale(scale, scale);
                graphics.text(font, message, -font.width(message) / 2,
                        -font.lineHeight / 2, 0xFF626262, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Only reward pages have tooltips. rewardPage is negative while a task page is shown. For
     * artifact rewards, each grid cell shows its family's artifact. For plain rewards, only item
     * slots get tooltips, because the loop ends at items.size() and unlock slots are never
     * checked.
     */
    private void extractAchievementRewardTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        RavenAchievementDefinition achievement = getSelectedAchievement();
        if (achievement == null) return;
        int taskPages = getAchievementTaskPages(achievement).size();
        int rewardPage = achievementDetailsPage - taskPages;
        if (rewardPage < 0) return;
        String size = RavenRewardChoices.size(achievement);
        if (!size.isEmpty()) {
            for (int i = 0; i < REWARDS_PER_PAGE; i++) {
                int x = leftPos + 256 + i % 3 * 34;
                int y = topPos + 99 + i / 3 * 28;
                if (mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 25) {
                    graphics.setTooltipForNextFrame(font, RavenRewardChoices.artifact(
                            RavenRewardChoices.FAMILIES.get(i), size), mouseX, mouseY);
                    return;
                }
            }
            return;
        }
        List<ItemStack> items = achievement.reward().items();
        int first = rewardPage * REWARDS_PER_PAGE;
        int end = Math.min(items.size(), first + REWARDS_PER_PAGE);
        for (int index = first; index < end; index++) {
            int position = index - first;
            int x = leftPos + 256 + position % 3 * 34;
            int y = topPos + 99 + position / 3 * 28;
            if (mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 25) {
                graphics.setTooltipForNextFrame(font, items.get(index), mouseX, mouseY);
                return;
            }
        }
    }

    private void createAchievementDetailsButtons() {
        previousAchievementDetailsButton = addRenderableWidget(new DeskArrowButton(leftPos + 235, topPos + 205, false,
                Component.translatable("gui.ravens_tower.desk.previous"), button -> {
            // The page is not bounded here. updateAchievementDetailsButtons clamps it immediately
            // after.
            achievementDetailsPage--;
            updateAchievementDetailsButtons();
        }));
        nextAchievementDetailsButton = addRenderableWidget(new DeskArrowButton(leftPos + 352, topPos + 205, true,
                Component.translatable("gui.ravens_tower.desk.next"), button -> {
            achievementDetailsPage++;
            updateAchievementDetailsButtons();
        }));
        updateAchievementDetailsButtons();
    }

    /**
     * Clamps the detail page to task pages plus reward pages minus one. It then shows the arrows
     * and, on any page from taskPageCount on, the family buttons and the claim button. Claim is
     * enabled only when the progress allows a claim and, for artifact rewards, a family has been
     * picked.
     */
    private void updateAchievementDetailsButtons() {
        RavenAchievementDefinition achievement = getSelectedAchievement();
        boolean visible = page == Page.ACHIEVEMENTS
                && menu.getStatus() == RavenDeskStatus.READY && achievement != null
                && !towerKeysOpen && !professionConfirmationOpen
                && !removeTowerConfirmationOpen && !menu.isSealConfirmationOpen();
        int taskPageCount = achievement == null ? 0 : getAchievementTaskPages(achievement).size();
        int lastPage = achievement == null ? 0
                : taskPageCount + getAchievementRewardPageCount(achievement) - 1;
        achievementDetailsPage = Math.max(0, Math.min(achievementDetailsPage, lastPage));
        if (previousAchievementDetailsButton != null) {
            previousAchievementDetailsButton.visible = visible;
            previousAchievementDetailsButton.active = visible && achievementDetailsPage > 0;
        }
        if (nextAchievementDetailsButton != null) {
            nextAchievementDetailsButton.visible = visible;
            nextAchievementDetailsButton.active = visible && achievementDetailsPage < lastPage;
        }
        // When no achievement is selected, the id becomes an empty string, so deselecting also
        // clears a previous family pick.
        String choiceId = achievement == null ? "" : achievement.id();
        if (!choiceId.equals(artifactChoiceAchievement)) {
            artifactChoiceAchievement = choiceId;
            selectedArtifactFamily = "";
        }
        boolean offersArtifact = achievement != null
                && !RavenRewardChoices.size(achievement).isEmpty();
        for (Button choice : artifactChoiceButtons) {
            choice.visible = visible && offersArtifact
                    && achievementDetailsPage >= taskPageCount;
            choice.active = choice.visible && achievement.canClaimReward(
                    menu.getAchievementProgress(achievement.id()));
        }
        if (claimAchievementRewardButton != null) {
            boolean rewardPage = visible && achievementDetailsPage >= taskPageCount;
            claimAchievementRewardButton.visible = rewardPage;
            claimAchievementRewardButton.active = rewardPage
                    && (!offersArtifact || !selectedArtifactFamily.isEmpty())
                    && achievement.canClaimReward(
                            menu.getAchievementProgress(achievement.id()));
        }
    }

    /**
     * Uses the same page numbering as updateAchievementDetailsButtons. Task pages come first and
     * anything from pages.size() on is a reward page. The page is clamped again here, because the
     * stored value can be stale for one frame.
     */
    private void drawAchievementDetails(GuiGraphicsExtractor graphics) {
        RavenAchievementDefinition achievement = getSelectedAchievement();
        if (achievement == null) return;
        List<List<FormattedCharSequence>> pages = getAchievementTaskPages(achievement);
        int lastPage = pages.size() + getAchievementRewardPageCount(achievement) - 1;
        int currentPage = Math.max(0, Math.min(achievementDetailsPage, lastPage));
        if (currentPage >= pages.size()) {
            drawAchievementRewards(graphics, achievement, currentPage - pages.size());
            return;
        }
        drawCenteredDeskHeading(graphics,
                RavenAchievements.text(achievement.titleKey())
                        .withStyle(style -> style.withBold(true).withColor(0x465D6C)),
                45, false, 0xFF465D6C);
        List<FormattedCharSequence> lines = pages.get(currentPage);
        int y = 70;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, 235, y, 0xFF30251D, false);
            y += 10;
        }
    }

    /**
     * One button is built for every registered achievement at init. Paging only toggles
     * visibility, so the row is index % 5 and all pages share the same five positions.
     */
    private void createAchievementButtons() {
        achievementButtons.clear();
        List<RavenAchievementDefinition> definitions = RavenAchievements.getAll();
        for (int index = 0; index < definitions.size(); index++) {
            RavenAchievementDefinition achievement = definitions.get(index);
            int row = index % ACHIEVEMENTS_PER_PAGE;
            AchievementListButton button = new AchievementListButton(
                    leftPos + 52, topPos + 85 + row * 20, achievement, clickedButton -> {
                selectedAchievementId = achievement.id();
                achievementDetailsPage = 0;
                updateAchievementButtons();
            });
            achievementButtons.add(addRenderableWidget(button));
        }
        previousAchievementsButton = addRenderableWidget(new DeskArrowButton(leftPos + 45, topPos + 205, false,
                Component.translatable("gui.ravens_tower.desk.previous"), button -> {
            achievementListPage--;
            updateAchievementButtons();
        }));
        nextAchievementsButton = addRenderableWidget(new DeskArrowButton(leftPos + 171, topPos + 205, true,
                Component.translatable("gui.ravens_tower.desk.next"), button -> {
            achievementListPage++;
            updateAchievementButtons();
        }));
        updateAchievementButtons();
    }

    private RavenAchievementDefinition getSelectedAchievement() {
        return RavenAchievements.get(selectedAchievementId);
    }

    /**
     * Also refreshes each button's completed and selected styling every call, and then the details
     * controls, because the selection or progress may have changed.
     */
    private void updateAchievementButtons() {
        List<RavenAchievementDefinition> definitions = RavenAchievements.getAll();
        int lastPage = Math.max(0,
                (definitions.size() - 1) / ACHIEVEMENTS_PER_PAGE);
        achievementListPage = Math.max(0, Math.min(achievementListPage, lastPage));
        boolean visible = page == Page.ACHIEVEMENTS
                && menu.getStatus() == RavenDeskStatus.READY
                && !towerKeysOpen && !professionConfirmationOpen
                && !removeTowerConfirmationOpen && !menu.isSealConfirmationOpen();
        for (int index = 0; index < achievementButtons.size(); index++) {
            AchievementListButton button = achievementButtons.get(index);
            RavenAchievementDefinition achievement = definitions.get(index);
            boolean onCurrentPage = index / ACHIEVEMENTS_PER_PAGE == achievementListPage;
            button.visible = visible && onCurrentPage;
            button.active = button.visible;
            RavenAchievementProgress progress = menu.getAchievementProgress(achievement.id());
            button.updateState(achievement.isCompleted(progress),
                    achievement.id().equals(selectedAchievementId));
        }
        updateAchievementDetailsButtons();
        boolean showArrows = visible && !definitions.isEmpty();
        if (previousAchievementsButton != null) {
            previousAchievementsButton.visible = showArrows;
            previousAchievementsButton.active = showArrows && achievementListPage > 0;
        }
        if (nextAchievementsButton != null) {
            nextAchievementsButton.visible = showArrows;
            nextAchievementsButton.active = showArrows && achievementListPage < lastPage;
        }
    }

    /**
     * Keeps the raven list in step with the menu. The page is clamped, a selection whose raven
     * disappeared is cleared, and buttons plus arrows are rebuilt only when the entries or the
     * page differ from what was last built.
     */
    private void refreshRavenButtons() {
        List<RavenDeskRavenEntry> entries = menu.getRavenEntries();
        int lastPage = Math.max(0, (entries.size() - 1) / RAVENS_PER_PAGE);
        // Clamping here handles a list that shrank. With 6 ravens the last page is (6 - 1) / 5 =
        // 1, so page 2 would fall back to 1.
        ravenListPage = Math.max(0, Math.min(ravenListPage, lastPage));
        if (selectedRavenId != null && entries.stream()
                .noneMatch(entry -> entry.ravenId().equals(selectedRavenId))) {
            selectedRavenId = null;
        }
        if (!entries.equals(displayedRavens) || ravenListPage != displayedRavenPage) {
            // The arrows are removed and recreated along with the rows, so they always sit above
            // the newest row buttons in the widget list.
            for (RavenListButton button : ravenButtons) removeWidget(button);
            ravenButtons.clear();
            if (previousRavensButton != null) {
                removeWidget(previousRavensButton);
                previousRavensButton = null;
            }
            if (nextRavensButton != null) {
                removeWidget(nextRavensButton);
                nextRavensButton = null;
            }
            int first = ravenListPage * RAVENS_PER_PAGE;
            int end = Math.min(entries.size(), first + RAVENS_PER_PAGE);
            for (int index = first; index < end; index++) {
                RavenDeskRavenEntry entry = entries.get(index);
                int row = index - first;
                RavenListButton button = new RavenListButton(
                        leftPos + 52, topPos + 85 + row * 20, 104, 18,
                        getRavenName(entry), entry.dead(), getProfessionIcon(entry.professionId()),
                        clickedButton -> {
                    selectedRavenId = entry.ravenId();
                    deadRavenDetailsPage = 0;
                    liveRavenDetailsPage = 0;
                    for (int i = 0; i < ravenButtons.size(); i++) {
                        RavenDeskRavenEntry visibleEntry = displayedRavens.get(
                                displayedRavenPage * RAVENS_PER_PAGE + i);
                        ravenButtons.get(i).setSelected(
                                visibleEntry.ravenId().equals(selectedRavenId));
                    }
                });
                button.setSelected(entry.ravenId().equals(selectedRavenId));
                ravenButtons.add(addRenderableWidget(button));
            }
            previousRavensButton = addRenderableWidget(new DeskArrowButton(
                    leftPos + 45, topPos + 205, false,
                    Component.translatable("gui.ravens_tower.desk.previous"),
                    button -> {
                        ravenListPage--;
                        refreshRavenButtons();
                    }));
            nextRavensButton = addRenderableWidget(new DeskArrowButton(
                    leftPos + 171, topPos + 205, true,
                    Component.translatable("gui.ravens_tower.desk.next"),
                    button -> {
                        ravenListPage++;
                        refreshRavenButtons();
                    }));
            // A copy is stored so a later change to the menu's list cannot make the comparison
            // above pass by accident.
            displayedRavens = List.copyOf(entries);
            displayedRavenPage = ravenListPage;
        }
        boolean visible = page == Page.MANAGEMENT && menu.getStatus() == RavenDeskStatus.READY;
        for (RavenListButton button : ravenButtons) button.visible = visible;
        if (previousRavensButton != null) {
            previousRavensButton.visible = visible;
            previousRavensButton.active = visible && ravenListPage > 0;
        }
        if (nextRavensButton != null) {
            nextRavensButton.visible = visible;
            nextRavensButton.active = visible && ravenListPage < lastPage;
        }
    }

    /**
     * Looks the selection up in the live menu list each call, so callers always get the latest
     * synced entry, or null once it is gone.
     */
    private RavenDeskRavenEntry getSelectedRaven() {
        if (selectedRavenId == null) return null;
        for (RavenDeskRavenEntry entry : menu.getRavenEntries()) {
            if (entry.ravenId().equals(selectedRavenId)) return entry;
        }
        return null;
    }

    private Component getProfessionName(RavenDeskRavenEntry entry) {
        String key = switch (RavenProfession.byId(entry.professionId())) {
            case NONE -> "none";
            case HUNTING -> "hunting";
            case CARGO -> "cargo";
            case MESSENGER -> "messenger";
        };
        return Component.translatable("gui.ravens_tower.desk.profession." + key);
    }

    private Component getVariantName(RavenDeskRavenEntry entry) {
        String key = switch (RavenVariant.byId(entry.variantId())) {
            case COMMON -> "common";
            case GREY -> "grey";
            case EIS -> "eis";
            case MIDNIGHT -> "midnight";
            case LEGION -> "legion";
        };
        return Component.translatable("gui.ravens_tower.desk.variant." + key);
    }

    /**
     * Reuses one TamedRavenEntity for the portrait. A new one is created when none exists, when a
     * different raven is shown, or when the client level changed. Each call updates its
     * profession, variant and body armour from the entry.
     */
    private AbstractRavenEntity getPreviewRaven(RavenDeskRavenEntry entry) {
        // Without a client level, no entity can be built, so the cache is dropped and the caller
        // draws nothing.
        if (minecraft.level == null) {
            previewRaven = null;
            previewRavenId = null;
            return null;
        }
        if (previewRaven == null || !entry.ravenId().equals(previewRavenId)
                || previewRaven.level() != minecraft.level) {
            previewRaven = new TamedRavenEntity(ModEntities.TAMED_RAVEN.get(), minecraft.level);
            previewRaven.setId(-1);
            previewRavenId = entry.ravenId();
            previewRaven.setNoAi(true);
            previewRaven.setNoGravity(true);
            previewRaven.setOnGround(true);
            previewRaven.setCustomNameVisible(false);
        }
        ((TamedRavenEntity) previewRaven).setManagementPreviewProfession(
                RavenProfession.byId(entry.professionId()));
        // The entry's armour id is first matched against messenger tiers. For cargo and hunting
        // ravens, that result is replaced by the field armour of the matching tier and kind, and
        // an id with no match leaves the slot empty.
        ItemStack previewArmor = ItemStack.EMPTY;
        for (MessengerArmorTier tier : MessengerArmorTier.values()) {
            if (tier.id.equals(entry.armor())) {
                previewArmor = new ItemStack(MessengerArmorContent.ARMOR.get(tier).get());
            }
        }
        RavenProfession previewProfession = RavenProfession.byId(entry.professionId());
        if (previewProfession == RavenProfession.CARGO
                || previewProfession == RavenProfession.HUNTING) {
            previewArmor = ItemStack.EMPTY;
            for (FieldArmorTier tier : FieldArmorTier.values()) {
                if (tier.id.equals(entry.armor())) {
                    previewArmor = new ItemStack((previewProfession == RavenProfession.CARGO
                            ? FieldArmorContent.CARGO : FieldArmorContent.HUNTER)
                            .get(tier).get());
                }
            }
        }
        previewRaven.setItemSlot(EquipmentSlot.BODY, previewArmor);
        previewRaven.setVariant(RavenVariant.byId(entry.variantId()));
        return previewRaven;
    }

    /**
     * Hunting ravens get the box shifted 3 px lower and 44 instead of 46 as the size argument. The
     * other two values are the same for all professions.
     */
    private void drawRavenPreview(GuiGraphicsExtractor graphics, RavenDeskRavenEntry entry) {
        AbstractRavenEntity preview = getPreviewRaven(entry);
        if (preview == null) return;
        RavenInventoryPreview.render(graphics,
                leftPos + 239, topPos + 71 + (entry.professionId()
                == RavenProfession.HUNTING.getId() ? 3 : 0), leftPos + 298,
                topPos + 126 + (entry.professionId()
                == RavenProfession.HUNTING.getId() ? 3 : 0),
                entry.professionId() == RavenProfession.HUNTING.getId() ? 44 : 46,
                0, 1.5F, 0, preview);
    }

    /**
     * Draws the management detail panel in a fixed order. A dead raven shows only its name and the
     * text for its sub-page. A living raven on its last sub-page shows career stats. Otherwise the
     * home labels of whichever home buttons are visible come first, then the portrait and fields
     * or the choose-profession prompt.
     */
    private void drawSelectedRaven(GuiGraphicsExtractor graphics) {
        RavenDeskRavenEntry selectedEntry = getSelectedRaven();
        if (selectedEntry != null && selectedEntry.dead()) {
            drawWrapped(graphics, getRavenName(selectedEntry)
                            .copy().withStyle(style -> style.withBold(true)),
                    235, 49, 135, 0xFF777777);
            String body = switch (deadRavenDetailsPage) {
                case 1 -> "gui.ravens_tower.desk.raven_dead_released";
                case 2 -> "gui.ravens_tower.desk.raven_dead_remove_info";
                default -> "gui.ravens_tower.desk.raven_dead";
            };
            drawWrapped(graphics, Component.translatable(body),
                    235, 92, 135, 0xFF777777);
            return;
        }
        // The stats page is page 2 for cargo ravens, which have the extra expedition page, and
        // page 1 for every other profession.
        if (selectedEntry != null && liveRavenDetailsPage == (selectedEntry.professionId() == RavenProfession.CARGO.getId() ? 2 : 1)) {
            drawCareerStats(graphics, selectedEntry);
            return;
        }
        if (expeditionHomeButton != null && expeditionHomeButton.visible) {
            RavenDeskRavenEntry selected = getSelectedRaven();
            RavenDeskPerchEntry assigned = menu.getPerchEntries().stream()
                    .filter(e -> e.expedition() && selected != null
                            && e.assignedRavenId().equals(selected.ravenId().toString()))
                    .findFirst().orElse(null);
            // Hunting ravens show the expedition line at y 170, in the slot a perch line would
            // use, because they have no normal perch. Other ravens use y 149. The button's y in
            // updatePerchHomeButton is offset to match.
            int row = selected != null && selected.professionId() == RavenProfession.HUNTING.getId() ? 170 : 149;
            drawFittedDetail(graphics, Component.translatable("gui.ravens_tower.expedition.heading")
                    .withStyle(s -> s.withBold(true).withColor(0x465D6C)), 234, row, 50, 11);
            drawFittedDetail(graphics, assigned == null ? Component.literal("—") : assigned.displayName(), 286, row, 56, 11);
        }
        if (perchHomeButton != null && perchHomeButton.visible) {
            Component heading = Component.translatable("gui.ravens_tower.desk.perch_heading")
                    .withStyle(style -> style.withBold(true));
            float headingScale = Math.min(0.75F, 50.0F / Math.max(1, font.width(heading)));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(234.0F, 171.0F);
                graphics.pose().scale(headingScale, headingScale);
                graphics.text(font, heading, 0, 0, 0xFF465D6C, false);
            } finally {
                graphics.pose().popMatrix();
            }
            Component perchName = assignedPerch == null ? Component.literal("—")
                    : assignedPerch.displayName();
            drawFittedDetail(graphics, perchName.copy()
                    .withStyle(style -> style.withColor(0x30251D)), 286, 170, 56, 10);
        }
        if (cageHomeButton != null && cageHomeButton.visible) {
            graphics.pose().pushMatrix();
            try { graphics.pose().translate(234.0F, 149.0F); graphics.pose().scale(0.75F, 0.75F);
                graphics.text(font, Component.translatable("gui.ravens_tower.desk.cage_heading")
                        .withStyle(style -> style.withBold(true)), 0, 0, 0xFF465D6C, false);
            } finally { graphics.pose().popMatrix(); }
            Component cageName = assignedCage == null
                    ? Component.literal("—") : assignedCage.displayName();
            drawFittedDetail(graphics, cageName.copy()
                    .withStyle(style -> style.withColor(0x30251D)), 286, 148, 56, 10);
        }
        // The entry is read again because the branches above may return early. With no selection,
        // the hint appears only when there are ravens to pick.
        RavenDeskRavenEntry entry = getSelectedRaven();
        if (entry == null) {
            if (!menu.getRavenEntries().isEmpty()) {
                drawWrapped(graphics, Component.translatable(
                        "gui.ravens_tower.desk.select_raven"), 235, 138, 135, 0xFF30251D);
            }
            return;
        }
        // A raven without a profession shows only the centred prompt. The profession buttons drawn
        // as widgets do the rest.
        if (entry.professionId() == RavenProfession.NONE.getId()) {
            Component heading = Component.translatable("gui.ravens_tower.desk.choose_profession")
                    .withStyle(style -> style.withBold(true).withColor(0x465D6C));
            int y = 45;
            for (FormattedCharSequence line : font.split(heading, 115)) {
                graphics.text(font, line, 302 - font.width(line) / 2, y, 0xFF465D6C, false);
                y += 11;
            }
            return;
        }
        drawFittedDetail(graphics, getRavenName(entry).copy().withStyle(style -> style.withBold(true)
                .withColor(0x465D6C)), 264, 49, 78, 18);
        // The light fill goes behind the picture frame, so the portrait area has a solid backing.
        graphics.fill(238, 70, 299, 127, 0xFFE8D5AD);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                RAVEN_PICTURE_FRAME,
                229,
                63,
                0,
                0,
                79,
                73,
                419,
                388,
                419,
                388);
        drawRavenPreview(graphics, entry);
        drawRavenDetailField(graphics,
                Component.translatable("gui.ravens_tower.desk.profession_heading"),
                getProfessionName(entry), 314, 66, 57);
        drawRavenDetailField(graphics,
                Component.translatable("gui.ravens_tower.desk.variant_heading"),
                getVariantName(entry), 314, 92, 57);
        // The level is derived from the xp stat through RavenLevels and is not stored as its own
        // stat.
        drawRavenDetailField(graphics,
                Component.translatable("gui.ravens_tower.desk.level_heading"),
                Component.literal(Integer.toString(RavenLevels.level(
                        (int) RavenStats.value(entry.stats(), "xp")))), 314, 118, 57);
    }

    /**
     * Shows eleven rows of label and value, 12 px apart from y 56. Labels come from
     * gui.ravens_tower.stats keys, with the literal names as fallbacks when a key is missing.
     * names, keys and values must stay the same length and order.
     */
    private void drawCareerStats(GuiGraphicsExtractor graphics, RavenDeskRavenEntry entry) {
        String stats = entry.stats();
        int xp = (int) RavenStats.value(stats, "xp");
        String[] names = {"Stufe", "XP", "Leben", "Reisegeschwindigkeit", "Angriffsschaden", "Angriffsabstand", "Rüstung", "Slots", "Heilung im Käfig", "Erholung", "Befehlsreichweite"};
        String[] keys = {"level","xp","health","speed","damage","attack_interval","armor","slots","regeneration","recovery","range"};
        java.util.function.Function<String, Double> value = key -> RavenStats.value(stats, key);
        // Recovery is stored in ticks and shown in seconds, rounded up. For example, 1250 ticks is
        // 62.5 s, which becomes 63 and formats as 01:03. Zero or less shows the ready text.
        int seconds = (int) Math.ceil(value.apply("recovery") / 20.0);
        String hearts = Component.translatableWithFallback("gui.ravens_tower.stats.hearts", "Herzen").getString();
        String ps = Component.translatableWithFallback("gui.ravens_tower.stats.blocks_per_second", "Blöcke/s").getString();
        // Health and damage are halved so they read in hearts, so 14 of 20 health shows 7.0 /
        // 10.0. Decimals always use Locale.ROOT. The attack row formats the attack_min and
        // attack_max stats, and a range of 0 or less shows a dash.
        String[] values = {Integer.toString(RavenLevels.level(xp)), xp + " / " + RavenLevels.next(xp), String.format(java.util.Locale.ROOT, "%.1f / %.1f " + hearts, value.apply("health")/2, value.apply("max_health")/2), String.format(java.util.Locale.ROOT, "%.2f " + ps, value.apply("speed")), String.format(java.util.Locale.ROOT, "%.2f " + hearts, value.apply("damage")/2), String.format(java.util.Locale.ROOT, "%.1f–%.1f s", value.apply("attack_min"), value.apply("attack_max")), String.format(java.util.Locale.ROOT, "%.1f", value.apply("armor")), Integer.toString(value.apply("slots").intValue()), String.format(java.util.Locale.ROOT, "0.5 " + hearts + " / %.1f s", value.apply("regeneration")), seconds <= 0 ? Component.translatableWithFallback("gui.ravens_tower.stats.ready", "Bereit").getString() : String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60), value.apply("range") <= 0 ? "—" : Integer.toString(value.apply("range").intValue())};
        for (int i = 0; i < names.length; i++) {
            drawFittedDetail(graphics, Component.translatableWithFallback("gui.ravens_tower.stats." + keys[i], names[i]).withStyle(s -> s.withBold(true).withColor(0x465D6C)), 235, 56 + i * 12, 70, 10);
            drawFittedDetail(graphics, Component.literal(values[i]), 307, 56 + i * 12, 64, 10);
        }
    }

    /**
     * Draws a bold heading with its value wrapped below, all at 0.7 scale. The wrap width is
     * divided by the scale so the wrapped text still fits the on-screen width: 57 / 0.7 gives 81
     * units.
     */
    private void drawRavenDetailField(GuiGraphicsExtractor graphics, Component heading,
            Component value, int x, int y, int width) {
        float scale = 0.7F;
        Component styledHeading = heading.copy()
                .withStyle(style -> style.withBold(true).withColor(0x465D6C));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x, y);
            graphics.pose().scale(scale, scale);
            graphics.text(font, styledHeading, 0, 0, 0xFF465D6C, false);
            int textWidth = Math.max(1, (int) Math.floor(width / scale));
            int lineY = 11;
            for (FormattedCharSequence line : font.split(value, textWidth)) {
                graphics.text(font, line, 0, lineY, 0xFF30251D, false);
                lineY += 10;
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Centres one unwrapped line in a box and scales it down so it fits with 2 px margins on each
     * side, never scaling it up. For a 104 px text in a 56 by 10 box with line height 9, the
     * scales are 52 / 104 = 0.5 and 6 / 9 = 0.67, so 0.5 is used.
     */
    private void drawFittedDetail(GuiGraphicsExtractor graphics, Component text,
            int x, int y, int width, int height) {
        int textWidth = font.width(text);
        float scale = Math.min(1.0F, Math.min(
                (width - 4) / (float) Math.max(1, textWidth),
                (height - 4) / (float) font.lineHeight));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(x + width / 2.0F, y + height / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.text(font, text, -textWidth / 2, -font.lineHeight / 2,
                    0xFF30251D, false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
                             int width, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, x, y, color, false);
            // Lines are spaced two pixels more than the font's line height.
            y += font.lineHeight + 2;
        }
    }

    /**
     * Raven list row. The name is scaled to fit between the frame edges. There is an optional
     * profession icon on the right and a greyed look for dead ravens. Selection is set by the
     * screen, not toggled on click.
     */
    private static final class RavenListButton extends Button {

        private boolean selected;
        private final ProfessionIcon professionIcon;
        private final boolean dead;

        private RavenListButton(int x, int y, int width, int height, Component name,
                                boolean dead, ProfessionIcon professionIcon, OnPress onPress) {
            super(x, y, width, height, name, onPress, DEFAULT_NARRATION);
            this.active = true;
            this.dead = dead;
            this.professionIcon = professionIcon;
            setTooltip(Tooltip.create(dead ? name.copy().append(" — ").append(
                    Component.translatable("gui.ravens_tower.desk.raven_dead")) : name));
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = active && isHoveredOrFocused();
            // Dead or inactive rows always use the grey background. Living rows show selection
            // first, then hover, then the normal tone.
            int backgroundColor = !dead && active
                    ? selected ? 0xFF465D6C : highlighted ? 0xFF384B59 : 0xFF28333C
                    : 0xFF62676C;
            graphics.fill(getX() + 5, getY() + 3, getX() + getWidth() - 5,
                    getY() + getHeight() - 3, backgroundColor);
            graphics.blit(RenderPipelines.GUI_TEXTURED, RAVEN_NAME_FRAME,
                    getX(), getY(), 0, 0, getWidth(), getHeight(), 550, 95, 550, 95);
            // Dead rows get the frame drawn a second time with a grey tint over the first.
            if (dead || !active) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, RAVEN_NAME_FRAME,
                        getX(), getY(), 0, 0, getWidth(), getHeight(), 550, 95, 550, 95,
                        0xFF888888);
            }
            if (professionIcon != null) {
                // The icon is scaled to fit 14 by 14 while keeping its aspect ratio. The hunter
                // icon, at 102 by 96, scales by 14 / 102, giving 14 by 13 px, placed 8 px from the
                // right edge.
                double iconScale = Math.min(14.0 / professionIcon.width,
                        14.0 / professionIcon.height);
                int iconWidth = Math.max(1, (int) Math.round(professionIcon.width * iconScale));
                int iconHeight = Math.max(1, (int) Math.round(professionIcon.height * iconScale));
                int iconX = getX() + getWidth() - iconWidth - 8;
                int iconY = getY() + (getHeight() - iconHeight) / 2;
                graphics.blit(RenderPipelines.GUI_TEXTURED, professionIcon.texture,
                        iconX, iconY, 0, 0, iconWidth, iconHeight, professionIcon.width,
                        professionIcon.height, professionIcon.width, professionIcon.height);
            }

            Font font = Minecraft.getInstance().font;
            int textLeft = getX() + 10;
            // With an icon, the text stops 29 px from the right edge, which clears the 14 px icon
            // and its 8 px margin.
            int textRight = getX() + getWidth()
                    - (professionIcon == null ? 10 : 29);
            int textTop = getY() + 3;
            int textBottom = getY() + getHeight() - 3;
            int textWidth = font.width(getMessage());
            float textScale = Math.min(1.0F, Math.min(
                    (textRight - textLeft - 2) / (float) Math.max(1, textWidth),
                    (textBottom - textTop - 2) / (float) font.lineHeight));
            int textColor = !active || dead ? 0xFFB0B0B0 : 0xFFF0E5D0;
            // Scissoring to the text box clips any glyphs that still overflow after scaling.
            graphics.enableScissor(textLeft, textTop, textRight, textBottom);
            try {
                graphics.pose().pushMatrix();
                try {
                    graphics.pose().translate(
                            (textLeft + textRight) / 2.0F, (textTop + textBottom) / 2.0F);
                    graphics.pose().scale(textScale, textScale);
                    graphics.text(font, getMessage(), -textWidth / 2, -font.lineHeight / 2,
                            textColor, false);
                } finally {
                    graphics.pose().popMatrix();
                }
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * An 18 by 19 page arrow. The shaft and a four-step head are drawn as single-pixel fills, so
     * it needs no arrow texture.
     */
    private static final class DeskArrowButton extends Button {

        private final boolean pointsRight;

        private DeskArrowButton(int x, int y, boolean pointsRight,
                                Component message, OnPress onPress) {
            super(x, y, 18, 19, message, onPress, DEFAULT_NARRATION);
            this.pointsRight = pointsRight;
            setTooltip(Tooltip.create(message));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_ARROW_BACKGROUND,
                    getX(), getY(), 0, 0, getWidth(), getHeight(), 57, 59, 57, 59);
            boolean highlighted = active && isHoveredOrFocused();
            int arrowColor = !active ? 0xFF777777
                    : highlighted ? 0xFFFFFFFF : 0xFFE7D9BE;
            int centerY = getY() + 9;
            graphics.fill(getX() + 5, centerY, getX() + 13, centerY + 1, arrowColor);
            for (int step = 0; step < 4; step++) {
                // At step 0 the head pixel is at the tip (x + 12 when pointing right). Each step
                // moves one pixel back and one pixel further up and down, forming a 7-pixel-tall
                // head.
                int x = getX() + (pointsRight ? 12 - step : 5 + step);
                graphics.fill(x, centerY - step, x + 1, centerY - step + 1, arrowColor);
                graphics.fill(x, centerY + step, x + 1, centerY + step + 1, arrowColor);
            }
            // Disabled or hovered arrows get a tinted copy of the frame drawn over them. The arrow
            // is then redrawn so the tint does not cover it.
            if (!active || highlighted) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, PAGE_ARROW_BACKGROUND,
                        getX(), getY(), 0, 0, getWidth(), getHeight(), 57, 59, 57, 59,
                        !active ? 0xFF888888 : 0xFFB9CCD8);
                graphics.fill(getX() + 5, centerY, getX() + 13, centerY + 1, arrowColor);
                for (int step = 0; step < 4; step++) {
                    int x = getX() + (pointsRight ? 12 - step : 5 + step);
                    graphics.fill(x, centerY - step, x + 1, centerY - step + 1, arrowColor);
                    graphics.fill(x, centerY + step, x + 1, centerY + step + 1, arrowColor);
                }
            }
        }
    }

    /**
     * Texture plus its full pixel size. The size is needed both to scale the icon and as the
     * texture size passed to blit.
     */
    private static final class ProfessionIcon {

        private final Identifier texture;
        private final int width;
        private final int height;

        private ProfessionIcon(Identifier texture, int width, int height) {
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A 135 by 34 profession card. The image sits on one side and the label on the other, and
     * imageOnRight swaps them. The selected flag is written directly by updateProfessionButtons.
     */
    private static final class ProfessionButton extends Button {

        private final boolean imageOnRight;
        private final Identifier image;
        private final int imageWidth;
        private final int imageHeight;
        private boolean selected;

        private ProfessionButton(int x, int y, boolean imageOnRight, Identifier image,
                                 int imageWidth, int imageHeight, Component message,
                                 OnPress onPress) {
            super(x, y, 135, 34, message, onPress, DEFAULT_NARRATION);
            this.imageOnRight = imageOnRight;
            this.image = image;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            setTooltip(Tooltip.create(message));
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, PROFESSION_BACKGROUND,
                    getX(), getY(), 0, 0, getWidth(), getHeight(), 706, 196, 706, 196);
            if (selected || active && isHoveredOrFocused()) {
                graphics.fill(getX() + 16, getY() + 8,
                        getX() + getWidth() - 16, getY() + getHeight() - 8,
                        selected ? 0x55465D6C : 0x22384450);
            }
            // The image is scaled to fit 30 px on its longer side. The 706 by 724 hunter image
            // becomes 29 by 30.
            double imageScale = Math.min(30.0 / imageWidth, 30.0 / imageHeight);
            int drawWidth = Math.max(1, (int) Math.round(imageWidth * imageScale));
            int drawHeight = Math.max(1, (int) Math.round(imageHeight * imageScale));
            int imageCenterX = getX() + (imageOnRight ? 99 : 36);
            int imageCenterY = getY() + getHeight() / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, image,
                    imageCenterX - drawWidth / 2, imageCenterY - drawHeight / 2,
                    0, 0, drawWidth, drawHeight, imageWidth, imageHeight,
                    imageWidth, imageHeight);

            int textLeft = getX() + (imageOnRight ? 20 : 55);
            int textRight = getX() + (imageOnRight ? 80 : 115);
            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(getMessage());
            // The label may grow up to 1.15 times its size, unlike the other buttons, which never
            // scale text above 1. It shrinks to fit the 60 px text column minus 2.
            float scale = Math.min(1.15F, (textRight - textLeft - 2)
                    / (float) Math.max(1, textWidth));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate((textLeft + textRight) / 2.0F,
                        getY() + getHeight() / 2.0F);
                graphics.pose().scale(scale, scale);
                graphics.text(font, getMessage(), -textWidth / 2, -font.lineHeight / 2,
                        0xFFF0E5D0, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Achievement row. Its label is styled grey and struck through once completed, and scaled to
     * fit 112 px.
     */
    private static final class AchievementListButton extends Button {

        private final RavenAchievementDefinition achievement;

        private boolean selected;

        private AchievementListButton(int x, int y, RavenAchievementDefinition achievement,
                                      OnPress onPress) {
            super(x, y, 140, 20, RavenAchievements.text(achievement.titleKey()),
                    onPress, DEFAULT_NARRATION);
            this.achievement = achievement;
            setTooltip(Tooltip.create(getMessage()));
        }

        /**
         * Called on every update, so the label, and the tooltip with it, follow completion as
         * progress syncs.
         */
        private void updateState(boolean completed, boolean selected) {
            this.selected = selected;
            Component label = RavenAchievements.text(achievement.titleKey()).withStyle(
                    style -> style.withColor(completed ? 0x626262 : 0x465D6C).withStrikethrough(completed));
            setMessage(label);
            setTooltip(Tooltip.create(label));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics,
                                       int mouseX, int mouseY, float partialTick) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, STATUS_FRAME,
                    getX(), getY(), 0, 0, getWidth(), getHeight(), 683, 119, 683, 119);
            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(getMessage());
            float scale = Math.min(1.0F, 112.0F / Math.max(1, textWidth));
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(getX() + getWidth() / 2.0F,
                        getY() + getHeight() / 2.0F);
                graphics.pose().scale(scale, scale);
                graphics.pose().translate(-textWidth / 2.0F, -font.lineHeight / 2.0F);
                graphics.text(font, getMessage(), 0, 0,
                        0xFF465D6C, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Connected-tower row whose background tone encodes the connection's kind. The flags are fixed
     * when the button is built, so the list rebuild in refreshTowerButtons is what updates them.
     */
    private static final class TowerListButton extends Button {

        private final boolean ownTower;
        private final boolean connectionActive;
        private final boolean nether;
        private final boolean mobile;
        private boolean selected;

        private TowerListButton(int x, int y, Component name, boolean ownTower,
                                boolean connectionActive, boolean nether, boolean mobile,
                                OnPress onPress) {
            super(x, y, 140, 17, name, onPress, DEFAULT_NARRATION);
            this.ownTower = ownTower;
            this.connectionActive = connectionActive;
            this.nether = nether;
            this.mobile = mobile;
            setTooltip(Tooltip.create(name));
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = active && isHoveredOrFocused();
            // The tone is chosen in order of precedence. An inactive connection overrides
            // everything, then mobile, then an own nether tower, then any nether tower, then an
            // own tower, then any other. Within each kind there are selected, hovered and normal
            // shades.
            int backgroundColor = !connectionActive
                    ? selected ? 0xFF686868 : highlighted ? 0xFF595959 : 0xFF454545
                    : mobile ? selected ? 0xFF89613D : highlighted ? 0xFF735033
                    : 0xFF583C29
                    : nether && ownTower ? selected ? 0xFFAA625B
                    : highlighted ? 0xFF96544E : 0xFF814640
                    : nether ? selected ? 0xFF783C42
                    : highlighted ? 0xFF652F36 : 0xFF4D232B
                    : ownTower ? selected ? 0xFF465D6C
                    : highlighted ? 0xFF384B59 : 0xFF28333C
                    : selected ? 0xFF60476E
                    : highlighted ? 0xFF503A60 : 0xFF382A46;
            graphics.fill(getX() + 5, getY() + 4,
                    getX() + getWidth() - 5, getY() + getHeight() - 4, backgroundColor);
            graphics.blit(RenderPipelines.GUI_TEXTURED, OTHER_TOWER_FRAME,
                    getX(), getY(), 0, 0, getWidth(), getHeight(), 696, 135, 696, 135);
            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(getMessage());
            float scale = Math.min(1.0F, (getWidth() - 24.0F)
                    / Math.max(1, textWidth));
            int textColor = connectionActive ? 0xFFF0E5D0 : 0xFFB5B5B5;
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(getX() + getWidth() / 2.0F, getY() + getHeight() / 2.0F);
                graphics.pose().scale(scale, scale);
                graphics.text(font, getMessage(), -textWidth / 2, -font.lineHeight / 2,
                        textColor, false);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Textured button used across the desk. The text area is an inset of the button, picked by
     * which texture it uses, and the text is scaled down to fit that area and clipped to it.
     * Disabled and hovered states redraw the texture with a tint.
     */
    public static final class DeskButton extends Button {

        private final Identifier texture;
        private final int textureWidth;
        private final int textureHeight;

        public DeskButton(int x, int y, int width, int height, Component message,
                          OnPress onPress) {
            // With no texture given, the small 160 by 55 button background is used.
            this(x, y, width, height, message, onPress, BUTTON_BACKGROUND, 160, 55);
        }

        public DeskButton(int x, int y, int width, int height, Component message,
                          OnPress onPress, Identifier texture, int textureWidth, int textureHeight) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.texture = texture;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        @Override
        protected void extractContents(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    texture,
                    getX(),
                    getY(),
                    0,
                    0,
                    getWidth(),
                    getHeight(),
                    textureWidth,
                    textureHeight,
                    textureWidth,
                    textureHeight);
            boolean highlighted = active && isHoveredOrFocused();
            if (!active || highlighted) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0,
                        getWidth(), getHeight(), textureWidth, textureHeight, textureWidth, textureHeight,
                        !active ? 0xFF888888 : 0xFFB9CCD8);
            }
            Font font = Minecraft.getInstance().font;
            // The insets are fractions of the button size, picked by comparing the texture with
            // the known ones. Any other texture gets a 25% inset on every side.
            boolean smallButton = texture.equals(BUTTON_BACKGROUND);
            boolean titleButton = texture.equals(TITLE_BACKGROUND);
            float leftFraction;
            float rightFraction;
            float topFraction;
            float bottomFraction;
            if (smallButton) {
                leftFraction = 0.21F;
                rightFraction = 0.79F;
                topFraction = 0.25F;
                bottomFraction = 0.71F;
            } else if (titleButton) {
                leftFraction = 0.13F;
                rightFraction = 0.87F;
                topFraction = 0.29F;
                bottomFraction = 0.69F;
            } else if (texture.equals(STATUS_FRAME)) {
                leftFraction = 0.08F;
                rightFraction = 0.92F;
                topFraction = 0.15F;
                bottomFraction = 0.85F;
            } else if (texture.equals(SEAL_ACTION_BACKGROUND)) {
                leftFraction = 0.16F;
                rightFraction = 0.84F;
                topFraction = 0.30F;
                bottomFraction = 0.80F;
            } else {
                leftFraction = 0.25F;
                rightFraction = 0.75F;
                topFraction = 0.25F;
                bottomFraction = 0.75F;
            }
            // For a small 50 by 14 button, the text box runs from x + 11 to x + 39 and from y + 4
            // to y + 9. That leaves 26 by 3 px after the 2 px margin, so the height scale of 3 / 9
            // decides and the text draws at one third size.
            int textLeft = getX() + (int) Math.ceil(getWidth() * leftFraction);
            int textRight = getX() + (int) Math.floor(getWidth() * rightFraction);
            int textTop = getY() + (int) Math.ceil(getHeight() * topFraction);
            int textBottom = getY() + (int) Math.floor(getHeight() * bottomFraction);
            int availableWidth = Math.max(1, textRight - textLeft - 2);
            int availableHeight = Math.max(1, textBottom - textTop - 2);
            int textWidth = font.width(getMessage());
            // Empty labels, as on the icon buttons, skip the width ratio, so there is no division
            // by zero.
            float widthScale = textWidth == 0 ? 1.0F
                    : (float) availableWidth / textWidth;
            float heightScale = (float) availableHeight / font.lineHeight;
            float textScale = Math.min(1.0F, Math.min(widthScale, heightScale));
            int textColor = !active ? 0xFF858585
                    : highlighted ? 0xFFFFFFFF : RavenNoteGui.TEXT;
            graphics.enableScissor(textLeft, textTop, textRight, textBottom);
            try {
                graphics.pose().pushMatrix();
                try {
                    graphics.pose().translate(
                            (textLeft + textRight) / 2.0F,
                            (textTop + textBottom) / 2.0F);
                    graphics.pose().scale(textScale, textScale);
                    graphics.text(
                            font,
                            getMessage(),
                            -textWidth / 2,
                            -font.lineHeight / 2,
                            textColor,
                            false);
                } finally {
                    graphics.pose().popMatrix();
                }
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * The cards show only for a selected living raven with no profession. When they hide, or
     * another raven is selected, the pending choice is reset and re-bound to the current raven.
     */
    private void updateProfessionButtons() {
        RavenDeskRavenEntry entry = getSelectedRaven();
        boolean visible = page == Page.MANAGEMENT && menu.getStatus() == RavenDeskStatus.READY
                && entry != null && !entry.dead()
                && entry.professionId() == RavenProfession.NONE.getId();
        if (!visible || !entry.ravenId().equals(pendingProfessionRavenId)) {
            pendingProfession = RavenProfession.NONE;
            pendingProfessionRavenId = visible ? entry.ravenId() : null;
        }
        RavenProfession[] choices = {RavenProfession.HUNTING, RavenProfession.CARGO,
                RavenProfession.MESSENGER};
        for (int index = 0; index < professionButtons.size(); index++) {
            ProfessionButton button = professionButtons.get(index);
            button.visible = visible;
            button.active = visible;
            button.selected = pendingProfession == choices[index];
        }
    }

    /**
     * While the dialog is open, its state is checked first. A change of tab, status, raven or
     * profession cancels it, which also restores the desk buttons. Otherwise every other widget is
     * hidden.
     */
    private void updateProfessionConfirmation() {
        if (professionConfirmationOpen) {
            RavenDeskRavenEntry entry = getSelectedRaven();
            boolean valid = page == Page.MANAGEMENT
                    && menu.getStatus() == RavenDeskStatus.READY
                    && entry != null && entry.ravenId().equals(pendingProfessionRavenId)
                    && entry.professionId() == RavenProfession.NONE.getId()
                    && pendingProfession != RavenProfession.NONE;
            if (!valid) {
                cancelProfessionConfirmation();
                return;
            }
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget
                        && widget != confirmProfessionButton
                        && widget != cancelProfessionButton) {
                    widget.visible = false;
                }
            }
        }
        confirmProfessionButton.visible = professionConfirmationOpen;
        confirmProfessionButton.active = professionConfirmationOpen;
        cancelProfessionButton.visible = professionConfirmationOpen;
        cancelProfessionButton.active = professionConfirmationOpen;
    }

    /**
     * Clears the pending choice and brings the desk widgets back through restoreDeskButtons.
     */
    private void cancelProfessionConfirmation() {
        professionConfirmationOpen = false;
        pendingProfession = RavenProfession.NONE;
        pendingProfessionRavenId = null;
        setFocused(null);
        restoreDeskButtons();
    }

    /**
     * Makes every widget visible and then runs the tab and list updates, which hide whatever
     * should stay hidden. The key, seal and dead-raven controls are re-hidden by the update calls
     * in extractBackground on the next frame.
     */
    private void restoreDeskButtons() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) widget.visible = true;
        }
        updateButtons();
        refreshRavenButtons();
        refreshTowerButtons();
        updateAchievementButtons();
        updateProfessionButtons();
        updateProfessionConfirmation();
    }

    private void submitProfession() {
        RavenDeskRavenEntry entry = getSelectedRaven();
        // Every condition from the dialog is checked again before sending, so a raven that gained
        // a profession, or a changed selection, sends nothing.
        if (!professionConfirmationOpen || minecraft.getConnection() == null
                || menu.getStatus() != RavenDeskStatus.READY || entry == null
                || !entry.ravenId().equals(pendingProfessionRavenId)
                || entry.professionId() != RavenProfession.NONE.getId()
                || pendingProfession == RavenProfession.NONE) {
            return;
        }
        minecraft.getConnection().send(new RavenChooseProfessionPayload(
                menu.containerId, pendingProfessionRavenId,
                pendingProfession.getId()).toVanillaServerbound());
        cancelProfessionConfirmation();
    }

    /**
     * Escape closes the innermost open layer first: tower keys, then removal, then seal
     * confirmation (through cancel action 4), then profession. Only with no dialog open does the
     * screen itself close.
     */
    @Override
    public void onClose() {
        if (towerKeysOpen) {
            closeTowerKeys();
        } else if (removeTowerConfirmationOpen) {
            cancelRemoveTowerConfirmation();
        } else if (menu.isSealConfirmationOpen()) {
            sendSealAction(4);
        } else if (professionConfirmationOpen) {
            cancelProfessionConfirmation();
        } else {
            super.onClose();
        }
    }

    private void drawProfessionConfirmation(GuiGraphicsExtractor graphics) {
        Component heading = Component.translatable("gui.ravens_tower.desk.confirm_profession_title");
        float titleScale = Math.min(1.2F, 185.0F / Math.max(1, font.width(heading)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(210.0F, 96.5F);
            graphics.pose().scale(titleScale, titleScale);
            graphics.text(font, heading, -font.width(heading) / 2, -font.lineHeight / 2,
                    RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }

        // The chosen profession is shown bold in a 208 by 16 box under the title, and the warning
        // is fitted between y 134 and 156.
        Component professionName = getPendingProfessionName().copy()
                .withStyle(style -> style.withBold(true).withColor(0xE7D9BE));
        drawFittedDetail(graphics, professionName, 106, 116, 208, 16);
        Component warning = Component.translatable(
                "gui.ravens_tower.desk.confirm_profession_question");
        drawConfirmationBody(graphics, warning, 134, 156);
    }

    private Component getPendingProfessionName() {
        String key = switch (pendingProfession) {
            case NONE -> "gui.ravens_tower.desk.profession.none";
            case HUNTING -> "gui.ravens_tower.desk.choose_hunting";
            case CARGO -> "gui.ravens_tower.desk.choose_cargo";
            case MESSENGER -> "gui.ravens_tower.desk.choose_messenger";
        };
        return Component.translatable(key);
    }

    private void updateTowerInfoButtons() {
        // The info arrows only hide for the profession dialog. The other dialogs hide them through
        // their own hide-all loops.
        boolean visible = page == Page.TOWER
                && menu.getStatus() == RavenDeskStatus.READY
                && !professionConfirmationOpen;
        if (previousTowerInfoButton != null) {
            previousTowerInfoButton.visible = visible;
            previousTowerInfoButton.active = visible && towerInfoPage > 0;
        }
        if (nextTowerInfoButton != null) {
            nextTowerInfoButton.visible = visible;
            nextTowerInfoButton.active = visible && towerInfoPage < 2;
        }
    }

    /**
     * Draws the vanilla hotbar sprite centred at the bottom of the screen, behind the hotbar slots
     * that positionSealHotbar placed there.
     */
    private void drawSealInventoryBackground(GuiGraphicsExtractor graphics) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("minecraft", "hud/hotbar"),
                width / 2 - 91, height - 22, 182, 22);
    }

    // The seal slot is drawn enlarged, so its hover area grows with it.
    @Override
    protected boolean isHovering(int left, int top, int w, int h, double mouseX, double mouseY) {
        if (left == 294 && top == 112 && w == 16 && h == 16
                && menu.isSealInventoryEditable()) {
            // The slot is drawn at 1.5 times its size, so 16 px becomes 24, and the box starts 4
            // px earlier on each axis to stay centred.
            return super.isHovering(left - 4, top - 4, 24, 24, mouseX, mouseY);
        }
        return super.isHovering(left, top, w, h, mouseX, mouseY);
    }

    // Slot 0 is rendered at 1.5x around its center.
    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        if (slot.index != 0) {
            super.extractSlot(graphics, slot, mouseX, mouseY);
            return;
        }
        graphics.pose().pushMatrix();
        try {
            // Translating to the slot centre, scaling, then translating back scales around the
            // centre instead of the top-left corner.
            graphics.pose().translate(slot.x + 8.0F, slot.y + 8.0F);
            graphics.pose().scale(1.5F, 1.5F);
            graphics.pose().translate(-slot.x - 8.0F, -slot.y - 8.0F);
            super.extractSlot(graphics, slot, mouseX, mouseY);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Mirrors the server-driven seal confirmation. Each frame while it is open, every other widget
     * is hidden. On the first open frame, focus moves to cancel. On the frame it closes, the desk
     * widgets are restored once.
     */
    private void updateSealConfirmation() {
        boolean open = menu.isSealConfirmationOpen();
        if (!open && sealConfirmationWasOpen) {
            sealConfirmationWasOpen = false;
            setFocused(null);
            restoreDeskButtons();
        }
        if (open) {
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget
                        && widget != confirmSealConnectionButton
                        && widget != cancelSealConnectionButton) {
                    widget.visible = false;
                }
            }
            if (!sealConfirmationWasOpen) setFocused(cancelSealConnectionButton);
            sealConfirmationWasOpen = true;
        }
        confirmSealConnectionButton.visible = open;
        // Confirm is enabled only while the synced connection result is SUCCESS. Cancel is always
        // available.
        confirmSealConnectionButton.active = open
                && menu.getSyncedSealConnectionResult()
                == RavenTowerSavedData.TowerConnectionResult.SUCCESS;
        cancelSealConnectionButton.visible = open;
        cancelSealConnectionButton.active = open;
    }

    private void drawSealConfirmation(GuiGraphicsExtractor graphics) {
        Component heading = Component.translatable("gui.ravens_tower.desk.confirm_connection_title");
        float scale = Math.min(1.2F, 185.0F / Math.max(1, font.width(heading)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(210.0F, 96.5F);
            graphics.pose().scale(scale, scale);
            graphics.text(font, heading, -font.width(heading) / 2, -font.lineHeight / 2,
                    RavenNoteGui.TEXT, false);
        } finally {
            graphics.pose().popMatrix();
        }
        Component question = Component.translatable(
                "gui.ravens_tower.desk.confirm_connection_question");
        drawConfirmationBody(graphics, question, 118, 156);
    }

    /**
     * Tower-list counterpart of refreshRavenButtons. It clamps the page, drops a vanished
     * selection and rebuilds buttons only on a data or page change. Rows are 17 px apart, four per
     * page.
     */
    private void refreshTowerButtons() {
        List<RavenDeskTowerEntry> entries = menu.getTowerEntries();
        int lastPage = Math.max(0, (entries.size() - 1) / TOWERS_PER_PAGE);
        towerListPage = Math.max(0, Math.min(towerListPage, lastPage));
        if (selectedConnectionId != null && entries.stream().noneMatch(entry ->
                entry.connectionId().equals(selectedConnectionId))) selectedConnectionId = null;
        if (!entries.equals(displayedTowers) || towerListPage != displayedTowerPage) {
            for (TowerListButton button : towerButtons) removeWidget(button);
            towerButtons.clear();
            if (previousTowersButton != null) removeWidget(previousTowersButton);
            if (nextTowersButton != null) removeWidget(nextTowersButton);
            int first = towerListPage * TOWERS_PER_PAGE;
            int end = Math.min(entries.size(), first + TOWERS_PER_PAGE);
            for (int index = first; index < end; index++) {
                RavenDeskTowerEntry entry = entries.get(index);
                int row = index - first;
                TowerListButton button = new TowerListButton(
                        leftPos + 52, topPos + 85 + row * 17, entry.displayName(),
                        menu.isOwnTowerEntry(entry), entry.connectionActive(),
                        entry.nether(), entry.mobile(), clickedButton -> {
                    // Selecting a tower returns to its details page. A timeline request goes out
                    // only for stationary towers, and the first timeline page is asked for at once
                    // so it is ready when the user pages forward.
                    selectedConnectionId = entry.connectionId();
                    towerDetailsPage = 0;
                    if (!entry.mobile()) {
                        requestTimelinePage(0);
                    }
                    refreshTowerButtons();
                    updateTowerDetailsButtons();
                });
                towerButtons.add(addRenderableWidget(button));
            }
            previousTowersButton = addRenderableWidget(new DeskArrowButton(
                    leftPos + 45, topPos + 205, false,
                    Component.translatable("gui.ravens_tower.desk.previous"), button -> {
                towerListPage--;
                refreshTowerButtons();
            }));
            nextTowersButton = addRenderableWidget(new DeskArrowButton(
                    leftPos + 171, topPos + 205, true,
                    Component.translatable("gui.ravens_tower.desk.next"), button -> {
                towerListPage++;
                refreshTowerButtons();
            }));
            displayedTowers = List.copyOf(entries);
            displayedTowerPage = towerListPage;
        }
        boolean visible = page == Page.OTHER_TOWERS && menu.getStatus() == RavenDeskStatus.READY
                && !menu.isSealRegistrationOpen() && !towerKeysOpen
                && !professionConfirmationOpen;
        int first = towerListPage * TOWERS_PER_PAGE;
        for (int index = 0; index < towerButtons.size(); index++) {
            TowerListButton button = towerButtons.get(index);
            // Button i belongs to entry first + i of the current list. This holds because any list
            // change rebuilds the buttons earlier in this call.
            RavenDeskTowerEntry entry = entries.get(first + index);
            button.visible = visible;
            button.active = visible;
            button.setSelected(entry.connectionId().equals(selectedConnectionId));
        }
        if (previousTowersButton != null) {
            // The arrows hide while the list is empty, even when the tab is open.
            previousTowersButton.visible = visible && !entries.isEmpty();
            previousTowersButton.active = previousTowersButton.visible && towerListPage > 0;
        }
        if (nextTowersButton != null) {
            nextTowersButton.visible = visible && !entries.isEmpty();
            nextTowersButton.active = nextTowersButton.visible && towerListPage < lastPage;
        }
    }

    private RavenDeskTowerEntry getSelectedTower() {
        if (selectedConnectionId == null) return null;
        for (RavenDeskTowerEntry entry : menu.getTowerEntries()) {
            if (entry.connectionId().equals(selectedConnectionId)) return entry;
        }
        return null;
    }

    /**
     * A mobile connection shows only its owner name. A timeline page shows the timeline. Otherwise
     * the details are the name, owner, distance and dimension, greyed when the connection is
     * inactive.
     */
    private void drawSelectedTower(GuiGraphicsExtractor graphics) {
        RavenDeskTowerEntry entry = getSelectedTower();
        if (entry == null) return;
        if (entry.mobile()) {
            drawCenteredDeskHeading(graphics, Component.literal(entry.ownerName())
                    .withStyle(style -> style.withBold(true).withColor(0x465D6C)), 69, true, 0xFF30251D);
            return;
        }
        if (towerDetailsPage > 0) {
            drawTowerTimeline(graphics, entry);
            return;
        }
        int headingColor = entry.connectionActive() ? 0x465D6C : 0x888888;
        int textColor = entry.connectionActive() ? 0xFF30251D : 0xFF888888;
        if (!entry.connectionActive()) {
            Component notice = Component.translatable("gui.ravens_tower.desk.tower_destroyed");
            // The destroyed notice is placed so its last line ends at y 63, just above the name
            // frame. Two lines are 11 + 9 = 20 px high, so they start at y 43.
            int noticeWidth = 128 - 18;
            int noticeHeight = Math.max(0,
                    (font.split(notice, noticeWidth).size() - 1) * (font.lineHeight + 2)
                            + font.lineHeight);
            int noticeY = 63 - noticeHeight;
            drawWrapped(graphics, notice, 235, noticeY, noticeWidth, 0xFF888888);
        }
        drawCenteredDeskHeading(graphics, Component.literal(entry.name())
                .withStyle(style -> style.withBold(true).withColor(headingColor)), 69, true, textColor);
        Component ownerName = entry.ownerName().isBlank() ? Component.literal("—")
                : Component.literal(entry.ownerName());
        drawTowerInformation(graphics, "gui.ravens_tower.desk.tower_owner",
                ownerName, 96, headingColor, textColor);
        // A negative distance shows a dash in place of a number.
        Component distance = entry.distanceBlocks() < 0L ? Component.literal("—")
                : Component.translatable("gui.ravens_tower.desk.tower_distance_value",
                entry.distanceBlocks());
        drawTowerInformation(graphics, "gui.ravens_tower.desk.tower_distance",
                distance, 120, headingColor, textColor);
        drawTowerInformation(graphics, "gui.ravens_tower.desk.tower_dimension",
                Component.translatable(entry.nether()
                        ? "gui.ravens_tower.desk.dimension_nether"
                        : "gui.ravens_tower.desk.dimension_overworld"),
                144, headingColor, textColor);
    }

    /**
     * Shrinks the text in 0.025 steps from 1.0 until its wrapped lines fit the height at 10 units
     * per line, stopping at 0.5. The wrap width is 208 / scale, so the text always spans 208
     * screen px. Four lines in a 38 px band are too tall at 1.0 (40), so if the wrap still gives
     * four lines the loop reaches 0.95 (38).
     */
    private void drawConfirmationBody(GuiGraphicsExtractor graphics,
                                      Component text, int top, int bottom) {
        float scale = 1.0F;
        while (scale > 0.5F) {
            int lines = font.split(text, (int) (208.0F / scale)).size();
            if (lines * 10 * scale <= bottom - top) break;
            scale -= 0.025F;
        }
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(210.0F, top);
            graphics.pose().scale(scale, scale);
            int y = 0;
            for (FormattedCharSequence line : font.split(text, (int) (208.0F / scale))) {
                graphics.text(font, line, -font.width(line) / 2, y, RavenNoteGui.TEXT, false);
                y += 10;
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * The heading is centred on the 135 px column at x 302.5 and scaled to fit 107 px. Translating
     * back by half its width after scaling keeps it centred at any scale.
     */
    private void drawCenteredDeskHeading(GuiGraphicsExtractor graphics,
            Component heading, int y, boolean framed, int color) {
        if (framed) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, STATUS_FRAME, 235, y - 8,
                    0, 0, 135, 25, 683, 119, 683, 119);
        }
        float scale = Math.min(1.0F, 107.0F / Math.max(1, font.width(heading)));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(235 + 135 / 2.0F, y + font.lineHeight / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.pose().translate(-font.width(heading) / 2.0F, -font.lineHeight / 2.0F);
            graphics.text(font, heading, 0, 0, color, false);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Writes the heading and, 12 px below, the value, both wrapped to the 135 px column.
     */
    private void drawTowerInformation(GuiGraphicsExtractor graphics, String headingKey,
                                      Component value, int y, int headingColor, int textColor) {
        drawWrapped(graphics, Component.translatable(headingKey).withStyle(style ->
                        style.withBold(true).withColor(headingColor)),
                235, y, 135, textColor);
        drawWrapped(graphics, value, 235, y + 12, 135, textColor);
    }

    /**
     * Asks the server for one page of the selected tower's timeline. Mobile towers and missing
     * selections or connections send nothing. The reply arrives through the menu and is matched by
     * connection id and page.
     */
    private void requestTimelinePage(int page) {
        if (getSelectedTower() == null || getSelectedTower().mobile()
                || selectedConnectionId == null || minecraft.getConnection() == null) {
            return;
        }
        minecraft.getConnection().send(new RavenDeskTimelineRequestPayload(
                menu.containerId, selectedConnectionId, page).toVanillaServerbound());
    }

    private void drawTowerTimeline(GuiGraphicsExtractor graphics, RavenDeskTowerEntry tower) {
        int headingColor = tower.connectionActive() ? 0x465D6C : 0x888888;
        int textColor = tower.connectionActive() ? 0xFF30251D : 0xFF888888;
        drawCenteredDeskHeading(graphics, Component.translatable("gui.ravens_tower.desk.timeline")
                .withStyle(style -> style.withBold(true).withColor(headingColor)), 69, true, textColor);
        // Entries are drawn only when the menu's timeline matches this tower and the page being
        // viewed. Until the reply arrives, only the heading shows.
        boolean matchingPage = tower.connectionId().equals(menu.getTimelineConnectionId())
                && menu.getTimelinePage() == towerDetailsPage - 1;
        if (!matchingPage) return;
        List<RavenTowerTimelineEntry> entries = menu.getTimelineEntries();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                .withZone(ZoneId.systemDefault());
        for (int index = 0; index < entries.size(); index++) {
            RavenTowerTimelineEntry entry = entries.get(index);
            // A negative timestamp stores a day number as -timestamp - 1, so -5 is day 4. It is
            // shown with a literal label and an arrow chosen by whether this tower is the
            // recipient. Other values are epoch milliseconds, formatted in the system time zone.
            String timestamp = entry.timestamp() < 0L
                    ? "Nachricht " + (tower.towerId().equals(entry.recipientId()) ? "→" : "←")
                    + " · Tag " + (-entry.timestamp() - 1L)
                    : formatter.format(Instant.ofEpochMilli(entry.timestamp()));
            Component profession = switch (RavenProfession.byId(entry.professionId())) {
                case NONE -> Component.translatable("gui.ravens_tower.desk.profession.none");
                case HUNTING -> Component.translatable("gui.ravens_tower.desk.choose_hunting");
                case CARGO -> Component.translatable("gui.ravens_tower.desk.choose_cargo");
                case MESSENGER -> Component.translatable("gui.ravens_tower.desk.choose_messenger");
            };
            Component description = Component.literal(timestamp + "\n")
                    .append(Component.translatable("gui.ravens_tower.desk.timeline_participants",
                            entry.senderName(), entry.recipientName())).append("\n")
                    .append(Component.translatable("gui.ravens_tower.desk.timeline_raven",
                            profession, entry.ravenName()));
            // Entries are 28 px apart from y 105. drawTimelineEntry limits how many lines each one
            // may use.
            drawTimelineEntry(graphics, description, 105 + index * 28, textColor);
        }
    }

    /**
     * Draws at 0.75 scale with a wrap width of 180 units, so lines fill 135 px. Each entry is
     * limited to 3 lines, and to the lines that fit before y 160. At y 105 that is 7, so 3 are
     * drawn. At y 133 it is 3. At y 161 it is 0, so a third entry draws nothing.
     */
    private void drawTimelineEntry(GuiGraphicsExtractor graphics, Component text,
                                   int y, int color) {
        float scale = 0.75F;
        List<FormattedCharSequence> lines = font.split(
                text, (int) ((135.0F) / scale));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(235.0F, y);
            graphics.pose().scale(scale, scale);
            int available = Math.max(0, (int) ((160 - y)
                    / scale / 10.0F));
            int count = Math.min(lines.size(), Math.max(0, Math.min(3, available)));
            for (int index = 0; index < count; index++) {
                graphics.text(font, lines.get(index), 0,
                        index * 10, color, false);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Uses the vanilla container button click, so the id reaches the server menu. Nothing is sent
     * without a game mode.
     */
    private void keyAction(int id) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Tells the server the key action was cancelled, clears the local choice and brings the desk
     * widgets back. updateTowerKeyButtons then hides the dialog buttons.
     */
    private void closeTowerKeys() {
        towerKeysOpen = false;
        towerKeySelection = 0;
        keyAction(RavenDeskMenu.CANCEL_TOWER_KEY_ACTION);
        restoreDeskButtons();
        updateButtons();
        updateTowerKeyButtons();
    }

    private void createTowerKeyButtons() {
        towerKeyButton = addRenderableWidget(new DeskButton(
                leftPos + 291, topPos + 41, 24, 25, Component.empty(),
                b -> {
                    // Opening the key dialog hides the key slots locally and asks the server to
                    // close the key inventory before the dialog takes over.
                    towerKeysOpen = true;
                    towerKeySelection = 0;
                    menu.setKeyViewVisible(false);
                    keyAction(RavenDeskMenu.CLOSE_KEY_INVENTORY_BUTTON);
                    updateTowerKeyButtons();
                },
                TOWER_KEY_TEXTURE, 72, 66));
        towerKeyButton.setTooltip(Tooltip.create(Component.translatable("gui.ravens_tower.keys.title")));
        // The action button width is set so the revoke label plus 12 px fits the 84% text width of
        // the status frame (0.08 to 0.92), capped at 232. A 100 px label gives ceil(112 / 0.84) =
        // 134.
        int actionWidth = Math.min(232, (int) Math.ceil(
                (font.width(Component.translatable("gui.ravens_tower.keys.revoke")) + 12) / 0.84));
        int actionLeft = leftPos + 210 - actionWidth / 2;
        issueTowerKeyButton = addRenderableWidget(new DeskButton(actionLeft, topPos + 121,
                actionWidth, 23, Component.translatable("gui.ravens_tower.keys.issue"), b -> {
            towerKeySelection = 1;
            keyAction(RavenDeskMenu.PREPARE_TOWER_KEY);
        }, STATUS_FRAME, 683, 119));
        revokeTowerKeyButton = addRenderableWidget(new DeskButton(actionLeft, topPos + 146,
                actionWidth, 23, Component.translatable("gui.ravens_tower.keys.revoke"), b -> {
            towerKeySelection = 2;
            keyAction(RavenDeskMenu.PREPARE_KEY_REVOCATION);
        }, STATUS_FRAME, 683, 119));
        confirmTowerKeyButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.confirm"),
                        b -> { keyAction(RavenDeskMenu.CONFIRM_TOWER_KEY_ACTION); closeTowerKeys(); })
                .bounds(leftPos + 106, topPos + 173, 100, 20).build());
        closeTowerKeyButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.ravens_tower.tower_name.cancel"),
                        b -> closeTowerKeys())
                .bounds(leftPos + 214, topPos + 173, 100, 20).build());
        updateTowerKeyButtons();
    }

    /**
     * Closes the dialog if the desk stops being ready or the user stops owning the tower. While it
     * is open, it hides every widget and then re-shows only the dialog's four buttons, so the
     * order of these steps matters.
     */
    private void updateTowerKeyButtons() {
        if (towerKeyButton == null) return;
        if (towerKeysOpen && (menu.getStatus() != RavenDeskStatus.READY || !menu.isTowerOwner())) {
            closeTowerKeys();
            return;
        }
        if (towerKeysOpen) for (GuiEventListener child : children())
            if (child instanceof AbstractWidget widget) widget.visible = false;
        towerKeyButton.visible = !towerKeysOpen && page == Page.TOWER
                && menu.getStatus() == RavenDeskStatus.READY
                && !professionConfirmationOpen && !removeTowerConfirmationOpen
                && !menu.isSealRegistrationOpen() && !menu.isSealConfirmationOpen();
        towerKeyButton.active = towerKeyButton.visible && menu.isTowerOwner();
        issueTowerKeyButton.visible = revokeTowerKeyButton.visible = confirmTowerKeyButton.visible
                = closeTowerKeyButton.visible = towerKeysOpen;
        confirmTowerKeyButton.active = towerKeysOpen && towerKeySelection != 0;
        issueTowerKeyButton.active = towerKeysOpen && towerKeySelection != 1;
        revokeTowerKeyButton.active = towerKeysOpen && towerKeySelection != 2;
    }

    /**
     * Dead-raven controls. The arrows step through three text pages, and the remove button sends
     * the removal payload from the last page only.
     */
    private void createDeadRavenButtons() {
        previousDeadRavenPage = addRenderableWidget(new DeskArrowButton(leftPos + 235, topPos + 205, false,
                Component.translatable("gui.ravens_tower.desk.previous"), b -> {
                    deadRavenDetailsPage--;
                    updateDeadRavenButtons();
                }));
        nextDeadRavenPage = addRenderableWidget(new DeskArrowButton(leftPos + 352, topPos + 205, true,
                Component.translatable("gui.ravens_tower.desk.next"), b -> {
                    deadRavenDetailsPage++;
                    updateDeadRavenButtons();
                }));
        removeDeadRavenButton = addRenderableWidget(new DeskButton(leftPos + 238, topPos + 164, 130, 25,
                Component.translatable("gui.ravens_tower.desk.remove_dead_raven"), b -> {
                    RavenDeskRavenEntry entry = getSelectedRaven();
                    // The page, the dead flag and the connection are checked again at click time,
                    // so a stale button cannot remove a raven that is no longer dead and selected.
                    if (entry != null && entry.dead() && deadRavenDetailsPage == 2
                            && minecraft.getConnection() != null) {
                        minecraft.getConnection().send(new RavenDeskRemoveDeadRavenPayload(
                                menu.containerId, entry.ravenId()).toVanillaServerbound());
                    }
                }, SEAL_ACTION_BACKGROUND, 453, 91));
        updateDeadRavenButtons();
    }

    /**
     * Clamps the page to 0..2 and shows the arrows for a selected dead raven on the management tab
     * while no dialog is open. The remove button appears only on page 2.
     */
    private void updateDeadRavenButtons() {
        if (removeDeadRavenButton == null) return;
        RavenDeskRavenEntry entry = getSelectedRaven();
        boolean visible = page == Page.MANAGEMENT && menu.getStatus() == RavenDeskStatus.READY
                && entry != null && entry.dead() && !towerKeysOpen
                && !professionConfirmationOpen && !removeTowerConfirmationOpen
                && !menu.isSealRegistrationOpen() && !menu.isSealConfirmationOpen();
        deadRavenDetailsPage = Math.max(0, Math.min(2, deadRavenDetailsPage));
        previousDeadRavenPage.visible = nextDeadRavenPage.visible = visible;
        previousDeadRavenPage.active = visible && deadRavenDetailsPage > 0;
        nextDeadRavenPage.active = visible && deadRavenDetailsPage < 2;
        removeDeadRavenButton.visible = visible && deadRavenDetailsPage == 2;
        removeDeadRavenButton.active = removeDeadRavenButton.visible;
    }

    private void createMobileSealButton() {
        mobileSealButton = addRenderableWidget(new DeskButton(
                leftPos + 263, topPos + 41, 24, 25, Component.empty(),
                button -> requestMobileSeal(),
                MOBILE_SEAL_BUTTON_TEXTURE, 72, 66));
        mobileSealButton.setTooltip(Tooltip.create(Component.translatable("gui.ravens_tower.desk.issue_mobile_seal")));
        updateMobileSealButton();
    }

    private void updateMobileSealButton() {
        if (mobileSealButton == null) return;
        // The mobile-seal button shows on the tower tab with no dialog open and works only for the
        // owner. requestMobileSeal checks the same conditions again when clicked.
        boolean visible = page == Page.TOWER && menu.getStatus() == RavenDeskStatus.READY
                && !towerKeysOpen && !professionConfirmationOpen && !removeTowerConfirmationOpen
                && !menu.isSealRegistrationOpen() && !menu.isSealConfirmationOpen();
        mobileSealButton.visible = visible;
        mobileSealButton.active = visible && menu.isTowerOwner();
    }

    private void requestMobileSeal() {
        if (minecraft.gameMode == null || page != Page.TOWER
                || menu.getStatus() != RavenDeskStatus.READY || !menu.isTowerOwner()) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, RavenDeskMenu.ISSUE_MOBILE_SEAL_BUTTON);
    }

    /**
     * The key field is a textured marker with a tooltip. Its active flag is always false, and the
     * actual key slot belongs to the menu.
     */
    private void createKeyInsertField() {
        keyInsertField = addRenderableWidget(new DeskButton(leftPos + 319, topPos + 41,
                24, 25, Component.empty(), b -> {}, KEY_INSERT_TEXTURE, 72, 66));
        keyInsertField.setTooltip(Tooltip.create(Component.translatable("gui.ravens_tower.desk.insert_dungeon_key")));
        updateKeyInsertField();
    }

    /**
     * The field shows on the tower tab when menu.hasDungeonsAddon() is true and no dialog is open.
     * The key slots become editable only for the owner, and that state is pushed to the menu
     * locally and to the server on each change.
     */
    private void updateKeyInsertField() {
        if (keyInsertField == null) return;
        boolean visible = menu.hasDungeonsAddon() && page == Page.TOWER
                && menu.getStatus() == RavenDeskStatus.READY
                && !towerKeysOpen && !professionConfirmationOpen && !removeTowerConfirmationOpen
                && !menu.isSealRegistrationOpen() && !menu.isSealConfirmationOpen();
        keyInsertField.visible = visible;
        keyInsertField.active = false;
        boolean editable = visible && menu.isTowerOwner();
        menu.setKeyViewVisible(editable);
        // The button click goes out only when the editable state differs from the last request, so
        // the server gets one open or close per change, including the first open after init.
        if (minecraft.gameMode != null && editable != keyInventoryRequested) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, editable ? RavenDeskMenu.OPEN_KEY_INVENTORY_BUTTON : RavenDeskMenu.CLOSE_KEY_INVENTORY_BUTTON);
            keyInventoryRequested = editable;
        }
    }

    /**
     * Cage home button. It draws only its texture; the cage name beside it comes from
     * drawSelectedRaven. Clicking opens the cage selection screen for the selected raven, with
     * this screen as the one to return to.
     */
    private void createCageHomeButton() {
        cageHomeButton = addRenderableWidget(new Button(leftPos + 344, topPos + 142, 21, 20, Component.empty(),
                b -> {
                    RavenDeskRavenEntry raven = getSelectedRaven();
                    if (raven != null) minecraft.setScreenAndShow(new RavenCageSelectionScreen(
                            this, menu, raven.ravenId()));
                }, s -> s.get()) {
            @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX,
                    int mouseY, float partialTick) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                        "ravens_tower", "textures/gui/desk_change_cage_button.png"),
                        getX(), getY(), 0, 0, getWidth(), getHeight(), 127, 117, 127, 117);
            }
        });
        updateCageHomeButton();
    }

    /**
     * Shows for a living raven that has a profession, on its first detail page, with no dialog
     * open. It then looks up the cage assigned to that raven for the label, message and tooltip.
     */
    private void updateCageHomeButton() {
        if (cageHomeButton == null) return;
        RavenDeskRavenEntry raven = getSelectedRaven();
        boolean visible = page == Page.MANAGEMENT && menu.getStatus() == RavenDeskStatus.READY
                && raven != null && !raven.dead() && liveRavenDetailsPage == 0
                && raven.professionId() != RavenProfession.NONE.getId()
                && !professionConfirmationOpen && !removeTowerConfirmationOpen
                && !menu.isSealConfirmationOpen();
        cageHomeButton.visible = cageHomeButton.active = visible;
        if (!visible) return;
        // Assignments store the raven id as a string, so the UUID is compared through its string
        // form.
        assignedCage = menu.getCageEntries().stream().filter(entry ->
                entry.assignedRavenId().equals(raven.ravenId().toString())).findFirst().orElse(null);
        cageHomeButton.setMessage(assignedCage == null
                ? Component.translatable("gui.ravens_tower.desk.assign_cage") : assignedCage.displayName());
        Component tooltip = Component.translatable(assignedCage == null
                ? "gui.ravens_tower.desk.assign_cage" : "gui.ravens_tower.desk.change_cage");
        if (assignedCage != null) tooltip = tooltip.copy().append("\n").append(assignedCage.displayName());
        cageHomeButton.setTooltip(Tooltip.create(tooltip));
    }

    /**
     * Perch home button. It works like the cage button but opens the perch selection screen
     * without the expedition flag.
     */
    private void createPerchHomeButton() {
        perchHomeButton = addRenderableWidget(new Button(leftPos + 344, topPos + 164, 21, 20, Component.empty(),
                b -> {
                    RavenDeskRavenEntry raven = getSelectedRaven();
                    if (raven != null) minecraft.setScreenAndShow(new RavenPerchSelectionScreen(
                            this, menu, raven.ravenId()));
                }, s -> s.get()) {
            @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX,
                    int mouseY, float partialTick) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                        "ravens_tower", "textures/gui/desk_change_perch_button.png"),
                        getX(), getY(), 0, 0, getWidth(), getHeight(), 126, 118, 126, 118);
            }
        });
        updatePerchHomeButton();
    }

    /**
     * Owns the live-raven paging. It resets the sub-page when no living raven is shown and clamps
     * it to 2 for cargo or 1 otherwise. It then sets up the arrows, the expedition button (cargo
     * page 1 or hunter page 0) and the normal perch button (cargo or messenger on page 0).
     */
    private void updatePerchHomeButton() {
        if (perchHomeButton == null) return;
        RavenDeskRavenEntry raven = getSelectedRaven();
        boolean baseVisible = page == Page.MANAGEMENT && menu.getStatus() == RavenDeskStatus.READY
                && raven != null && !raven.dead() && !professionConfirmationOpen
                && !removeTowerConfirmationOpen && !menu.isSealConfirmationOpen();
        boolean cargo = baseVisible && raven.professionId() == RavenProfession.CARGO.getId();
        boolean hunter = baseVisible && raven.professionId() == RavenProfession.HUNTING.getId();
        if (!baseVisible) liveRavenDetailsPage = 0;
        liveRavenDetailsPage = Math.min(liveRavenDetailsPage, cargo ? 2 : 1);
        boolean visible = baseVisible && liveRavenDetailsPage == 0
                && (cargo || raven.professionId() == RavenProfession.MESSENGER.getId());
        if (previousLiveRavenPage != null) {
            previousLiveRavenPage.visible = baseVisible;
            previousLiveRavenPage.active = baseVisible && liveRavenDetailsPage > 0;
            nextLiveRavenPage.visible = baseVisible;
            nextLiveRavenPage.active = baseVisible && liveRavenDetailsPage < (cargo ? 2 : 1);
        }
        if (expeditionHomeButton != null) {
            expeditionHomeButton.visible = (cargo && liveRavenDetailsPage == 1)
                    || (hunter && liveRavenDetailsPage == 0);
            expeditionHomeButton.active = expeditionHomeButton.visible;
            // Hunters use the lower slot at topPos + 163 because they have no normal perch.
            // Everyone else uses topPos + 142. Both positions line up with the label rows in
            // drawSelectedRaven.
            expeditionHomeButton.setY(topPos + (hunter ? 163 : 142));
            expeditionHomeButton.setTooltip(Tooltip.create(Component.translatable(menu.getPerchEntries().stream()
                    .anyMatch(e -> raven != null && e.expedition()
                            && e.assignedRavenId().equals(raven.ravenId().toString()))
                    ? "gui.ravens_tower.expedition.change" : "gui.ravens_tower.expedition.assign")));
        }
        perchHomeButton.visible = perchHomeButton.active = visible;
        if (!visible) return;
        // Expedition perches are excluded, so this finds only the raven's normal perch.
        assignedPerch = menu.getPerchEntries().stream().filter(e -> !e.expedition()).filter(entry ->
                entry.assignedRavenId().equals(raven.ravenId().toString())).findFirst().orElse(null);
        perchHomeButton.setMessage(assignedPerch == null
                ? Component.translatable("gui.ravens_tower.desk.assign_perch") : assignedPerch.displayName());
        Component tooltip = Component.translatable(assignedPerch == null
                ? "gui.ravens_tower.desk.assign_perch" : "gui.ravens_tower.desk.change_perch");
        if (assignedPerch != null) tooltip = tooltip.copy().append("\n").append(assignedPerch.displayName());
        perchHomeButton.setTooltip(Tooltip.create(tooltip));
    }
}
