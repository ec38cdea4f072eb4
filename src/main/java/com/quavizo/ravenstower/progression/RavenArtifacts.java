/*
 * Computes the stat buffs that a tamed raven gets from the artifacts in its home cage, and the
 * variant of the wall seal at its active tower. Both methods read the block entity only when its
 * chunk is loaded; otherwise they return the value cached on the raven's career, which carries the
 * result across chunk unloads. Before reading that cache, each method passes the career the
 * current cage position or tower ID.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenSealVariant;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RavenArtifacts {
    /**
     * Buffs are additive: recovery, speed, rate and damage are fractions such as 0.15, health is
     * in health points (2 per heart, as the tooltip shows), and range is in blocks.
     */
    public record Buffs(double recovery, double speed, int health, double rate, double damage, int range) {}

    public static Buffs buffs(TamedRavenEntity raven) {
        double recovery = 0.0, speed = 0.0, rate = 0.0, damage = 0.0;
        int health = 0;
        int range = 0;
        // Ravens that are not on a server level, and ravens with no profession, get all-zero buffs
        // without the cache being touched.
        if (!(raven.level() instanceof ServerLevel level) || raven.getProfession() == RavenProfession.NONE) return new Buffs(0, 0, 0, 0, 0, 0);
        RavenCageSavedData.Entry home = RavenCageSavedData.get(level.getServer()).getHomeCage(raven.getUUID());
        // With no home cage, the cage binding is cleared with an empty key and the cached buffs
        // are returned.
        if (home == null) { raven.career().bindArtifactCage(""); return raven.career().cachedArtifacts(); }
        raven.career().bindArtifactCage(home.dimension() + ":" + home.pos().asLong());
        // Parses the stored dimension string back into a dimension key; an unknown dimension gives
        // a null world.
        ServerLevel world = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(home.dimension())));
        // Unloaded cage: keep the last known buffs instead of resetting them
        if (world == null || !world.hasChunkAt(home.pos())) return raven.career().cachedArtifacts();
        // A loaded position without a cage block entity caches zero buffs and returns them.
        if (!(world.getBlockEntity(home.pos()) instanceof RavenCageBlockEntity cage)) { raven.career().cacheArtifacts(new Buffs(0,0,0,0,0,0)); return raven.career().cachedArtifacts(); }
        SimpleContainer inventory = cage.getArtifacts();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (!id.getNamespace().equals("ravens_tower")) continue;
            String path = id.getPath();
            // Size comes from the _big suffix: big adds 0.15 to the percentage buffs, and any
            // other suffix adds 0.05.
            boolean big = path.endsWith("_big");
            double v = big ? 0.15 : 0.05;
            // Every profession except MESSENGER counts as a fighter for the copper, redstone and
            // diamond bonuses.
            boolean fighter = raven.getProfession() != RavenProfession.MESSENGER;
            // Bonuses add up per slot and ignore stack count, so two small copper medallions in
            // separate slots give recovery 0.10.
            if (path.startsWith("medallion_copper_") && fighter) recovery += v;
            if (path.startsWith("medallion_gold_")) speed += v;
            if (path.startsWith("medallion_iron_")) health += big ? 4 : 2;
            if (path.startsWith("medallion_redstone_") && fighter) rate += v;
            if (path.startsWith("medallion_diamond_") && fighter) damage += big ? .30 : .15;
            // The prismarin range bonus applies only to HUNTING ravens.
            if (path.startsWith("artefakt_prismarin_") && raven.getProfession() == RavenProfession.HUNTING) range += big ? 16 : 8;
        }
        Buffs result = new Buffs(recovery, speed, health, rate, damage, range);
        // Caches the new result so that a cage unloaded later still yields these values.
        raven.career().cacheArtifacts(result);
        return result;
    }

    public static RavenSealVariant seal(TamedRavenEntity raven) {
        if (!(raven.level() instanceof ServerLevel level)) return RavenSealVariant.BASIC;
        RavenTowerRecord tower = RavenTowerSavedData.get(level.getServer()).getActiveTowerForRaven(raven);
        // With no active tower, the seal cache is keyed with an empty ID and set to BASIC.
        if (tower == null) { raven.career().cachedSeal(""); raven.career().cacheSeal(RavenSealVariant.BASIC); return RavenSealVariant.BASIC; }
        // Reads the variant cached for this tower's ID, which is the fallback while the seal's
        // chunk is unloaded.
        RavenSealVariant previous = raven.career().cachedSeal(tower.getTowerId().toString());
        ServerLevel world = level.getServer().getLevel(tower.getDimension());
        if (world == null || !world.hasChunkAt(tower.getSealPos())) return previous;
        // A loaded position that holds no wall seal block entity counts as BASIC.
        RavenSealVariant variant = world.getBlockEntity(tower.getSealPos()) instanceof RavenWallSealBlockEntity seal ? seal.getVariant() : RavenSealVariant.BASIC;
        raven.career().cacheSeal(variant);
        return variant;
    }
    private RavenArtifacts() {}
}
