/*
 * Decides who may open a courier raven's carried inventory, and records courier traffic in tower
 * timelines. Seal ids are stored on mobile seal stacks and matched against player inventories to
 * find a holder. The raven waiting at a perch is found from the reception perch's guest or from
 * the perch's saved assignment. openPerch chains cargoAwayAtPerch, waitingAt, canOpen and open.
 * The dispatch and arrival methods share the private record method, which appends a timeline entry
 * and marks the tower data dirty. mailCount counts the loaded perches of a tower whose waiting
 * raven still carries items.
 */
package com.quavizo.ravenstower.courier;

import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.cargo.RavenExpeditionPresence;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.menu.RavenCourierReceiveMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.tower.RavenCourierTimeline;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerTimelineEntry;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/**
 * Access rules for courier ravens, perches and mobile seals.
 */
public final class RavenCourierAccess {
    private RavenCourierAccess() {}

    /**
     * The identity persisted in the mobile seal item. A missing or invalid id is replaced
     * by a freshly generated one that is stored on the stack.
     */
    public static UUID sealId(ItemStack stack) {
        // Non-seal stacks give null; hasSeal compares through Objects.equals, so a null here
        // simply does not match.
        if (!(stack.getItem() instanceof RavenMobileSealItem)) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // A missing component or key yields the empty string, which fails UUID parsing and takes
        // the catch path below.
        String stored = custom == null ? "" : custom.copyTag().getStringOr("CourierSealId", "");
        try {
            return UUID.fromString(stored);
        } catch (IllegalArgumentException e) {
            // The new id is written back so later calls on the same stack return the same id; this
            // means even hasSeal can write to a stack in a player's inventory.
            UUID created = UUID.randomUUID();
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("CourierSealId", created.toString()));
            return created;
        }
    }

    /**
     * Whether the player carries any unexpired seal item for the given tower with the given
     * seal id. Expired seals do not count.
     */
    public static boolean hasSeal(ServerPlayer player, UUID seal, UUID tower) {
        // Expiry is judged against the overworld clock whatever dimension the player is in.
        long now = player.level().getServer().overworld().getGameTime();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Tower and expiry are tested before sealId, so only matching, unexpired seal stacks
            // can reach the call that may write an id.
            if (stack.getItem() instanceof RavenMobileSealItem
                    && Objects.equals(tower, RavenMobileSealItem.getTowerId(stack))
                    && !RavenMobileSealItem.isExpired(stack, now)
                    && Objects.equals(seal, sealId(stack))) return true;
        }
        return false;
    }

    /**
     * Tries the player list's direct UUID lookup first, then a linear scan of connected players; a
     * null id returns null without any lookup.
     */
    public static ServerPlayer player(MinecraftServer server, UUID id) {
        if (id == null) return null;
        ServerPlayer exact = server.getPlayerList().getPlayer(id);
        return exact != null ? exact : server.getPlayerList().getPlayers().stream()
                .filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * Seals do not encode their bearer: the first living connected player carrying a
     * matching unexpired seal is returned.
     */
    public static ServerPlayer findSealHolder(MinecraftServer server, UUID seal, UUID tower) {
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> player.isAlive() && hasSeal(player, seal, tower))
                .findFirst().orElse(null);
    }

    /**
     * Reception perches keep their guest on the block entity; other perches go through the saved
     * assignment. The raven is returned only if it is loaded, waiting, bound to this exact perch
     * and closer than 6 blocks (36 is 6 squared) to the perch centre. For example, 5 blocks away
     * gives 25, which passes, and 7 blocks gives 49, which fails.
     */
    public static CourierRavenEntity waitingAt(ServerLevel level, BlockPos perch) {
        if (!(level.getBlockEntity(perch) instanceof RavenPerchBlockEntity be)) return null;
        UUID id = be.isReception() ? be.getCourierGuest()
                : RavenPerchSavedData.get(level.getServer()).getAssignedRaven(level, perch);
        if (id != null && level.getEntity(id) instanceof CourierRavenEntity raven
                && raven.courier().waiting()
                && perch.equals(raven.courier().perch)
                && raven.distanceToSqr(Vec3.atCenterOf(perch)) < 36D) return raven;
        return null;
    }

    /**
     * Hunting ravens are always refused. The player must share the raven's level and be within 8
     * blocks (64 is 8 squared), and the raven must be alive and unleashed. The owner may open a
     * raven on an outbound expedition. After that, the job stage decides who may open it.
     */
    public static boolean canOpen(CourierRavenEntity raven, Player player) {
        if (raven.getProfession() == RavenProfession.HUNTING) return false;
        if (!raven.isAlive() || player.level() != raven.level()
                || raven.distanceToSqr(player) > 64D || raven.isLeashed()) return false;
        if (raven.expedition().active() && !raven.expedition().returning()
                && player.getUUID().equals(raven.getRavenOwnerUUID())) return true;
        RavenCourierJob job = raven.courier();
        if (job.stage == CourierStage.WAITING_MOBILE) return player.getUUID().equals(job.holder);
        // && binds tighter than ||, so this reads WAITING_HOME or (IDLE with a non-empty
        // inventory); both cases are limited to the owner.
        if (job.stage == CourierStage.WAITING_HOME
                || job.stage == CourierStage.IDLE && !job.inventory.isEmpty()) return player.getUUID().equals(raven.getRavenOwnerUUID());
        // The tower rule can only be checked on the server, so on the client a raven waiting at a
        // tower is refused.
        if (job.stage == CourierStage.WAITING_TOWER && raven.level() instanceof ServerLevel level) {
            RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getTower(job.target);
            return tower != null && tower.isActive() && tower.canUseTower(player.getUUID());
        }
        return false;
    }

    public static void open(CourierRavenEntity raven, Player player, Component title) {
        // canOpen is checked again here, so callers cannot open the menu by skipping their own
        // check; a failure does nothing and sends no message.
        if (!(player instanceof ServerPlayer) || !canOpen(raven, player)) return;
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, viewer) -> new RavenCourierReceiveMenu(containerId, inventory, raven),
                title == null ? raven.getName() : title));
    }

    /**
     * Whether the raven assigned to this perch is the player's cargo raven currently away on
     * an expedition. Falls back to the saved raven entry when the entity is not loaded.
     */
    public static boolean cargoAwayAtPerch(ServerLevel level, BlockPos pos, Player player) {
        // A loaded entity's live state takes precedence. When the raven is not loaded, the saved
        // desk entry and the expedition presence set decide instead.
        UUID id = RavenPerchSavedData.get(level.getServer()).getAssignedRaven(level, pos);
        if (id == null) return false;
        if (level.getEntity(id) instanceof CourierRavenEntity raven) {
            return raven.getProfession() == RavenProfession.CARGO
                    && player.getUUID().equals(raven.getRavenOwnerUUID())
                    && raven.expedition().active() && !raven.expedition().returning();
        }
        RavenDeskRavenEntry entry = RavenTowerSavedData.get(level.getServer()).getRavenEntry(id);
        return entry != null && !entry.dead() && player.getUUID().equals(entry.ownerId())
                && RavenExpeditionPresence.get(level.getServer()).contains(id);
    }

    /**
     * Perch interaction: reports an absent cargo raven, otherwise opens the raven waiting at
     * the perch if the player may access it.
     */
    public static boolean openPerch(ServerLevel level, BlockPos pos, Player player) {
        // Returns true so the interaction counts as handled even though no menu opens; the message
        // goes to the action bar.
        if (cargoAwayAtPerch(level, pos, player)) {
            ((ServerPlayer) player).sendSystemMessage(Component.translatableWithFallback("message.ravens_tower.cargo_on_expedition", "Der Rabe ist gerade auf Expedition.").withStyle(ChatFormatting.BLUE), true);
            return true;
        }
        CourierRavenEntity raven = waitingAt(level, pos);
        if (raven == null || !canOpen(raven, player)) return false;
        // This cast holds because waitingAt returns non-null only when a RavenPerchBlockEntity
        // sits at pos.
        open(raven, player, ((RavenPerchBlockEntity) level.getBlockEntity(pos)).getPerchDisplayName());
        return true;
    }

    /**
     * A raven in WAITING_HOME has come back from its target, so the target tower is the source; in
     * any other stage the home tower is. If the source tower is unknown, nothing is recorded and
     * nobody is notified.
     */
    public static void recordArrival(CourierRavenEntity raven, RavenTowerRecord destination) {
        if (!(raven.level() instanceof ServerLevel level)) return;
        RavenTowerRecord source = RavenTowerSavedData.get(level.getServer())
                .getTower(raven.courier().stage == CourierStage.WAITING_HOME
                        ? raven.courier().target : raven.courier().home);
        if (source == null) return;
        record(raven, source, destination, false);
        // Notify only authorized players inside the delivery tower.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (destination.canUseTower(player.getUUID())
                    && isInsideMailTower(player, destination)) {
                player.sendSystemMessage(Component.translatable("message.ravens_tower.you_have_mail")
                        .withStyle(ChatFormatting.BLUE), true);
            }
        }
    }

    /**
     * A delivery to a seal holder is still logged as home to target. The recipient is told only
     * while standing inside the target tower's area.
     */
    public static void recordMobileArrival(CourierRavenEntity raven, ServerPlayer recipient) {
        if (!(raven.level() instanceof ServerLevel level)) return;
        RavenTowerSavedData towers = RavenTowerSavedData.get(level.getServer());
        RavenTowerRecord source = towers.getTower(raven.courier().home);
        RavenTowerRecord destination = towers.getTower(raven.courier().target);
        if (source != null && destination != null) record(raven, source, destination, false);
        if (destination != null && isInsideMailTower(recipient, destination)) {
            recipient.sendSystemMessage(Component.translatable("message.ravens_tower.you_have_mail")
                    .withStyle(ChatFormatting.BLUE), true);
        }
    }

    /**
     * The dimension check comes first because the area test works on coordinates alone.
     */
    private static boolean isInsideMailTower(ServerPlayer player, RavenTowerRecord tower) {
        return player.level().dimension().equals(tower.getDimension())
                && RavenTowerSavedData.isWithinTowerArea(tower, player.getX(), player.getY(), player.getZ());
    }

    /**
     * Only slots below the current capacity are stamped. Stamping happens before the server check,
     * but the timeline entry is written only on the server.
     */
    public static void recordDispatch(
            CourierRavenEntity raven, RavenTowerRecord source, RavenCourierTarget target) {
        // Stamp carried notes with their origin tower and the day they were sent.
        for (int slot = 0; slot < raven.courier().inventory.capacity(); slot++) {
            ItemStack stack = raven.courier().inventory.getItem(slot);
            if (RavenNote.isNote(stack)) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.putString("origin_tower", source.getTowerId().toString());
                    tag.putString("origin_name", source.getName());
                    // 24000 ticks make one day; floorDiv keeps negative clock values in the
                    // earlier day, so -1 gives day -1 rather than 0.
                    tag.putLong("sent_day", Math.floorDiv(raven.level().getOverworldClockTime(), 24000L));
                });
            }
        }
        if (!(raven.level() instanceof ServerLevel level)) return;
        RavenTowerRecord destination = RavenTowerSavedData.get(level.getServer()).getTower(target.tower());
        if (destination != null) record(raven, source, destination, true);
    }

    private static void record(CourierRavenEntity raven, RavenTowerRecord source,
            RavenTowerRecord target, boolean outgoing) {
        if (!(raven.level() instanceof ServerLevel level)) return;
        long day = Math.floorDiv(level.getOverworldClockTime(), 24000L);
        // The first field is -day - 1, so day 0 stores -1 and day 5 stores -6; it is negative for
        // every non-negative day.
        RavenTowerTimelineEntry entry = new RavenTowerTimelineEntry(-day - 1, source.getTowerId(),
                source.getName(), target.getTowerId(), target.getName(), raven.getUUID(),
                raven.getName().getString(), raven.getProfession().getId());
        RavenCourierTimeline.append(source, target, entry, outgoing);
        // Marking the tower data dirty makes the appended entry get saved.
        RavenTowerSavedData.get(level.getServer()).setDirty();
    }

    /**
     * Reception and regular perches are both counted, one per perch with a loaded, waiting raven
     * that carries something.
     */
    public static int mailCount(ServerLevel level, RavenTowerRecord tower) {
        int result = 0;
        for (boolean reception : new boolean[] { true, false }) {
            for (RavenPerchSavedData.Entry entry : RavenPerchSavedData.get(level.getServer())
                    .getEntries(tower.getTowerId(), reception)) {
                // Perches in other dimensions are skipped by comparing the identifier string, and
                // perches in unloaded chunks are skipped before waitingAt reads their block
                // entity.
                if (!entry.dimension().equals(level.dimension().identifier().toString())
                        || !level.hasChunkAt(entry.pos())) continue;
                CourierRavenEntity raven = waitingAt(level, entry.pos());
                if (raven != null && !raven.courier().inventory.isEmpty()) result++;
            }
        }
        return result;
    }
}
