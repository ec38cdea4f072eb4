// Stand-in for Minecraft's IronBarsBlock (bars and panes): not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A thin post that connects to its four sides: to sturdy faces, other bars and panes and walls.
public class IronBarsBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the four sides, while the real block also has WATERLOGGED.
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    public static BooleanProperty property(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> null;
        };
    }

    public final boolean attachsTo(BlockState state, boolean faceSturdy) {
        // Any sturdy face attaches here, while the real method also rejects exceptions such as
        // leaves and matches walls by tag, not by class.
        return faceSturdy || state.getBlock() instanceof IronBarsBlock || state.getBlock() instanceof WallBlock;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        BlockPos pos = context.getClickedPos();
        for (Direction d : new Direction[] { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            BlockPos n = pos.relative(d);
            BlockState ns = context.getLevel().getBlockState(n);
            state = state.setValue(property(d), attachsTo(ns, ns.isFaceSturdy(context.getLevel(), n, d.getOpposite())));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        BooleanProperty p = property(direction);
        if (p == null)
            return state;
        return state.setValue(p, attachsTo(neighborState,
                neighborState.isFaceSturdy(level, neighborPos, direction.getOpposite())));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Block.box(7, 0, 7, 9, 16, 9);
        if (state.getValue(NORTH))
            shape = Shapes.or(shape, Block.box(7, 0, 0, 9, 16, 7));
        if (state.getValue(SOUTH))
            shape = Shapes.or(shape, Block.box(7, 0, 9, 9, 16, 16));
        if (state.getValue(WEST))
            shape = Shapes.or(shape, Block.box(0, 0, 7, 7, 16, 9));
        if (state.getValue(EAST))
            shape = Shapes.or(shape, Block.box(9, 0, 7, 16, 16, 9));
        return shape;
    }
}
