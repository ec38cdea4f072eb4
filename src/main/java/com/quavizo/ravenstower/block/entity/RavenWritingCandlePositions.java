/*
 * Reads the writing desk's model file once, when the class loads, to find where each of four
 * candle bones sits relative to the block, then turns those offsets into world positions for a
 * given block and facing. For each candle bone the loader walks its parent chain, rejects any
 * chain with a rotation, and keeps the bone's pivot converted from model pixels to blocks.
 * position rotates a stored offset around the block's horizontal center, and nearest compares the
 * rotated points against a hit location to pick one candle.
 */
package com.quavizo.ravenstower.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavizo.ravenstower.RavensTower;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class RavenWritingCandlePositions {
    /**
     * An index into this array is the candle index that position accepts and nearest returns.
     */
    public static final String[] BONES = {"candles1", "candles2", "candles3", "candles4"};
    /**
     * Filled once. An entry stays null when its bone is absent, and every entry is null when
     * loading fails.
     */
    private static final Vec3[] LOCAL = load();

    private RavenWritingCandlePositions() {
    }

    private static Vec3[] load() {
        Vec3[] result = new Vec3[BONES.length];
        try (InputStream input = RavenWritingCandlePositions.class.getResourceAsStream(
                "/assets/ravens_tower/geckolib/models/block/writing_desk.geo.json")) {
            if (input == null) {
                throw new IOException("Writing desk model missing");
            }
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonArray bones = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonArray("minecraft:geometry")
                        .get(0)
                        .getAsJsonObject()
                        .getAsJsonArray("bones");
                Map<String, JsonObject> source = new HashMap<>();
                for (JsonElement value : bones) {
                    JsonObject bone = value.getAsJsonObject();
                    source.put(bone.get("name").getAsString(), bone);
                }
                for (int index = 0; index < BONES.length; index++) {
                    JsonObject bone = source.get(BONES[index]);
                    // A missing bone leaves its slot null, so position reports no anchor for that
                    // index.
                    if (bone == null) {
                        continue;
                    }
                    // A parent chain with more steps than there are bones must revisit a bone, so
                    // this countdown turns a parent loop into an error instead of an endless walk.
                    int remaining = source.size() + 1;
                    JsonObject cursor = bone;
                    while (cursor != null) {
                        if (--remaining < 0) {
                            throw new IOException("Cyclic bone hierarchy");
                        }
                        if (cursor.has("rotation")) {
                            for (JsonElement value : cursor.getAsJsonArray("rotation")) {
                                // The pivot is used without applying any rotation, so a rotated
                                // ancestor anywhere above the candle aborts the load.
                                if (Math.abs(value.getAsDouble()) > 1.0E-6) {
                                    throw new IOException("Rotated candle ancestor");
                                }
                            }
                        }
                        // An unknown parent name yields null and ends the walk, just as a root
                        // bone does.
                        cursor = cursor.has("parent") ? source.get(cursor.get("parent").getAsString()) : null;
                    }
                    JsonArray pivot = bone.getAsJsonArray("pivot");
                    // Pixels become blocks by dividing by 16, and X is mirrored. A pivot of [4,
                    // 10, -2] gives (-0.25, 0.625, -0.125).
                    result[index] = new Vec3(-pivot.get(0).getAsDouble() / 16.0,
                            pivot.get(1).getAsDouble() / 16.0, pivot.get(2).getAsDouble() / 16.0);
                }
            }
        } catch (Exception error) {
            RavensTower.LOGGER.warn("Writing candle anchors unavailable", error);
            // Any failure, even on a later bone, discards the anchors already read, so the array
            // is never left half-loaded.
            result = new Vec3[BONES.length];
        }
        return result;
    }

    public static Vec3 position(BlockPos pos, Direction facing, int index) {
        if (index < 0 || index >= LOCAL.length || LOCAL[index] == null) {
            return null;
        }
        Vec3 point = LOCAL[index];
        // Offsets are stored for the default facing. EAST maps (x, y, z) to (-z, y, x), so (-0.25,
        // 0.625, -0.125) becomes (0.125, 0.625, -0.25). Facings not listed, including UP and DOWN,
        // keep the offset unchanged.
        Vec3 rotated = switch (facing) {
            case SOUTH -> new Vec3(-point.x, point.y, -point.z);
            case WEST -> new Vec3(point.z, point.y, -point.x);
            case EAST -> new Vec3(-point.z, point.y, point.x);
            default -> point;
        };
        // The offset is measured from the horizontal center of the block's bottom face, so only X
        // and Z get the half-block shift.
        return rotated.add(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public static int nearest(BlockPos pos, Direction facing, Vec3 hit) {
        // Stays -1 when no candle has an anchor, for example after a failed load.
        int selected = -1;
        double best = Double.MAX_VALUE;
        for (int index = 0; index < BONES.length; index++) {
            Vec3 position = position(pos, facing, index);
            // The strict comparison keeps the lower index when two candles are equally close.
            if (position != null && position.distanceToSqr(hit) < best) {
                best = position.distanceToSqr(hit);
                selected = index;
            }
        }
        return selected;
    }
}
