/*
 * Implements a hatch built on the vanilla door, in two variants. The small variant is a single
 * block, with the door's two-half placement, breaking and neighbour-update logic switched off; the
 * large variant keeps that logic and spans two blocks. Opening and closing go through the block
 * entity stored at the lower half, which calls passage() to flip OPEN, while clicks and redstone
 * do not change OPEN directly. Collision shapes depend on the colliding entity: inside
 * planPassage, a closed hatch that the planning raven may open reports its open shape, so route
 * computation can pass through it.
 */
package com.quavizo.ravenstower.block;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.block.entity.RavenHatchBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.RavenTowerKeyItem;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A door-based hatch that ravens can pass through; the large variant spans two blocks.
public class RavenHatchBlock extends DoorBlock implements EntityBlock {
    /**
     * True when at least one side of the hatch lacks support at placement; it adds side walls and
     * moves the closed panel to the front and back edges.
     */
    public static final BooleanProperty CORNER = BooleanProperty.create("corner");
    public final String style;
    public final boolean large;
    /**
     * Raven whose route is being computed on this thread, read only by getCollisionShape and set
     * only inside planPassage.
     */
    private static final ThreadLocal<AbstractRavenEntity> PLANNING_RAVEN = new ThreadLocal<>();

    /**
     * Only tamed ravens qualify; since && binds tighter than ||, messengers may use any hatch,
     * while cargo and hunting ravens need the large one.
     */
    public boolean canUse(final AbstractRavenEntity raven) {
        if (!raven.isTamed())
            return false;
        final var profession = raven.getProfession();
        return profession == RavenProfession.MESSENGER
                || large && (profession == RavenProfession.CARGO || profession == RavenProfession.HUNTING);
    }

    /**
     * Runs operation with raven marked as planning on this thread, then restores the previous
     * raven even if the operation throws, so nested calls unwind correctly and the slot is cleared
     * when the outermost call ends.
     */
    public static <T> T planPassage(final AbstractRavenEntity raven, final Supplier<T> operation) {
        final AbstractRavenEntity previous = PLANNING_RAVEN.get();
        PLANNING_RAVEN.set(raven);
        try {
            return operation.get();
        } finally {
            if (previous == null)
                PLANNING_RAVEN.remove();
            else
                PLANNING_RAVEN.set(previous);
        }
    }

    public RavenHatchBlock(final String style, final boolean large, final BlockBehaviour.Properties properties) {
        super(BlockSetType.OAK, properties);
        this.style = style;
        this.large = large;
        registerDefaultState(defaultBlockState().setValue(CORNER, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(CORNER);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext c) {
        // Large hatches use the door's placement, which returns null when the block above cannot
        // be replaced; small ones start from the default state.
        BlockState s = large ? super.getStateForPlacement(c)
                : defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
        if (s == null)
            return null;
        // Faces the player for both variants, overriding any facing the door placement chose.
        s = s.setValue(FACING, c.getHorizontalDirection().getOpposite());
        // Side points along the hatch's width; facing north it is east, so the east and west
        // neighbours are tested.
        final Direction side = s.getValue(FACING).getClockWise();
        final boolean left = !hasSide(c.getLevel(), c.getClickedPos(), side);
        final boolean right = !hasSide(c.getLevel(), c.getClickedPos(), side.getOpposite());
        return s.setValue(CORNER, left || right);
    }

    /**
     * A side counts as supported only if every neighbour on it has a sturdy face toward the hatch
     * or is iron bars, a wall or another hatch. Small hatches test one block and large hatches two
     * stacked; the first unsupported level returns false.
     */
    private boolean hasSide(final Level level, final BlockPos origin, final Direction side) {
        for (int y = 0; y < (large ? 2 : 1); y++) {
            final BlockPos pos = origin.above(y).relative(side);
            final BlockState state = level.getBlockState(pos);
            if (!state.isFaceSturdy(level, pos, side.getOpposite()) && !(state.getBlock() instanceof IronBarsBlock)
                    && !(state.getBlock() instanceof WallBlock)
                    && !(state.getBlock() instanceof RavenHatchBlock))
                return false;
        }
        return true;
    }

    @Override
    public void setPlacedBy(final Level l, final BlockPos p, final BlockState s, final LivingEntity e,
            final ItemStack stack) {
        // Only the large hatch lets the door place its upper half.
        if (large)
            super.setPlacedBy(l, p, s, e, stack);
    }

    @Override
    protected boolean canSurvive(final BlockState s, final LevelReader l, final BlockPos p) {
        // The door's floor check is not used: small hatches and lower halves always survive, and
        // an upper half survives only while this block sits below it.
        return !large || s.getValue(HALF) == DoubleBlockHalf.LOWER || l.getBlockState(p.below()).is(this);
    }

    @Override
    protected BlockState updateShape(final BlockState s, final LevelReader l, final ScheduledTickAccess a,
            final BlockPos p, final Direction d, final BlockPos n, final BlockState ns, final RandomSource r) {
        // Small hatches keep their state unchanged, so the door's pairing with an upper half never
        // removes them.
        return large ? super.updateShape(s, l, a, p, d, n, ns, r) : s;
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state,
            final Player player) {
        if (large)
            return super.playerWillDestroy(level, pos, state, player);
        // Small hatches skip the door's half handling and only play break effects and emit the
        // destroy event.
        spawnDestroyParticles(level, pos, state);
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(player, state));
        return state;
    }

    // Redstone must not drive the hatch, so neighbour updates are ignored.
    @Override
    protected void neighborChanged(final BlockState s, final Level l, final BlockPos p, final Block b,
            final Orientation o, final boolean moving) {
    }

    /**
     * Maps either half of a large hatch to its lower block, where the block entity lives; small
     * hatches keep the default lower half and map to themselves.
     */
    public BlockPos origin(final BlockPos p, final BlockState s) {
        return large && s.getValue(HALF) == DoubleBlockHalf.UPPER ? p.below() : p;
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
            final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        // A tower key is handed the click as if used on the block, taking precedence over normal
        // door use.
        if (stack.getItem() instanceof RavenTowerKeyItem key)
            return key.useOn(new UseOnContext(player, hand, hit));
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState s, final Level l, final BlockPos p,
            final Player player,
            final BlockHitResult hit) {
        // Only the server toggles, through the block entity at the lower half, passing the exact
        // hit point; returning SUCCESS on both sides also keeps the door's own click toggle from
        // running.
        if (!l.isClientSide() && l.getBlockEntity(origin(p, s)) instanceof RavenHatchBlockEntity hatch)
            hatch.toggle(hit.getLocation());
        return InteractionResult.SUCCESS;
    }

    /**
     * Expects the lower position and does nothing if that block is no longer this hatch; for large
     * hatches it also sets the upper half when present.
     */
    public void passage(final Level l, final BlockPos p, final boolean open) {
        final BlockState s = l.getBlockState(p);
        if (!s.is(this))
            return;
        l.setBlock(p, s.setValue(OPEN, open), Block.UPDATE_ALL);
        if (large && l.getBlockState(p.above()).is(this))
            l.setBlock(p.above(), l.getBlockState(p.above()).setValue(OPEN, open), Block.UPDATE_ALL);
    }

    @Override
    protected VoxelShape getShape(final BlockState s, final BlockGetter l, final BlockPos p,
            final CollisionContext c) {
        // The outline always uses the closed shape, whatever OPEN holds.
        return shape(s, false);
    }

    @Override
    protected VoxelShape getBlockSupportShape(final BlockState s, final BlockGetter l, final BlockPos p) {
        // Support uses the corner walls and no panel, regardless of the real state, so what
        // neighbours can rest on stays the same when the hatch opens or its corner flag differs.
        return shape(s.setValue(CORNER, true), true);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        boolean open = state.getValue(OPEN);
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof AbstractRavenEntity raven) {
            final var profession = raven.getProfession();
            // Cargo and hunting ravens can never pass a small hatch, so they get the closed shape
            // even when it is open.
            if (!large && (profession == RavenProfession.CARGO || profession == RavenProfession.HUNTING))
                return shape(state, false);
            // A closed hatch counts as open only during planPassage for this same raven, and only
            // when the raven may use the hatch and the block entity agrees it can open
            // automatically; a missing block entity keeps it closed.
            if (!open && PLANNING_RAVEN.get() == raven && canUse(raven)
                    && level.getBlockEntity(origin(pos, state)) instanceof RavenHatchBlockEntity hatch
                    && hatch.canAutomaticallyOpen(raven))
                open = true;
        }
        return shape(state, open);
    }

    private VoxelShape shape(final BlockState s, final boolean open) {
        // Shapes are built for north in pixels, starting with two posts at the left and right
        // edges of the centre line, z 7 to 9.
        VoxelShape shape = Shapes.or(Block.box(0, 0, 7, 1, 16, 9), Block.box(15, 0, 7, 16, 16, 9));
        if (s.getValue(CORNER))
            shape = Shapes.or(shape, Block.box(0, 0, 0, 1, 16, 16), Block.box(15, 0, 0, 16, 16, 16));
        // Closed adds panels: corner hatches get two panels at the front and back edges between
        // the side walls, plain ones a single panel on the centre line.
        if (!open)
            shape = s.getValue(CORNER)
                    ? Shapes.or(shape, Block.box(1, 0, 0, 15, 16, 2), Block.box(1, 0, 14, 15, 16, 16))
                    : Shapes.or(shape, Block.box(1, 0, 7, 15, 16, 9));
        if (s.getValue(FACING) == Direction.NORTH)
            return shape;
        final VoxelShape[] rotated = {Shapes.empty()};
        // Rotates each box with the same mapping as the furniture shapes; facing east, the centre
        // panel at x 1/16..15/16, z 7/16..9/16 becomes x 7/16..9/16, z 1/16..15/16.
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            final AABB box = switch (s.getValue(FACING)) {
                case SOUTH -> new AABB(1 - x1, y0, 1 - z1, 1 - x0, y1, 1 - z0);
                case EAST -> new AABB(1 - z1, y0, x0, 1 - z0, y1, x1);
                default -> new AABB(z0, y0, 1 - x1, z1, y1, 1 - x0);
            };
            rotated[0] = Shapes.or(rotated[0], Shapes.create(box));
        });
        return rotated[0];
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos p, final BlockState s) {
        // Only the lower half owns a block entity, which is why callers go through origin().
        return s.getValue(HALF) == DoubleBlockHalf.LOWER ? new RavenHatchBlockEntity(p, s) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level l, final BlockState s,
            final BlockEntityType<T> type) {
        // Ticks only on the server and only for the hatch's own block entity type.
        return !l.isClientSide() && type == ModBlockEntities.RAVEN_HATCH.get()
                ? (level, pos, state, be) -> RavenHatchBlockEntity.tick(level, pos, state, (RavenHatchBlockEntity) be)
                : null;
    }
}
