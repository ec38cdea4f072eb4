/*
 * Keeps a saved set of raven UUIDs in overworld storage, so a raven can be checked for an outbound
 * cargo expedition by UUID alone through contains. update recomputes membership from a live
 * raven's state and adds or removes it, and remove drops an id directly. Both mark the data dirty
 * only when the set actually changes.
 */
package com.quavizo.ravenstower.cargo;

import com.mojang.serialization.Codec;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** World-global index of cargo ravens currently out on an outbound expedition. */
public final class RavenExpeditionPresence extends SavedData {
    /**
     * Saved as a list, and duplicate ids collapse when loaded into the set.
     */
    public static final Codec<RavenExpeditionPresence> CODEC = UUIDUtil.CODEC.listOf()
            .xmap(RavenExpeditionPresence::new, d -> List.copyOf(d.cargos));
    public static final SavedDataType<RavenExpeditionPresence> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath(
                    "ravens_tower", "cargo_expeditions"),
                    RavenExpeditionPresence::new, CODEC, null);
    private final Set<UUID> cargos = new HashSet<>();

    public RavenExpeditionPresence() {}
    private RavenExpeditionPresence(List<UUID> ids) { cargos.addAll(ids); }

    public static RavenExpeditionPresence get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean contains(UUID id) { return cargos.contains(id); }

    public void remove(UUID id) { if (cargos.remove(id)) setDirty(); }

    public void update(CourierRavenEntity raven) {
        // A raven counts only while it is alive, has the CARGO profession, and has an active
        // expedition that is not returning. Once it turns back, dies or changes profession, it is
        // removed.
        boolean active = raven.isAlive() && raven.getProfession() == RavenProfession.CARGO
                && raven.expedition().active() && !raven.expedition().returning();
        // add returns false for an id already present, so repeated updates of the same raven do
        // not mark the data dirty again.
        if (active) { if (cargos.add(raven.getUUID())) setDirty(); }
        else remove(raven.getUUID());
    }
}
