/*
 * Implements a two-by-two wall seal made of four blocks that share one facing. Only the lower-left
 * part carries the block entity that binds the seal to a tower record in the server's saved data.
 * getStateForPlacement checks space, support and tower conflicts, and setPlacedBy fills in the
 * other three parts and creates or reactivates the record. The removal paths for player breaking,
 * lost support, explosions and other removals update the record and clear the sibling parts
 * through removeOtherParts. A portal-protection flag on the main block entity blocks mining,
 * explosion damage and support-loss removal.
 */
package com.quavizo.ravenstower.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.block.entity.RavenWallSealBlockEntity;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.platform.PlayerBreakableBlock;
import com.quavizo.ravenstower.tower.RavenSealRemovalResult;
import com.quavizo.ravenstower.tower.RavenSealVariant;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;
import com.quavizo.ravenstower.tower.RavenTowerStatus;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RavenWallSealBlock extends HorizontalDirectionalBlock implements EntityBlock, PlayerBreakableBlock {

    /**
     * Says which quarter of the seal a block is. Combined with FACING, it lets any part find the
     * main part through getMainPos.
     */
    public static final EnumProperty<RavenWallSealPart> PART = EnumProperty.create("part", RavenWallSealPart.class);
    /**
     * Serializes the variant by its enum constant name, so an unknown name makes valueOf throw
     * during decoding.
     */
    public static final MapCodec<RavenWallSealBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.xmap(RavenSealVariant::valueOf, RavenSealVariant::name).fieldOf("variant")
                    .forGetter(RavenWallSealBlock::getVariant), propertiesCodec())
            .apply(instance, RavenWallSealBlock::new));

    /**
     * Re-entrancy guard for removeOtherParts. It is set while sibling parts are being removed, so
     * their removal callbacks return early instead of touching the tower record again or
     * recursing. It lives on the block instance, which every placed seal of this variant shares.
     */
    private boolean removingLinkedParts;
    /**
     * Each shape is a three-pixel slab against the side facing the wall, the face opposite FACING;
     * for NORTH that is Z from 13 to 16 pixels.
     */
    private static final VoxelShape NORTH_SHAPE = Block.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SOUTH_SHAPE = Block.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape WEST_SHAPE = Block.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST_SHAPE = Block.box(0, 0, 0, 3, 16, 16);

    private final RavenSealVariant variant;

    public RavenWallSealBlock(RavenSealVariant variant, BlockBehaviour.Properties properties) {
        super(properties);
        this.variant = variant;

        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, RavenWallSealPart.LOWER_LEFT));
    }

    @Override
    protected MapCodec<RavenWallSealBlock> codec() {
        return CODEC;
    }

    public RavenSealVariant getVariant() {
        return variant;
    }

    /**
     * The direction to the right of a viewer looking at the seal's front: FACING NORTH gives WEST.
     */
    public static Direction getRightDirection(BlockState state) {
        return state.getValue(FACING).getCounterClockWise();
    }

    /**
     * Inverts getPartPos by stepping back along the right direction and then down. Example: a
     * NORTH-facing UPPER_RIGHT part at (-1, 65, 0) steps one block east and one down to the main
     * part at (0, 64, 0).
     */
    public static BlockPos getMainPos(BlockPos pos, BlockState state) {
        RavenWallSealPart part = state.getValue(PART);
        Direction right = getRightDirection(state);
        return pos.relative(right, -part.getHorizontalOffset()).below(part.getVerticalOffset());
    }

    /**
     * Offsets are measured from the lower-left main part, so mainState only needs the right
     * FACING. Example: a main part at (0, 64, 0) facing NORTH puts UPPER_RIGHT at (-1, 65, 0).
     */
    public static BlockPos getPartPos(BlockPos mainPos, BlockState mainState, RavenWallSealPart part) {
        return mainPos.relative(getRightDirection(mainState), part.getHorizontalOffset())
                .above(part.getVerticalOffset());
    }

    /**
     * Checks all four target positions before any block is set. Placement is refused when any part
     * would be outside build height, in an unloaded chunk, on a non-replaceable block, or without
     * a sturdy wall behind it.
     */
    private boolean canPlaceAllParts(BlockPlaceContext context, BlockState mainState) {
        Level level = context.getLevel();
        BlockPos mainPos = context.getClickedPos();

        for (RavenWallSealPart part : RavenWallSealPart.values()) {
            BlockPos partPos = getPartPos(mainPos, mainState, part);

            if (level.isOutsideBuildHeight(partPos)
                    || !level.hasChunkAt(partPos)
                    || !level.getBlockState(partPos).canBeReplaced()) {
                return false;
            }

            BlockState partState = mainState.setValue(PART, part);
            if (!partState.canSurvive(level, partPos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returning null cancels the placement. On the server, the player's inventory menu is resent
     * to their client so its view matches the server after the refused placement.
     */
    private BlockState rejectPlacement(BlockPlaceContext context) {
        if (context.getLevel() instanceof ServerLevel && context.getPlayer() instanceof ServerPlayer player) {
            player.inventoryMenu.sendAllDataToRemote();
        }
        return null;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the clicked face, so the seal points away from the wall it was placed on;
        // clicks on floors and ceilings are refused.
        Direction facing = context.getClickedFace();
        if (!facing.getAxis().isHorizontal()) {
            return rejectPlacement(context);
        }

        BlockState state = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PART, RavenWallSealPart.LOWER_LEFT);

        if (!canPlaceAllParts(context, state)) {
            return rejectPlacement(context);
        }

        // The client only does the geometry checks. Tower records are read through the server,
        // which makes the final decision.
        if (!(context.getLevel() instanceof ServerLevel serverLevel)) {
            return state;
        }

        RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
        Player player = context.getPlayer();
        BlockPos placementPos = context.getClickedPos();
        // A record already at this spot may be reused only by its owner, and only once it is
        // dormant. If the owner's active record points here but the block is air, its seal has
        // gone missing, so the record is first marked dormant.
        RavenTowerRecord existing = data.findExistingTowerAt(serverLevel.dimension(), placementPos);
        if (existing != null) {
            if (player != null
                    && existing.isOwnedBy(player.getUUID())
                    && existing.isActive()
                    && serverLevel.getBlockState(placementPos).isAir()) {
                data.markDormant(existing.getTowerId(), player.getUUID());
            }
            if (player == null
                    || !existing.isOwnedBy(player.getUUID())
                    || existing.getStatus() != RavenTowerStatus.DORMANT) {
                return rejectPlacement(context);
            }
        }

        // Resolves conflicts one at a time. A conflicting tower of the same player whose seal
        // chunk is loaded but no longer holds a seal is marked dormant, and the search repeats;
        // any other conflict refuses placement. The existing record's id is excluded so that
        // reusing it does not conflict with itself.
        while (true) {
            RavenTowerRecord conflict = data.findConflictingTower(
                    serverLevel.dimension(),
                    placementPos,
                    existing == null ? null : existing.getTowerId()
            );
            if (conflict == null) {
                break;
            }

            BlockPos oldSealPos = conflict.getSealPos();
            boolean missingOwnSeal = player != null
                    && conflict.isOwnedBy(player.getUUID())
                    && serverLevel.hasChunkAt(oldSealPos)
                    && !(serverLevel.getBlockState(oldSealPos).getBlock() instanceof RavenWallSealBlock);
            if (missingOwnSeal && data.markDormant(conflict.getTowerId(), player.getUUID())) {
                continue;
            }
            return rejectPlacement(context);
        }

        // Also refuses placement when any of the four part positions lies inside an active tower.
        for (RavenWallSealPart part : RavenWallSealPart.values()) {
            BlockPos partPos = getPartPos(placementPos, state, part);
            if (data.findActiveTowerContaining(serverLevel.dimension(), partPos) != null) {
                return rejectPlacement(context);
            }
        }

        return state;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The wall is the block opposite FACING, and its face pointing toward the seal must be
        // sturdy.
        Direction facing = state.getValue(FACING);
        BlockPos supportPos = pos.relative(facing.getOpposite());
        return level.getBlockState(supportPos).isFaceSturdy(level, supportPos, facing);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case NORTH -> NORTH_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower-left part gets a block entity; the other parts reach it through
        // getMainPos.
        if (state.getValue(PART) != RavenWallSealPart.LOWER_LEFT) {
            return null;
        }
        return new RavenWallSealBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Portal protection makes the seal impossible to mine. Otherwise, the fixed progress per
        // tick ignores tool and player speed and needs about 150 ticks (7.5 seconds at 20 ticks
        // per second) to reach 1.
        if (isPortalProtected(level, pos, state)) {
            return 0.0F;
        }

        return 0.006666667F;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // The item places the lower-left part. The other three parts are set here on the server
        // only, in space that getStateForPlacement already checked.
        if (!level.isClientSide() && state.getValue(PART) == RavenWallSealPart.LOWER_LEFT) {
            for (RavenWallSealPart part : RavenWallSealPart.values()) {
                if (part == RavenWallSealPart.LOWER_LEFT) {
                    continue;
                }

                BlockPos partPos = getPartPos(pos, state, part);
                level.setBlock(partPos, state.setValue(PART, part), Block.UPDATE_ALL);
            }
        }

        // Binds the seal to a tower only when a player placed it and the main block entity exists.
        // This player's earlier record at this position is reactivated first. If some other record
        // still sits here, nothing is bound; otherwise a new unnamed tower is created.
        if (level instanceof ServerLevel serverLevel
                && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RavenWallSealBlockEntity seal) {
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = data.reactivateTowerAt(player.getUUID(), serverLevel.dimension(), pos);
            if (tower == null) {
                if (data.findExistingTowerAt(serverLevel.dimension(), pos) != null) {
                    return;
                }
                tower = data.createTower(player.getUUID(), serverLevel.dimension(), pos, "");
            }
            seal.bindTower(tower.getTowerId());

            // Opens the naming menu at once, with the position copied to an immutable value before
            // the lambda captures it.
            if (placer instanceof ServerPlayer serverPlayer) {
                UUID placedTowerId = tower.getTowerId();
                BlockPos placedSealPos = pos.immutable();
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new RavenTowerNameMenu(
                                containerId,
                                inventory,
                                ContainerLevelAccess.create(serverLevel, placedSealPos),
                                placedTowerId
                        ),
                        Component.translatable("gui.ravens_tower.tower_name.title")
                ));
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // Only a sneaking click does anything here; a normal click passes on.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        // Any part can be clicked. The structure counts only if its resolved main part is this
        // block, is really the lower-left part and faces the same way.
        BlockPos mainPos = getMainPos(pos, state);
        BlockState mainState = level.getBlockState(mainPos);

        if (!mainState.is(this)
                || mainState.getValue(PART) != RavenWallSealPart.LOWER_LEFT
                || mainState.getValue(FACING) != state.getValue(FACING)) {
            return InteractionResult.FAIL;
        }

        // The client reports success right away; only the server checks the record and spawns the
        // item.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(mainPos) instanceof RavenWallSealBlockEntity seal
                && seal.getTowerId() != null) {
            RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                    .getTower(seal.getTowerId());

            // The bound record must be active, belong to the clicking player, and point at this
            // exact seal in this dimension.
            if (tower == null
                    || !tower.isActive()
                    || !tower.isOwnedBy(player.getUUID())
                    || !tower.getDimension().equals(serverLevel.dimension())
                    || !tower.getSealPos().equals(mainPos)) {
                return InteractionResult.FAIL;
            }

            // Hands out a small seal of the matching variant, bound to the tower id and named
            // after the tower when it has a name. The wall seal itself stays in place.
            ItemStack smallSeal = ModItems.getSmallSeal(variant).createBoundStack(tower.getTowerId());
            if (!tower.getName().isBlank()) {
                smallSeal.set(
                        DataComponents.ITEM_NAME,
                        Component.translatable("item.ravens_tower.bound_seal", tower.getName())
                );
            }

            // The drop spawns at the clicked part's centre, pushed 0.65 blocks out of the front
            // face: an EAST-facing part at (10, 64, 5) gives (11.15, 64.5, 5.5).
            Direction facing = state.getValue(FACING);
            ItemEntity drop = new ItemEntity(
                    serverLevel,
                    pos.getX() + 0.5 + facing.getStepX() * 0.65,
                    pos.getY() + 0.5,
                    pos.getZ() + 0.5 + facing.getStepZ() * 0.65,
                    smallSeal
            );
            drop.setDefaultPickUpDelay();
            serverLevel.addFreshEntity(drop);
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.FAIL;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // While the seal is protected, the state comes back unchanged and the base handling is
        // skipped.
        if (isPortalProtected(level, pos, state)) {
            return state;
        }

        if (level instanceof ServerLevel serverLevel) {
            BlockPos mainPos = getMainPos(pos, state);
            RavenTowerSavedData data = RavenTowerSavedData.get(serverLevel.getServer());
            RavenTowerRecord tower = null;

            // The tower is found through the main part's bound id, or failing that by position. It
            // only counts when its seal position is this seal's main part in this dimension.
            if (level.getBlockEntity(mainPos) instanceof RavenWallSealBlockEntity seal && seal.getTowerId() != null) {
                tower = data.getTower(seal.getTowerId());
            }
            if (tower == null) {
                tower = data.findExistingTowerAt(serverLevel.dimension(), mainPos);
            }
            if (tower != null
                    && tower.getDimension().equals(serverLevel.dimension())
                    && tower.getSealPos().equals(mainPos)) {
                // Defenders are alerted against the breaker before the record decides the outcome.
                // Only the OWNER_DROP result yields the seal block item, and not when the player
                // prevents block drops.
                RavenTowerDefense.alert(serverLevel, tower, player);
                RavenSealRemovalResult result = data.handlePlayerSealRemoval(tower.getTowerId(), player.getUUID());
                if (result == RavenSealRemovalResult.OWNER_DROP && !player.preventsBlockDrops()) {
                    popResource(serverLevel, pos, new ItemStack(this.asItem()));
                }
            }
            // Runs whether or not a record matched, so the sibling parts go with the broken one
            // either way.
            removeOtherParts(level, pos, state);
        }

        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void playerDestroy(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.server.level.ServerPlayer player,
            BlockPos pos,
            BlockState state,
            BlockEntity blockEntity,
            ItemStack destroyedWith
    ) {
        // Keeps the mining stat and the exhaustion of the base version but spawns no loot, so a
        // player break drops only what playerWillDestroy drops.
        player.awardStat(Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);
    }

    private void removeOtherParts(Level level, BlockPos brokenPos, BlockState brokenState) {
        // Removes the other three parts. Each is checked for this block, the same facing and the
        // expected part, so unrelated blocks and a neighbouring seal are left alone.
        if (removingLinkedParts) {
            return;
        }

        // The flag stays set while removeBlock triggers affectNeighborsAfterRemoval for each
        // sibling, which then returns early. The finally block clears the flag even if a removal
        // throws.
        removingLinkedParts = true;
        try {
            BlockPos mainPos = getMainPos(brokenPos, brokenState);

            for (RavenWallSealPart part : RavenWallSealPart.values()) {
                BlockPos partPos = getPartPos(mainPos, brokenState, part);
                if (partPos.equals(brokenPos)) {
                    continue;
                }

                BlockState partState = level.getBlockState(partPos);
                if (partState.is(this)
                        && partState.getValue(FACING) == brokenState.getValue(FACING)
                        && partState.getValue(PART) == part) {
                    level.removeBlock(partPos, false);
                }
            }
        } finally {
            removingLinkedParts = false;
        }
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // Only a change to the wall behind matters. Removal is deferred to a tick because this
        // method only gets a LevelReader, while tick gets the ServerLevel needed to update the
        // record and remove blocks.
        if (directionToNeighbour == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            ticks.scheduleTick(pos, this, 1);
        }

        return super.updateShape(state, level, ticks, pos, directionToNeighbour, neighbourPos, neighbourState, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A protected seal is checked again every 20 ticks instead of being removed, so it falls
        // once protection ends if the wall is still gone.
        if (isPortalProtected(level, pos, state)) {
            level.scheduleTick(pos, this, 20);
            return;
        }

        if (!state.canSurvive(level, pos)) {
            // Support is gone, so the matching record is found the same way as in
            // playerWillDestroy and marked destroyed before the blocks disappear.
            BlockPos mainPos = getMainPos(pos, state);
            RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
            RavenTowerRecord tower = null;

            if (level.getBlockEntity(mainPos) instanceof RavenWallSealBlockEntity seal && seal.getTowerId() != null) {
                tower = data.getTower(seal.getTowerId());
            }
            if (tower == null) {
                tower = data.findExistingTowerAt(level.dimension(), mainPos);
            }
            if (tower != null
                    && tower.getDimension().equals(level.dimension())
                    && tower.getSealPos().equals(mainPos)) {
                data.markDestroyed(tower.getTowerId());
            }
            // Block break particles and sound
            level.levelEvent(2001, pos, getId(state));
            // Siblings are removed first under the guard, then this block; by the time its own
            // removal callback runs, no sibling parts are left to remove.
            removeOtherParts(level, pos, state);
            level.removeBlock(pos, false);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            boolean movedByPiston
    ) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Handles removals that bypass the player and support paths, such as explosions, by
        // marking an active record destroyed and clearing the siblings. The guard check comes
        // after super, so neighbour updates still happen during linked removal while the record
        // work is not repeated.
        if (removingLinkedParts) {
            return;
        }

        BlockPos mainPos = getMainPos(pos, state);
        RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
        // Only the position lookup is used here, with no block entity check.
        RavenTowerRecord tower = data.findExistingTowerAt(level.dimension(), mainPos);
        if (tower != null && tower.isActive()) {
            data.markDestroyed(tower.getTowerId());
        }
        removeOtherParts(level, pos, state);
    }

    @Override
    protected void onExplosionHit(
            BlockState state,
            ServerLevel level,
            BlockPos pos,
            Explosion explosion,
            BiConsumer<ItemStack, BlockPos> onHit
    ) {
        if (isPortalProtected(level, pos, state)) {
            return;
        }

        // Explosions that only trigger blocks leave the seal alone. Any other kind removes it with
        // no drops, and affectNeighborsAfterRemoval then updates the record and removes the other
        // parts.
        if (explosion.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) {
            return;
        }

        level.removeBlock(pos, false);
    }

    private boolean isPortalProtected(BlockGetter level, BlockPos pos, BlockState state) {
        // Every part defers to the main part's block entity, so protecting the main part protects
        // the whole seal.
        BlockPos mainPos = getMainPos(pos, state);
        return level.getBlockEntity(mainPos) instanceof RavenWallSealBlockEntity seal
                && seal.isPortalProtected();
    }

    @Override
    public boolean onDestroyedByPlayer(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            boolean willHarvest,
            FluidState fluid
    ) {
        // Refuses the player break while protected, matching the zero destroy progress.
        if (isPortalProtected(level, pos, state)) {
            return false;
        }

        return true;
    }
}
