/*
 * Keeps a client-side registry of small flame points, which renderers refresh each frame and the
 * client tick turns into particles. submit converts a point on a bone to world coordinates and
 * stores it under the source block and bone name, replacing the earlier entry for that key.
 * clientTick spawns flame and smoke particles at each stored point. It drops entries not refreshed
 * within 2 game ticks or whose block entity is gone. Both methods share the map and the level it
 * belongs to, and a change of level clears the map.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.RenderPassInfo;
import com.quavizo.ravenstower.platform.event.ClientTickEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * GeckoLib-compatible small flame for Raven's Tower flame sources.
 */
public final class RavenSmallFlame {
    private record Key(BlockPos blockPos, String boneName) {
    }

    private record Source(Vec3 position, boolean soul, long lastSeenTick) {
    }

    /**
     * Keyed by block and bone, so each frame overwrites an entry instead of adding one. The map
     * therefore holds at most one point per bone per block.
     */
    private static final Map<Key, Source> SOURCES = new HashMap<>();
    private static ClientLevel currentLevel;

    private RavenSmallFlame() {
    }

    public static void submit(RenderPassInfo<?> renderPassInfo, String boneName, boolean soul, float localOffsetY) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        // Entries from a previous level refer to that level's blocks, so the map is emptied before
        // recording.
        if (currentLevel != level) {
            SOURCES.clear();
            currentLevel = level;
        }

        Vec3 sourcePos = renderPassInfo.getGeckolibData(DataTickets.POSITION);
        if (sourcePos == null) return;

        // The pose matrix maps bone-local space to camera-relative space, and adding the camera
        // position gives world space. Example: camera (10, 64, 5) plus transformed offset (1,
        // -0.5, 2) gives (11, 63.5, 7).
        Vector3f offset = renderPassInfo.poseStack().last().pose()
                .transformPosition(new Vector3f(0f, localOffsetY, 0f));
        Vec3 cameraPos = renderPassInfo.cameraState().pos;
        Vec3 flamePos = new Vec3(offset.x + cameraPos.x, offset.y + cameraPos.y, offset.z + cameraPos.z);
        SOURCES.put(new Key(BlockPos.containing(sourcePos), boneName), new Source(flamePos, soul, level.getGameTime()));
    }

    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A new or absent level resets the map and skips particles for this tick.
        if (level == null || currentLevel != level) {
            SOURCES.clear();
            currentLevel = level;
            return;
        }
        // While paused, entries are neither aged out nor used.
        if (minecraft.isPaused()) return;

        long now = level.getGameTime();
        Iterator<Map.Entry<Key, Source>> iterator = SOURCES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Source source = entry.getValue();
            // Example: a source last seen at tick 100 survives at tick 102 but is removed at tick
            // 103, since 103 − 100 = 3 exceeds 2.
            if (now - source.lastSeenTick() > 2 || level.getBlockEntity(entry.getKey().blockPos()) == null) {
                iterator.remove();
                continue;
            }

            Vec3 pos = source.position();
            RandomSource random = level.getRandom();
            // Per tick, each live source has a 1 in 4 chance of a flame and, independently, a 1 in
            // 20 chance of smoke.
            if (random.nextInt(4) == 0) {
                Particle flame = minecraft.particleEngine.createParticle(
                        source.soul() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SMALL_FLAME,
                        pos.x, pos.y + 0.04, pos.z, 0.0D, 0.0D, 0.0D);
                if (flame != null) {
                    // Soul flames are shrunk to 0.25 and ordinary flames to 0.5, and only when a
                    // particle was actually created.
                    flame.scale(source.soul() ? 0.25F : 0.5F);
                }
            }
            if (random.nextInt(20) == 0) {
                Particle smoke = minecraft.particleEngine.createParticle(
                        ParticleTypes.SMOKE,
                        pos.x, pos.y + 0.02, pos.z, 0.0D, 0.01D, 0.0D);
                if (smoke != null) {
                    smoke.scale(0.35F);
                }
            }
        }
    }
}
