// Stand-in for Minecraft's NetherPortalBlock: not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Carries entities between the overworld and the nether.
public class NetherPortalBlock extends Block implements Portal {
    private static final int SEARCH_RADIUS = 16;

    private static final VoxelShape SHAPE = Block.box(0, 0, 6, 16, 16, 10);

    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /// The other of overworld and nether, at the entity's position scaled by 8 (divided going
    /// into the nether): in the nearest portal within 16 blocks there, else in a new one (two
    /// portal blocks on an obsidian block) built at that spot.
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toNether = !level.dimension().equals(Level.NETHER);
        ServerLevel destination = level.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        if (destination == null)
            return null;
        double scale = toNether ? 1.0 / 8.0 : 8.0;
        BlockPos target = BlockPos.containing(entity.getX() * scale,
                Mth.clamp(entity.getY(), destination.getMinY() + 1, destination.getMaxY() - 2), entity.getZ() * scale);
        BlockPos exit = findPortal(destination, target);
        if (exit == null) {
            exit = target;
            destination.setBlock(exit.below(), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
            destination.setBlock(exit, defaultBlockState(), Block.UPDATE_ALL);
            destination.setBlock(exit.above(), defaultBlockState(), Block.UPDATE_ALL);
        }
        return new TeleportTransition(destination, Vec3.atBottomCenterOf(exit));
    }

    /// The nearest portal block within the search radius, walked down to the bottom of its column.
    private static BlockPos findPortal(ServerLevel level, BlockPos target) {
        BlockPos best = null;
        for (int cx = (target.getX() - SEARCH_RADIUS) >> 4; cx <= (target.getX() + SEARCH_RADIUS) >> 4; cx++) {
            for (int cz = (target.getZ() - SEARCH_RADIUS) >> 4; cz <= (target.getZ() + SEARCH_RADIUS) >> 4; cz++) {
                for (PoiRecord poi : level.getPoiManager().getInChunk(type -> true, new ChunkPos(cx, cz),
                        PoiManager.Occupancy.ANY).toList()) {
                    BlockPos p = poi.getPos();
                    if (Math.abs(p.getX() - target.getX()) <= SEARCH_RADIUS && Math.abs(p.getZ() - target.getZ()) <= SEARCH_RADIUS
                            && (best == null || p.distSqr(target) < best.distSqr(target)))
                        best = p;
                }
            }
        }
        while (best != null && level.getBlockState(best.below()).getBlock() instanceof NetherPortalBlock)
            best = best.below();
        return best;
    }
}
