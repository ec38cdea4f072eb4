/*
 * Finds where a raven sits on perches, expedition perches and cages by reading a bone's pivot from
 * the block's GeckoLib geo.json model on the classpath. The pivot is converted from model pixels
 * to block units with X mirrored, rotated about Y by the block's facing and placed relative to the
 * block's bottom centre. Expedition perch seats are then snapped to a nearby collision top, and
 * cage seats to the interior floor, being rejected if they sit more than 0.125 blocks off it.
 * Pivots, including failed lookups, are cached per asset and bone.
 */
package com.quavizo.ravenstower.entity.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.block.RavenFurnitureBlock;
import com.quavizo.ravenstower.block.RavenPerchBlock;
import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

public final class RavenWorkplacePlacement {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Failed reads are stored as empty, so a broken model is read and logged only once; access
     * goes through the synchronized getLocalPivot.
     */
    private static final Map<String, Optional<Vec3>> PIVOT_CACHE = new HashMap<>();

    private RavenWorkplacePlacement() {
    }

    public static Optional<Vec3> getMessengerSeat(Level level, BlockPos blockPos) {
        return getPerchSeat(level, blockPos, "messenger");
    }

    public static Optional<Vec3> getCargoSeat(Level level, BlockPos blockPos) {
        return getPerchSeat(level, blockPos, "cargo");
    }

    /**
     * Expedition perch furniture always uses its "raven" bone whatever lookupBone says; ordinary
     * perches use the messenger or cargo bone of their own model.
     */
    private static Optional<Vec3> getPerchSeat(Level level, BlockPos blockPos, String lookupBone) {
        if (level.hasChunkAt(blockPos) && level.getBlockEntity(blockPos) instanceof RavenFurnitureBlockEntity furniture
                && furniture.asset().startsWith("expedition_perch_")) {
            return getLocalPivot(furniture.asset(), "raven")
                    .map(local -> toWorldPosition(blockPos,
                            furniture.getBlockState().getValue(RavenFurnitureBlock.FACING), local))
                    .map(seat -> expeditionSupport(level, seat));
        }
        if (!level.hasChunkAt(blockPos)
                || !(level.getBlockEntity(blockPos) instanceof RavenPerchBlockEntity perch)) {
            return Optional.empty();
        }

        Direction facing = perch.getBlockState().getValue(RavenPerchBlock.FACING);
        return getLocalPivot(perch.getModelName(), lookupBone)
                .map(local -> toWorldPosition(blockPos, facing, local));
    }

    // Sucht die Oberkante einer Kollisionsfläche direkt unter oder über dem Sitzpunkt.
    private static Vec3 expeditionSupport(Level level, Vec3 seat) {
        // The seat height stays unchanged when no collision top lies within 0.125 blocks.
        double bestY = seat.y;
        double bestDistance = Double.POSITIVE_INFINITY;
        // A thin probe of ±0.01 blocks horizontally and ±0.125 vertically, so only shapes right at
        // the seat column are gathered.
        AABB reach = new AABB(seat.x - 0.01, seat.y - 0.125, seat.z - 0.01,
                seat.x + 0.01, seat.y + 0.125, seat.z + 0.01);
        for (VoxelShape shape : level.getBlockCollisions(null, reach)) {
            for (AABB box : shape.toAabbs()) {
                // Only boxes whose horizontal footprint contains the seat can carry it.
                if (seat.x < box.minX || seat.x > box.maxX || seat.z < box.minZ || seat.z > box.maxZ) {
                    continue;
                }
                double distance = Math.abs(box.maxY - seat.y);
                // Closest top face wins; a seat at y 64.5 over a box topping at 64.4375 moves down
                // to 64.4375.
                if (distance <= 0.125 && distance < bestDistance) {
                    bestDistance = distance;
                    bestY = box.maxY;
                }
            }
        }
        return new Vec3(seat.x, bestY, seat.z);
    }

    /**
     * Käfig-Modelle besitzen ihre Sitz-Bone auf dem Boden der Innenkammer; der
     * geometrische Innenboden bestimmt die Ruhehöhe.
     */
    public static Optional<Vec3> getCageRestPosition(Level level, BlockPos blockPos) {
        if (!level.hasChunkAt(blockPos)
                || !(level.getBlockEntity(blockPos) instanceof RavenCageBlockEntity cage)) {
            return Optional.empty();
        }
        String asset = "raven_cage_" + cage.getVariant().getAssetName();
        Direction facing = cage.getBlockState().getValue(RavenCageBlock.FACING);
        return getLocalPivot(asset, "raven")
                .map(local -> toWorldPosition(blockPos, facing, local))
                .flatMap(seat -> {
                    // Interior bounds depend on the variant's ordinal, so reordering the variants
                    // changes the floor looked up here.
                    AABB box = RavenCageCollision.getInteriorBounds(blockPos, facing,
                            cage.getVariant().ordinal());
                    // 0.125 blocks is two model pixels of allowed mismatch between the seat bone
                    // and the interior floor.
                    if (Math.abs(seat.y - box.minY) > 0.125) {
                        LOGGER.warn("Käfig-Sitzpunkt liegt nicht am Boden: {}", blockPos);
                        return Optional.empty();
                    }
                    return Optional.of(new Vec3(seat.x, box.minY, seat.z));
                });
    }

    private static synchronized Optional<Vec3> getLocalPivot(String asset, String lookupBone) {
        String cacheKey = asset + ":" + lookupBone;
        return PIVOT_CACHE.computeIfAbsent(cacheKey,
                key -> readLocalPivot(asset, lookupBone));
    }

    private static Optional<Vec3> readLocalPivot(String asset, String lookupBone) {
        String resourcePath = "/assets/ravens_tower/geckolib/models/block/" + asset + ".geo.json";
        try (InputStream input = RavenWorkplacePlacement.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IllegalStateException("Modelldatei fehlt: " + resourcePath);
            }
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                // Only the first geometry entry of the model is read.
                JsonObject geometry = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
                JsonArray boneArray = geometry.getAsJsonArray("bones");
                Map<String, JsonObject> bones = new HashMap<>();
                for (JsonElement bone : boneArray) {
                    JsonObject jsonBone = bone.getAsJsonObject();
                    // Bones are indexed by name; a repeated name keeps the later bone.
                    bones.put(jsonBone.get("name").getAsString(), jsonBone);
                }

                JsonObject cursor = bones.get(lookupBone);
                if (cursor == null) {
                    throw new IllegalStateException("Bone fehlt: " + lookupBone);
                }

                // Die Sitzposition ist nur exakt, solange weder der Seat-Bone
                // noch einer seiner Eltern gedreht ist.
                int remainingBones = bones.size() + 1;
                // Walks from the seat bone up through its parents; the counter allows one step
                // more than there are bones, so a parent cycle throws instead of looping forever.
                while (cursor != null) {
                    if (--remainingBones < 0) {
                        throw new IllegalStateException("Zyklische Bone-Hierarchie");
                    }
                    if (cursor.has("rotation")) {
                        JsonArray rotation = cursor.getAsJsonArray("rotation");
                        for (JsonElement axis : rotation) {
                            // Any axis turned by more than 1.0e-6 rejects the whole lookup,
                            // because the raw pivot would then be wrong.
                            if (Math.abs(axis.getAsDouble()) > 1.0e-6) {
                                throw new IllegalStateException("Gedrehter Sitz-Bone oder Eltern-Bone: "
                                        + cursor.get("name").getAsString());
                            }
                        }
                    }
                    if (!cursor.has("parent")) {
                        break;
                    }
                    String parentName = cursor.get("parent").getAsString();
                    cursor = bones.get(parentName);
                    if (cursor == null) {
                        throw new IllegalStateException("Eltern-Bone fehlt: " + parentName);
                    }
                }

                // The pivot comes from the seat bone itself; parent pivots are not added.
                JsonArray pivot = bones.get(lookupBone).getAsJsonArray("pivot");
                // Pivot in Modellpixeln: X wird gespiegelt, alles in Blockeinheiten umgerechnet.
                return Optional.of(new Vec3(-pivot.get(0).getAsDouble() / 16.0,
                        pivot.get(1).getAsDouble() / 16.0,
                        pivot.get(2).getAsDouble() / 16.0));
            }
        } catch (Exception exception) {
            // Every failure, including the checks thrown above and malformed JSON, ends up as an
            // empty result that stays cached.
            LOGGER.warn("Raven-Sitzposition konnte nicht geladen werden: {} / {}", asset, lookupBone,
                    exception);
            return Optional.empty();
        }
    }

    /**
     * Rotates the local offset about the Y axis for the block's facing; NORTH and every other
     * value keep it as is.
     */
    private static Vec3 toWorldPosition(BlockPos origin, Direction facing, Vec3 local) {
        Vec3 rotated = switch (facing) {
            // For EAST a local (0.25, 0.5, -0.1) becomes (0.1, 0.5, 0.25).
            case EAST -> new Vec3(-local.z, local.y, local.x);
            case SOUTH -> new Vec3(-local.x, local.y, -local.z);
            case WEST -> new Vec3(local.z, local.y, -local.x);
            default -> local;
        };
        // The offset is relative to the block's bottom centre, hence +0.5 on X and Z only.
        return rotated.add(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
    }
}
