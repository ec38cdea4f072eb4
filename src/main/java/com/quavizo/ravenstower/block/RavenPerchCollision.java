/*
 * Computes where a perch's support block lies and the part of a perch's collision outline that
 * reaches into that support block. getSupportShape builds the variant's outline for a NORTH-facing
 * perch from pixel measurements and keeps only the slice lying one block south. It then turns that
 * slice to the requested facing and shifts it into the support block's own coordinates.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.tower.RavenCageVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RavenPerchCollision {
    private RavenPerchCollision() {
    }

    /**
     * The two helpers are inverses: getPerchBlockPos(getSupportBlockPos(p, f), f) returns p.
     */
    public static BlockPos getSupportBlockPos(BlockPos perchPos, Direction facing) {
        return perchPos.relative(facing.getOpposite());
    }

    public static BlockPos getPerchBlockPos(BlockPos supportPos, Direction facing) {
        return supportPos.relative(facing);
    }

    public static VoxelShape getSupportShape(Direction facing, RavenCageVariant variant) {
        // Measurements are pixels for a NORTH-facing perch, with X taken from the block's centre
        // line and Z running from the centre outward past the south edge.
        VoxelShape northShape = switch (variant) {
            case BASIC -> {
                yield box(-1.7, 9, 1, 1.6, 10, 22.9);
            }
            case SUBTLE -> Shapes.or(
                    box(-1.7, 9.4, 1, -1, 10, 22.9),
                    box(0.9, 9.4, 1, 1.6, 10, 22.9)
            );
            case ORNATE -> Shapes.or(
                    box(-1.6, 9.4, 1, -0.6, 10, 22.9),
                    box(-1.4, 9.3, 1, -0.8, 10.1, 22.9),
                    box(0.7, 9.3, 1, 1.3, 10.1, 22.9),
                    box(0.5, 9.4, 1, 1.5, 10, 22.9)
            );
        };
        VoxelShape shape = northShape;
        // Keeps only the slice inside the block one step south. For BASIC, box gives X 0.4 to
        // 0.60625, Y 0.5625 to 0.625 and Z 0.5625 to 1.93125, and the intersection leaves Z 1 to
        // 1.93125.
        shape = Shapes.join(shape, Shapes.box(0, 0, 1, 1, 1, 2), BooleanOp.AND);
        shape = rotate(shape, facing);

        Direction extension = facing.getOpposite();
        // Moves the slice one block against the extension so its coordinates are local to the
        // support block: the BASIC NORTH slice ends up at Z 0 to 0.93125.
        return shape.move(-extension.getStepX(), 0, -extension.getStepZ()).optimize();
    }

    private static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Converts pixels to block units. X is mirrored around the centre, so minX feeds the
        // larger bound, and Z is measured southward from the centre.
        return Shapes.box(
                0.5 - maxX / 16.0,
                minY / 16.0,
                0.5 + minZ / 16.0,
                0.5 - minX / 16.0,
                maxY / 16.0,
                0.5 + maxZ / 16.0
        );
    }

    private static VoxelShape rotate(VoxelShape shape, Direction facing) {
        VoxelShape result = Shapes.empty();

        // Turns each box about the vertical line through the block centre: SOUTH by a half turn,
        // EAST and WEST by quarter turns, while UP and DOWN keep the NORTH layout.
        for (AABB box : shape.toAabbs()) {
            VoxelShape rotatedPiece = switch (facing) {
                case SOUTH -> Shapes.box(
                        1 - box.maxX, box.minY, 1 - box.maxZ,
                        1 - box.minX, box.maxY, 1 - box.minZ
                );
                case EAST -> Shapes.box(
                        1 - box.maxZ, box.minY, box.minX,
                        1 - box.minZ, box.maxY, box.maxX
                );
                case WEST -> Shapes.box(
                        box.minZ, box.minY, 1 - box.maxX,
                        box.maxZ, box.maxY, 1 - box.minX
                );
                case NORTH, UP, DOWN -> Shapes.create(box);
            };
            result = Shapes.or(result, rotatedPiece);
        }

        return result;
    }
}
