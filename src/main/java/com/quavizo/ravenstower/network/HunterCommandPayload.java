/*
 * Client request that directs the sender's hunting ravens: action is accepted only as 0, 1 or 2,
 * and target is an entity id. handle scans every server level for living CourierRavenEntity
 * instances with the HUNTING profession owned by this player. It keeps those matching the action,
 * sorts them nearest first, and then either commands all of them (action 2) or only the nearest
 * one, with the target resolved in the player's level.
 */
package com.quavizo.ravenstower.network;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public record HunterCommandPayload(int action, int target) implements RavenPayload {
    public static final Type<HunterCommandPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ravens_tower", "hunter_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HunterCommandPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            HunterCommandPayload::action,
            ByteBufCodecs.VAR_INT,
            HunterCommandPayload::target,
            HunterCommandPayload::new
    );

    public Type<HunterCommandPayload> type() { return TYPE; }

    public void handle(ServerPlayer player) {
        // Dead or spectating senders and any action outside 0..2 are dropped before the costly
        // scan of all entities.
        if (!player.isAlive() || player.isSpectator() || action < 0 || action > 2) return;

        List<CourierRavenEntity> hunters = new ArrayList<>();

        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                // For action 2 a raven must have an active expedition and may be in any level; for
                // 0 and 1 it must be following and in the player's current level.
                if (e instanceof CourierRavenEntity r &&
                        r.isAlive() &&
                        r.getProfession() == RavenProfession.HUNTING &&
                        player.getUUID().equals(r.getRavenOwnerUUID()) &&
                        (action == 2 ? r.expedition().active() : r.expedition().following()) &&
                        (action == 2 || r.level() == player.level())) {
                    hunters.add(r);
                }
            }
        }

        // Squared distance keeps the same nearest-first order as true distance without a square
        // root.
        hunters.sort(Comparator.comparingDouble(player::distanceToSqr));

        if (action == 2) {
            // Action 2 reaches every matching raven with a null target, so target is unused for
            // it.
            for (CourierRavenEntity hunter : hunters) hunter.hunter().command(player, action, null);
            return;
        }
        // With no following hunter nearby, actions 0 and 1 do nothing.
        if (hunters.isEmpty()) return;

        // Only the closest hunter acts; getEntity returns null when no entity in the player's
        // level has that id, and command receives that null.
        hunters.getFirst().hunter().command(player, action, player.level().getEntity(target));
    }
}
