// Stand-in for Minecraft's Shapes: not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/// Shapes as box lists. AND keeps the overlaps of the boxes, OR keeps all boxes.
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final double EPS = 1.0E-7;

    private Shapes() {
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Reversed corners give a negative size, so they yield the empty shape here, whereas
        // Minecraft's Shapes.box throws IllegalArgumentException when a min exceeds its max.
        if (maxX - minX < EPS || maxY - minY < EPS || maxZ - minZ < EPS)
            return EMPTY;
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others)
            all.addAll(s.boxes);
        return all.isEmpty() ? EMPTY : new VoxelShape(all);
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        return joinUnoptimized(a, b, op);
    }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR)
            return or(a, b);
        if (op == BooleanOp.AND) {
            List<AABB> out = new ArrayList<>();
            for (AABB x : a.boxes)
                for (AABB y : b.boxes) {
                    AABB i = intersection(x, y);
                    if (i != null)
                        out.add(i);
                }
            return out.isEmpty() ? EMPTY : new VoxelShape(out);
        }
        throw new UnsupportedOperationException("Only AND and OR are supported by the stand-in");
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !joinUnoptimized(a, b, op).isEmpty();
    }

    private static AABB intersection(AABB x, AABB y) {
        double x0 = Math.max(x.minX, y.minX), y0 = Math.max(x.minY, y.minY), z0 = Math.max(x.minZ, y.minZ);
        double x1 = Math.min(x.maxX, y.maxX), y1 = Math.min(x.maxY, y.maxY), z1 = Math.min(x.maxZ, y.maxZ);
        if (x1 - x0 < EPS || y1 - y0 < EPS || z1 - z0 < EPS)
            return null;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
}
