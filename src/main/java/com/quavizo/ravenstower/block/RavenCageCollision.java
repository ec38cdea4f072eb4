/*
 * Splits a cage model, authored as cuboids in sixteenth-of-a-block units, into per-block collision
 * pieces keyed by each block's offset from the cage block. A static initializer fills two tables
 * for each variant, one for the walls, floor and roof and one for the door, so the door can be
 * dropped from a cell on its own. A lookup returns one cell's piece, optionally merged with its
 * door piece, turned from the north-facing layout to the cage facing, and rotateCell turns cell
 * offsets the same way. Interior bounds come from the inner faces of the same cuboids.
 */
package com.quavizo.ravenstower.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RavenCageCollision {
    /**
     * Applied before the division by 16, so at 1.0 one model unit is one sixteenth of a block.
     */
    public static final double MODEL_SCALE = 1.0;

    /**
     * Block offset of a cell from the cage block, in the unrotated north-facing layout.
     */
    public record Key(int x, int y, int z) {}

    /**
     * Maps a variant number to its cell-to-shape table. Tables are filled once by the static block
     * and only read afterwards, and each shape is in its own cell's 0..1 space.
     */
    private static final Map<Integer, Map<Key, VoxelShape>> FIXED_SHAPES = new HashMap<>();
    private static final Map<Integer, Map<Key, VoxelShape>> DOOR_SHAPES = new HashMap<>();

    private RavenCageCollision() {
    }

    static {
        // Every variant uses the same cuboid set, moved by a small offset in model units; variant
        // 0 is not moved.
        buildVariant(0, 0.0, 0.0, 0.0);
        buildVariant(1, -0.38379, 0.59207, 0.06995);
        buildVariant(2, -0.34230, 0.41837, 0.23321);
    }

    private static void buildVariant(int variant, double px, double py, double pz) {
        Map<Key, VoxelShape> fixed = new HashMap<>();
        Map<Key, VoxelShape> door = new HashMap<>();
        FIXED_SHAPES.put(variant, fixed);
        DOOR_SHAPES.put(variant, door);

        // Floor slab. For variant 0 its minY of -0.37858 is raised to 0 by the clamp in
        // addShifted, so no piece lands in cell y = -1.
        addShifted(fixed, px, py, pz, -22.14909, -0.37858, -6.28889, 22.26276, 0.76262, 22.81181);

        addShifted(fixed, px, py, pz, -22.86999, -0.35171, -7.23990, -21.52248, 30.44847, 23.17528);

        addShifted(fixed, px, py, pz, 22.04694, -0.35171, -7.23990, 23.33028, 30.44847, 23.17528);

        addShifted(fixed, px, py, pz, -21.58665, -0.35171, 21.89194, 22.04694, 30.44847, 23.17528);

        addShifted(fixed, px, py, pz, -22.86999, -0.35171, -7.23990, -12.60326, 30.44847, -5.82822);

        addShifted(fixed, px, py, pz, 13.06355, -0.35171, -7.23990, 23.33028, 30.44847, -5.82822);

        addShifted(fixed, px, py, pz, -21.58665, 24.67343, -7.23990, 22.04694, 30.44847, -5.95656);

        // Roof slab across the full outer x and z extent.
        addShifted(fixed, px, py, pz, -22.86999, 29.16513, -7.23990, 23.33028, 30.44847, 23.17528);

        // Door panel across the front opening, kept in its own table so shapeForLocalCell can
        // leave it out.
        addShifted(door, px, py, pz, -14.01494, 0.93163, -7.43240, 12.61438, 24.67343, -5.76405);
    }

    /**
     * Union over every variant and both tables, so it can include cells that one variant leaves
     * empty. The returned set is unmodifiable.
     */
    public static Set<Key> cells() {
        Set<Key> cells = new HashSet<>();
        FIXED_SHAPES.values().forEach(m -> cells.addAll(m.keySet()));
        DOOR_SHAPES.values().forEach(m -> cells.addAll(m.keySet()));
        return Set.copyOf(cells);
    }

    /** All current cells plus the full top layer of the 3x3 footprint. */
    public static Set<Key> legacyCells() {
        // Copied into a HashSet because cells() returns an unmodifiable set.
        Set<Key> cells = new HashSet<>(cells());
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) cells.add(new Key(x, 2, z));
        }
        return Set.copyOf(cells);
    }

    private static void addShifted(Map<Key, VoxelShape> out, double px, double py, double pz,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Only minY is clamped at 0, which keeps pieces from reaching below the cage block; all
        // other bounds are just shifted.
        addModelCuboid(out, minX+px, Math.max(0.0, minY+py), minZ+pz, maxX+px, maxY+py, maxZ+pz);
    }

    public static AABB getInteriorBounds(net.minecraft.core.BlockPos cagePos, net.minecraft.core.Direction facing, int variant) {
        double px=0, py=0, pz=0;
        // These offsets must match the ones passed to buildVariant, or the bounds drift away from
        // the walls. Any other variant gets no offset.
        if (variant == 1) { px=-0.38379; py=0.59207; pz=0.06995; }
        else if (variant == 2) { px=-0.34230; py=0.41837; pz=0.23321; }

        double factor = 0.0625;
        // Inner faces: ML is the right wall's min x, MR the left wall's max x, MB the door's back
        // face and MT the back wall's front face. YB is the floor top and YT the roof underside.
        double ML = 22.04694 + px, MR = -21.52248 + px, MB = -5.76405 + pz, MT = 21.89194 + pz;
        double YB = 0.76262 + py, YT = 29.16513 + py;
        // Space enclosed by the walls, floor and roof, in block units (x mirrored, centred on the cage block).
        VoxelShape authored = Shapes.box(
            -ML * factor + 0.5, YB * factor, MB * factor + 0.5,
            -MR * factor + 0.5, YT * factor, MT * factor + 0.5
        );
        // Turned about the cage block's centre, then the overall bounds are moved to world
        // coordinates at cagePos.
        return rotateShape(authored, facing).bounds().move(cagePos.getX(), cagePos.getY(), cagePos.getZ());
    }

    public static VoxelShape shapeForLocalCell(int localX, int localY, int localZ,
            Direction facing, boolean doorCollidable, int variant) {
        Key key = new Key(localX, localY, localZ);
        // A cell absent from both tables, or holding only a door piece while doorCollidable is
        // false, yields an empty shape.
        VoxelShape local = FIXED_SHAPES.get(variant).get(key);
        if (doorCollidable) {
            VoxelShape door = DOOR_SHAPES.get(variant).get(key);
            if (door != null) local = local == null ? door : Shapes.joinUnoptimized(local, door, BooleanOp.OR);
        }
        if (local == null) return Shapes.empty();
        return rotateShape(local, facing);
    }

    private static void addModelCuboid(Map<Key, VoxelShape> out, double ax1, double ay1,
            double az1, double ax2, double ay2, double az2) {
        double scale = MODEL_SCALE / 16.0D;
        // Model x is mirrored, so the cuboid's max x gives the block's min x. For the floor, x
        // -22.14909..22.26276 becomes x1 = 0.5 - 1.39142 = -0.89142 and x2 = 0.5 + 1.38432 =
        // 1.88432.
        double x1 = 0.5D - ax2 * scale;
        double y1 = ay1 * scale;
        double z1 = 0.5D + az1 * scale;
        double x2 = 0.5D - ax1 * scale;
        double y2 = ay2 * scale;
        double z2 = 0.5D + az2 * scale;

        int minX = floorCell(x1), minY = floorCell(y1), minZ = floorCell(z1);
        // nextDown keeps a max lying exactly on a block edge from claiming the next cell, so x2 =
        // 2.0 gives cell 1, not 2. The floor's x1 -0.89142 and x2 1.88432 give cells -1 to 1.
        int maxX = floorCell(Math.nextDown(x2));
        int maxY = floorCell(Math.nextDown(y2));
        int maxZ = floorCell(Math.nextDown(z2));
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
            // Clips the cuboid to this cell in the cell's own 0..1 space. In cell x = -1 the floor
            // runs from 0.10858 to 1.
            double fx1 = Math.max(0, x1-x), fy1 = Math.max(0, y1-y), fz1 = Math.max(0, z1-z);
            double fx2 = Math.min(1, x2-x), fy2 = Math.min(1, y2-y), fz2 = Math.min(1, z2-z);
            // A cuboid that only touches a face of this cell adds nothing there.
            if (fx2 <= fx1 || fy2 <= fy1 || fz2 <= fz1) continue;
            Key key = new Key(x, y, z);
            VoxelShape cell = Shapes.box(fx1, fy1, fz1, fx2, fy2, fz2);
            VoxelShape previous = out.get(key);
            // Several cuboids can share a cell, such as the floor and a wall, so their pieces are
            // joined with OR.
            out.put(key, previous == null ? cell : Shapes.joinUnoptimized(previous, cell, BooleanOp.OR));
        }
    }

    private static int floorCell(double value) {
        // Math.floor rather than a cast, so -0.89 maps to cell -1 and not 0.
        return (int) Math.floor(value);
    }

    public static Key rotateCell(Key key, Direction facing) {
        // Quarter turns about the cage block's vertical axis, matching rotateShape. For example,
        // EAST sends (1, y, 0) to (0, y, 1).
        return switch (facing) {
            case NORTH -> key;
            case EAST -> new Key(-key.z(), key.y(), key.x());
            case SOUTH -> new Key(-key.x(), key.y(), -key.z());
            case WEST -> new Key(key.z(), key.y(), -key.x());
            default -> throw new IllegalArgumentException("Cage facing must be horizontal");
        };
    }

    private static VoxelShape rotateShape(VoxelShape shape, Direction facing) {
        // Each box is turned about the block centre in x and z, and y is left alone. Facings that
        // are not horizontal fall to the default and keep their coordinates.
        if (facing == Direction.NORTH) return shape;
        VoxelShape result = Shapes.empty();
        for (AABB b : shape.toAabbs()) {
            double x1, z1, x2, z2;
            switch (facing) {
                case EAST -> {
                    // x' = 1 - z and z' = x, the in-block form of rotateCell's EAST mapping. Min
                    // and max trade places on the negated axis.
                    x1 = 1 - b.maxZ; z1 = b.minX; x2 = 1 - b.minZ; z2 = b.maxX;
                }
                case SOUTH -> {
                    x1 = 1 - b.maxX; z1 = 1 - b.maxZ; x2 = 1 - b.minX; z2 = 1 - b.minZ;
                }
                case WEST -> {
                    x1 = b.minZ; z1 = 1 - b.maxX; x2 = b.maxZ; z2 = 1 - b.minX;
                }
                default -> {
                    x1 = b.minX; z1 = b.minZ; x2 = b.maxX; z2 = b.maxZ;
                }
            }
            VoxelShape rotated = Shapes.box(x1, b.minY, z1, x2, b.maxY, z2);
            result = result.isEmpty() ? rotated : Shapes.joinUnoptimized(result, rotated, BooleanOp.OR);
        }
        return result;
    }
}
