/*
 * Registers each custom payload of the mod under version "3", pairing its type and codec with a
 * handler. Every handler defers its work through context.enqueueWork, so player, menu and world
 * access happens in the queued task and not in the receive callback. Server-bound handlers, except
 * the hunter command, act only when the sender is a ServerPlayer whose open menu has the expected
 * class and the containerId the payload names. Client-bound menu payloads are written into the
 * matching open menu and ignored otherwise. The menus hold the actual logic; this class only
 * routes payloads to them.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.craft.CraftworkStationRecipeCache;
import com.quavizo.ravenstower.menu.RavenArchiveMenu;
import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenExpeditionMenu;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.menu.RavenWritingMenu;
import com.quavizo.ravenstower.platform.PayloadContext;
import com.quavizo.ravenstower.platform.PayloadRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * playToClient entries are handled on the receiving client and playToServer entries on the
     * server; each payload type is registered once with its own codec.
     */
    public static void registerPayloads(PayloadRegistry event) {
        event.registrar("3").playToClient(
                CraftworkRecipesPayload.TYPE,
                CraftworkRecipesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> CraftworkStationRecipeCache.setRecipes(payload.recipes()))
        );

        event.registrar("3").playToServer(
                HunterCommandPayload.TYPE,
                HunterCommandPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // No menu check here: HunterCommandPayload.handle validates the action and
                    // chooses ravens from the player alone.
                    if (player instanceof ServerPlayer serverPlayer) payload.handle(serverPlayer);
                }));

        event.registrar("3").playToServer(
                RavenCourierSendPayload.TYPE,
                RavenCourierSendPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // Matching containerId means a packet sent from a perch menu the player has
                    // since closed cannot act on a newer menu of the same class.
                    if (player instanceof ServerPlayer serverPlayer
                            && serverPlayer.containerMenu instanceof RavenPerchMenu perchMenu
                            && perchMenu.containerId == payload.containerId()) {
                        perchMenu.dispatch(serverPlayer, payload.target(), payload.mobile());
                    }
                }));

        event.registrar("3").playToClient(
                RavenCourierTargetsPayload.TYPE,
                RavenCourierTargetsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // On the client the player is the local one; targets are dropped if the open
                    // screen has changed since the server sent them.
                    AbstractContainerMenu open = context.player().containerMenu;
                    if (open instanceof RavenPerchMenu perchMenu && perchMenu.containerId == payload.containerId()) {
                        perchMenu.setCourierTargets(payload.targets());
                    }
                }));

        event.registrar("3").playToServer(
                RavenArchiveDeletePayload.TYPE,
                RavenArchiveDeletePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer
                            && serverPlayer.containerMenu instanceof RavenArchiveMenu archiveMenu
                            && archiveMenu.containerId == payload.containerId()) {
                        // Both index and noteId go to deleteEntry together, so the menu can tell
                        // when the entry at index is not the note the client meant.
                        archiveMenu.deleteEntry(serverPlayer, payload.index(), payload.noteId());
                    }
                }));

        event.registrar("3").playToServer(
                RavenWriteNotePayload.TYPE,
                RavenWriteNotePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer
                            && serverPlayer.containerMenu instanceof RavenWritingMenu writingMenu
                            && writingMenu.containerId == payload.containerId()) {
                        // Heading, text and signed flag are passed as received; the string limits
                        // are those of RavenWriteNotePayload's codec.
                        writingMenu.finish(serverPlayer, payload.heading(), payload.text(), payload.signed());
                    }
                }));

        event.registrar("3").playToServer(
                RavenDeskRemoveDeadRavenPayload.TYPE,
                RavenDeskRemoveDeadRavenPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer
                            && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                            && deskMenu.containerId == payload.containerId()) {
                        // Removing a dead raven's entry is keyed by UUID, not by list position.
                        deskMenu.removeDeadRavenEntry(serverPlayer, payload.ravenId());
                    }
                })
        );

        // Routed to handleTowerName, which reads the player and menu inside enqueueWork.
        event.registrar("3").playToServer(
                RavenTowerNamePayload.TYPE,
                RavenTowerNamePayload.STREAM_CODEC,
                ModNetworking::handleTowerName
        );

        // One raven list payload feeds the desk, cage and perch menus; see handleDeskRavens.
        event.registrar("3").playToClient(
                RavenDeskRavensPayload.TYPE,
                RavenDeskRavensPayload.STREAM_CODEC,
                ModNetworking::handleDeskRavens
        );

        event.registrar("3").playToServer(
                RavenChooseProfessionPayload.TYPE,
                RavenChooseProfessionPayload.STREAM_CODEC,
                ModNetworking::handleChooseProfession
        );

        event.registrar("3").playToServer(
                RavenDeskSealActionPayload.TYPE,
                RavenDeskSealActionPayload.STREAM_CODEC,
                ModNetworking::handleDeskSealAction
        );

        event.registrar("3").playToClient(
                RavenDeskTowersPayload.TYPE,
                RavenDeskTowersPayload.STREAM_CODEC,
                ModNetworking::handleDeskTowers
        );

        event.registrar("3").playToClient(
                RavenDeskTimelinePayload.TYPE,
                RavenDeskTimelinePayload.STREAM_CODEC,
                ModNetworking::handleDeskTimeline
        );

        event.registrar("3").playToServer(
                RavenDeskTimelineRequestPayload.TYPE,
                RavenDeskTimelineRequestPayload.STREAM_CODEC,
                ModNetworking::handleTimelineRequest
        );

        event.registrar("3").playToServer(
                RavenDeskRemoveTowerPayload.TYPE,
                RavenDeskRemoveTowerPayload.STREAM_CODEC,
                ModNetworking::handleRemoveTower
        );

        event.registrar("3").playToServer(
                RavenClaimAchievementRewardPayload.TYPE,
                RavenClaimAchievementRewardPayload.STREAM_CODEC,
                ModNetworking::handleClaimAchievementReward
        );

        event.registrar("3").playToClient(
                RavenDeskAchievementsPayload.TYPE,
                RavenDeskAchievementsPayload.STREAM_CODEC,
                ModNetworking::handleDeskAchievements
        );

        event.registrar("3").playToServer(
                RavenCageNamePayload.TYPE,
                RavenCageNamePayload.STREAM_CODEC,
                ModNetworking::handleCageName
        );

        event.registrar("3").playToClient(
                RavenDeskCagesPayload.TYPE,
                RavenDeskCagesPayload.STREAM_CODEC,
                ModNetworking::handleDeskCages
        );

        event.registrar("3").playToServer(
                RavenAssignCagePayload.TYPE,
                RavenAssignCagePayload.STREAM_CODEC,
                ModNetworking::handleAssignCage
        );

        event.registrar("3").playToClient(
                RavenDeskPerchesPayload.TYPE,
                RavenDeskPerchesPayload.STREAM_CODEC,
                ModNetworking::handleDeskPerches
        );

        event.registrar("3").playToServer(
                RavenAssignPerchPayload.TYPE,
                RavenAssignPerchPayload.STREAM_CODEC,
                ModNetworking::handleAssignPerch
        );
    }

    /**
     * Forwards the connection id and the page number to the open desk menu, which then builds and
     * sends that page.
     */
    private static void handleTimelineRequest(RavenDeskTimelineRequestPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                deskMenu.sendTimelinePage(serverPlayer, payload.connectionId(), payload.page());
            }
        });
    }

    private static void handleTowerName(RavenTowerNamePayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                if (serverPlayer.containerMenu instanceof RavenTowerNameMenu nameMenu) {
                    // A wrong containerId returns early, and any other open menu is ignored
                    // because of the class check above.
                    if (nameMenu.containerId != payload.containerId()) return;
                    nameMenu.confirmName(serverPlayer, payload.name());
                }
            }
        });
    }

    private static void handleDeskRavens(RavenDeskRavensPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            // The containerId is checked before the class, so one test covers all three menu kinds
            // below.
            if (currentMenu.containerId != payload.containerId()) return;
            if (currentMenu instanceof RavenDeskMenu deskMenu) {
                deskMenu.setRavenEntries(payload.ravens());
            } else if (currentMenu instanceof RavenCageMenu cageMenu) {
                // Cage and perch menus show at most one raven: an empty list clears the assignment
                // with null, and entries after the first are ignored.
                cageMenu.setAssignedRaven(payload.ravens().isEmpty() ? null : payload.ravens().get(0));
            } else if (currentMenu instanceof RavenPerchMenu perchMenu) {
                perchMenu.setAssignedRaven(payload.ravens().isEmpty() ? null : payload.ravens().get(0));
            }
        });
    }

    private static void handleChooseProfession(RavenChooseProfessionPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                deskMenu.chooseProfession(serverPlayer, payload.ravenId(), payload.professionId());
            }
        });
    }

    private static void handleDeskSealAction(RavenDeskSealActionPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                deskMenu.handleSealAction(serverPlayer, payload.action());
            }
        });
    }

    private static void handleDeskTowers(RavenDeskTowersPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            // The tower list is shared: desk and perch menus both take it, and any other menu with
            // a matching id ignores it.
            if (currentMenu.containerId != payload.containerId()) return;
            if (currentMenu instanceof RavenDeskMenu deskMenu) {
                deskMenu.setTowerEntries(payload.towers());
            } else if (currentMenu instanceof RavenPerchMenu perchMenu) {
                perchMenu.setTowerEntries(payload.towers());
            }
        });
    }

    private static void handleDeskTimeline(RavenDeskTimelinePayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            // Returns when the open menu is not a desk menu or has another id, so
            // applyTimelinePage only ever sees a page for its own container.
            if (!(currentMenu instanceof RavenDeskMenu deskMenu) || deskMenu.containerId != payload.containerId()) return;
            // The whole payload is passed on, so the menu reads the page fields itself.
            deskMenu.applyTimelinePage(payload);
        });
    }

    private static void handleRemoveTower(RavenDeskRemoveTowerPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                // Only the connection id is sent; the desk menu decides whether this player may
                // remove it.
                deskMenu.removeTowerConnection(serverPlayer, payload.connectionId());
            }
        });
    }

    private static void handleClaimAchievementReward(RavenClaimAchievementRewardPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                // The reward is identified only by achievementId; whether it can be claimed is
                // left to the desk menu.
                deskMenu.handleClaimAchievementReward(serverPlayer, payload.achievementId());
            }
        });
    }

    private static void handleDeskAchievements(RavenDeskAchievementsPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            if (currentMenu instanceof RavenDeskMenu deskMenu && deskMenu.containerId == payload.containerId()) {
                // Achievement progress is applied only to a desk menu with the same container id.
                deskMenu.setAchievementProgress(payload.progress());
            }
        });
    }

    private static void handleCageName(RavenCageNamePayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu.containerId == payload.containerId()) {
                if (serverPlayer.containerMenu instanceof RavenCageMenu cageMenu) {
                    cageMenu.renameCage(serverPlayer, payload.name());
                } else if (serverPlayer.containerMenu instanceof RavenPerchMenu perchMenu) {
                    perchMenu.renamePerch(serverPlayer, payload.name());
                } else if (serverPlayer.containerMenu instanceof RavenExpeditionMenu expeditionMenu) {
                    // An expedition menu also takes the cage-name payload, and it renames a perch,
                    // like the perch menu above.
                    expeditionMenu.renamePerch(serverPlayer, payload.name());
                }
            }
        });
    }

    private static void handleDeskCages(RavenDeskCagesPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            if (currentMenu instanceof RavenDeskMenu deskMenu && deskMenu.containerId == payload.containerId()) {
                // Cage entries are accepted only by the desk menu; cage menus get their data
                // through the raven list instead.
                deskMenu.setCageEntries(payload.cages());
            }
        });
    }

    private static void handleAssignCage(RavenAssignCagePayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                // The cage position is not checked here; it goes to assignCage exactly as the
                // client sent it.
                deskMenu.assignCage(serverPlayer, payload.ravenId(), payload.cagePos());
            }
        });
    }

    private static void handleDeskPerches(RavenDeskPerchesPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            if (currentMenu instanceof RavenDeskMenu deskMenu && deskMenu.containerId == payload.containerId()) {
                // Perch entries go only to a desk menu whose id matches.
                deskMenu.setPerchEntries(payload.perches());
            }
        });
    }

    private static void handleAssignPerch(RavenAssignPerchPayload payload, PayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof RavenDeskMenu deskMenu
                    && deskMenu.containerId == payload.containerId()) {
                // As with cages, the perch position is passed through unchecked for the desk menu
                // to validate.
                deskMenu.assignPerch(serverPlayer, payload.ravenId(), payload.perchPos());
            }
        });
    }
}
