/*
 * Builds, once at class load, the collision shapes for each furniture piece, with one shape per
 * block cell, for all four horizontal facings. The static block first records every cell of each
 * kind as it stands facing north. It then rotates both the cell offsets and the boxes inside them
 * into east, south and west copies, held in unmodifiable maps. A kind is the index of an asset
 * name in ASSETS, so kind() turns a name into the key that cells() and shape() expect.
 */
package com.quavizo.ravenstower.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Per-cell shapes of the multi-block furniture, keyed by block-local cell and rotated for each horizontal facing.
public final class RavenFurnitureShapes {
    /**
     * Order matters: the index of each name is the kind number used in the add calls below, so
     * reordering or inserting names shifts which shapes belong to which asset.
     */
    public static final List<String> ASSETS = List.of(
            "writing_desk",
            "ravens_archiv",
            "expedition_perch_basic",
            "expedition_perch_subtle",
            "expedition_perch_ornate");

    public record Cell(int x, int y, int z) {
    }

    /**
     * North-facing source shapes per kind; LinkedHashMap keeps the add order, so the rotated maps
     * list cells in the same order.
     */
    private static final Map<Integer, Map<Cell, VoxelShape>> NORTH = new HashMap<>();
    /**
     * Lookup by kind, then facing, then rotated cell; only the four horizontal facings are
     * present.
     */
    private static final Map<Integer, Map<Direction, Map<Cell, VoxelShape>>> ROTATED = new HashMap<>();

    static {
        // Arguments are kind, cell offset x, y, z, then box min and max in block units; a box from
        // 0 to 1 fills the whole cell.
        add(0, 0, 0, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(0, 0, 1, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(0, 0, 2, 0, 0.05625, 0.0, 0.0, 0.70625, 0.1875, 0.296875);
        add(0, 1, 0, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(0, 1, 1, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(0, 1, 2, 0, 0.303125, 0.0, 0.0, 0.88125, 0.1875, 0.296875);

        add(1, -1, 0, 0, 0.06875, 0.0, 0.1625, 1.0, 1.0, 1.0);
        add(1, -1, 1, 0, 0.06875, 0.0, 0.1625, 1.0, 1.0, 1.0);
        add(1, 0, 0, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(1, 0, 1, 0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        add(1, 1, 0, 0, 0.0, 0.0, 0.1625, 0.95, 1.0, 1.0);
        add(1, 1, 1, 0, 0.0, 0.0, 0.1625, 0.95, 1.0, 1.0);

        add(2, 0, 0, 0, 0.01875, 0.0, 0.0125, 0.9875, 1.0, 0.98125);
        add(2, 0, 1, 0, 0.375, 0.0, 0.046875, 0.63125, 0.5125, 0.953125);
        add(3, 0, 0, 0, 0.05, 0.0, 0.05, 0.95, 1.0, 0.95);
        add(3, 0, 1, 0, 0.3875, 0.0, 0.009375, 0.61875, 0.61875, 0.990625);
        add(4, 0, 0, 0, 0.04375, 0.0, 0.0, 0.95, 1.0, 0.99375);
        add(4, 0, 1, 0, 0.1716375, 0.0, 0.0, 0.83305, 0.56875, 0.99375);
        for (int kind = 0; kind < ASSETS.size(); kind++) {
            final EnumMap<Direction, Map<Cell, VoxelShape>> orientations = new EnumMap<>(Direction.class);
            for (Direction facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
                final Map<Cell, VoxelShape> shapes = new LinkedHashMap<>();
                for (var entry : NORTH.get(kind).entrySet()) {
                    final Cell cell = entry.getKey();
                    final Cell rotated = rotate(cell, facing);
                    // A one-element array lets the lambda below accumulate the union, since a
                    // local captured by a lambda cannot be reassigned.
                    final VoxelShape[] shape = {Shapes.empty()};
                    entry.getValue().forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
                        final VoxelShape box = switch (facing) {
                            case NORTH -> Shapes.box(x0, y0, z0, x1, y1, z1);
                            case SOUTH -> Shapes.box(1 - x1, y0, 1 - z1, 1 - x0, y1, 1 - z0);
                            // Rotates a box clockwise about the cell centre: the kind 0 box at
                            // cell (0,0,2), x 0.05625..0.70625 and z 0..0.296875, becomes x
                            // 0.703125..1 and z 0.05625..0.70625 when facing east.
                            case EAST -> Shapes.box(1 - z1, y0, x0, 1 - z0, y1, x1);
                            default -> Shapes.box(z0, y0, 1 - x1, z1, y1, 1 - x0);
                        };
                        shape[0] = Shapes.or(shape[0], box);
                    });
                    shapes.put(rotated, shape[0]);
                }
                orientations.put(facing, Collections.unmodifiableMap(shapes));
            }
            ROTATED.put(kind, orientations);
        }
    }

    private static void add(final int kind, final int x, final int y, final int z, final double minX, final double minY,
            final double minZ, final double maxX, final double maxY, final double maxZ) {
        NORTH.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(new Cell(x, y, z),
                Shapes.box(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Turns a north-facing cell offset to match the box rotation, e.g. (0,0,2) becomes (-2,0,0)
     * facing east and (0,0,-2) facing south.
     */
    private static Cell rotate(final Cell c, final Direction facing) {
        return switch (facing) {
            case SOUTH -> new Cell(-c.x, c.y, -c.z);
            case EAST -> new Cell(-c.z, c.y, c.x);
            case WEST -> new Cell(c.z, c.y, -c.x);
            default -> c;
        };
    }

    /**
     * Throws IllegalArgumentException, with the name as its message, for any name not in ASSETS.
     */
    public static int kind(final String asset) {
        final int kind = ASSETS.indexOf(asset);
        if (kind < 0)
            throw new IllegalArgumentException(asset);
        return kind;
    }

    /**
     * kind must be a value from kind() and facing must be horizontal, otherwise a lookup yields
     * null; the returned set is a view of an unmodifiable map and cannot be changed.
     */
    public static Set<Cell> cells(final int kind, final Direction facing) {
        return ROTATED.get(kind).get(facing).keySet();
    }

    public static VoxelShape shape(final int kind, final Direction facing, final Cell cell) {
        // Cells outside the piece get an empty shape rather than null.
        return ROTATED.get(kind).get(facing).getOrDefault(cell, Shapes.empty());
    }

    private RavenFurnitureShapes() {
    }
}
