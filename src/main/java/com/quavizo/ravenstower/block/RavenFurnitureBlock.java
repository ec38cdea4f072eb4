/*
 * Builds a horizontally facing piece of furniture that spans several block cells: this block sits
 * at the origin cell and holds the block entity, and every other cell holds an invisible
 * RavenFurniturePartBlock. Placement checks that each cell from RavenFurnitureShapes.cells is
 * free, setPlacedBy then fills the non-origin cells with part blocks, and removal clears only the
 * parts that still point back to this origin. Right-click handling branches on the asset string.
 * The writing desk takes candles and can be lit, the desk and the archive open menus, expedition
 * perches open a menu only for the tower owner, and the ornate perch can be lit and put out. LIT
 * raises the light level from 0 to 15.
 */
package com.quavizo.ravenstower.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenWritingCandlePositions;
import com.quavizo.ravenstower.menu.RavenArchiveMenu;
import com.quavizo.ravenstower.menu.RavenExpeditionMenu;
import com.quavizo.ravenstower.menu.RavenWritingMenu;
import com.quavizo.ravenstower.tower.RavenArchiveIndex;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RavenFurnitureBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Only the asset name and the block properties are serialized; kind is not stored, because the
     * constructor derives it again from the asset.
     */
    public static final MapCodec<RavenFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("asset").forGetter(block -> block.asset), propertiesCodec())
            .apply(instance, RavenFurnitureBlock::new));

    public final String asset;
    /**
     * Layout index taken from RavenFurnitureShapes.kind(asset). It chooses the cells and shapes,
     * and it is copied into each part's KIND so that parts and this block can check that they
     * belong together.
     */
    public final int kind;

    public RavenFurnitureBlock(String asset, BlockBehaviour.Properties properties) {
        // Wraps the given properties so that the emitted light follows the LIT state: 15 when lit
        // and 0 otherwise.
        super(properties.lightLevel(s -> s.getValue(LIT) ? 15 : 0));
        this.asset = asset;
        this.kind = RavenFurnitureShapes.kind(asset);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<RavenFurnitureBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The writing desk faces the same way the placer is looking, while every other asset is
        // turned to face back toward the placer.
        Direction direction = asset.equals("writing_desk")
                ? context.getHorizontalDirection()
                : context.getHorizontalDirection().getOpposite();
        // Every cell is checked, including the origin at (0,0,0). Any cell that is above or below
        // build height, in an unloaded chunk, not replaceable, or holding fluid makes this method
        // return null, which cancels the placement.
        for (RavenFurnitureShapes.Cell cell : RavenFurnitureShapes.cells(kind, direction)) {
            BlockPos pos = context.getClickedPos().offset(cell.x(), cell.y(), cell.z());
            if (context.getLevel().isOutsideBuildHeight(pos) || !context.getLevel().hasChunkAt(pos)) {
                return null;
            }
            BlockState state = context.getLevel().getBlockState(pos);
            if (!state.canBeReplaced() || !state.getFluidState().isEmpty()) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, direction);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Parts are placed only on the server; the client receives them through the block updates
        // sent by setBlock.
        if (level.isClientSide()) return;
        for (RavenFurnitureShapes.Cell cell : RavenFurnitureShapes.cells(kind, state.getValue(FACING))) {
            // The origin cell is this block itself, so no part is placed there.
            if (cell.x() == 0 && cell.y() == 0 && cell.z() == 0) {
                continue;
            }
            // Facing and kind are copied so that the part can check it still matches its origin. X
            // and Z are stored plus 2, so cell (-1, 1, 2) becomes local_x 1, local_y 1, local_z 4.
            // Y is stored unshifted, so the layouts need cell y values from 0 to 3 and x and z
            // values from -2 to 2.
            BlockState part = ModBlocks.RAVEN_FURNITURE_PART.get().defaultBlockState()
                    .setValue(RavenFurniturePartBlock.FACING, state.getValue(FACING))
                    .setValue(RavenFurniturePartBlock.KIND, kind)
                    .setValue(RavenFurniturePartBlock.X, cell.x() + 2)
                    .setValue(RavenFurniturePartBlock.Y, cell.y())
                    .setValue(RavenFurniturePartBlock.Z, cell.z() + 2);
            level.setBlock(pos.offset(cell.x(), cell.y(), cell.z()), part, Block.UPDATE_ALL);
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (asset.equals("writing_desk")
                && level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture) {
            // Any item whose block is a candle goes into the slot nearest the hit point. The
            // server returns FAIL if the block entity rejects it, while the client always reports
            // SUCCESS. A candle is used up only outside creative mode.
            if (Block.byItem(stack.getItem()) instanceof CandleBlock) {
                if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
                int slot = RavenWritingCandlePositions.nearest(pos, state.getValue(FACING), hit.getLocation());
                if (!level.isClientSide()) {
                    if (!furniture.insertWritingCandle(slot, stack)) return InteractionResult.FAIL;
                    if (!player.isCreative()) stack.shrink(1);
                    level.playSound(null, pos, SoundEvents.CANDLE_PLACE, SoundSource.BLOCKS, 1f, 1f);
                }
                return InteractionResult.SUCCESS;
            }
            // Flint and steel works on the desk only when at least one candle is in place. If the
            // desk is already lit, the method still returns SUCCESS but uses no durability and
            // plays no sound.
            if (stack.is(Items.FLINT_AND_STEEL) && furniture.candleCount() > 0) {
                if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
                if (!state.getValue(LIT) && !level.isClientSide()) {
                    level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
                    stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
                    level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1f, 1f);
                    level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
                }
                return InteractionResult.SUCCESS;
            }
        }
        // The ornate perch needs no candle to light. The sound pitch is randomized between 0.8 and
        // 1.2.
        if (asset.equals("expedition_perch_ornate") && stack.is(Items.FLINT_AND_STEEL)) {
            if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
            if (!state.getValue(LIT) && !level.isClientSide()) {
                level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1f,
                        level.getRandom().nextFloat() * 0.4F + 0.8F);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
                stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            }
            return InteractionResult.SUCCESS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A sneaking player with an empty main hand and build rights first puts out a lit desk. If
        // the desk is unlit, that player instead takes out the candle nearest the hit. If that
        // slot is empty, the code falls through and opens the writing menu below.
        if (asset.equals("writing_desk")
                && player.isShiftKeyDown()
                && player.getMainHandItem().isEmpty()
                && level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture
                && player.getAbilities().mayBuild) {
            if (state.getValue(LIT)) {
                if (!level.isClientSide()) {
                    level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
                    level.playSound(null, pos, SoundEvents.CANDLE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1f);
                }
                return InteractionResult.SUCCESS;
            }
            int slot = RavenWritingCandlePositions.nearest(pos, state.getValue(FACING), hit.getLocation());
            if (!furniture.candle(slot).isEmpty()) {
                if (!level.isClientSide()) {
                    ItemStack removed = furniture.removeWritingCandle(slot);
                    // If the inventory has no room, the removed candle is dropped at the player
                    // instead.
                    if (!player.getInventory().add(removed)) {
                        player.drop(removed, false, Prediction.SERVER_ONLY);
                    }
                }
                return InteractionResult.SUCCESS;
            }
        }
        // The desk and the archive open their menus on the server only, and both sides return
        // SUCCESS. The archive title uses the index number for this position and the name of the
        // active tower containing it, or an empty string when there is no such tower.
        if (asset.equals("writing_desk") || asset.equals("ravens_archiv")) {
            if (!level.isClientSide()
                    && level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture) {
                ServerLevel serverLevel = (ServerLevel) level;
                RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                        .findActiveTowerContaining(serverLevel.dimension(), pos);
                String towerName = tower == null ? "" : tower.getName();
                Component title = asset.equals("writing_desk")
                        ? Component.translatable("block.ravens_tower.writing_desk")
                        : Component.translatable("gui.ravens_tower.archive.title",
                            RavenArchiveIndex.get(serverLevel).number(serverLevel, pos),
                            towerName
                        );
                // The same asset check runs again inside the menu factory to choose between the
                // writing menu and the archive menu for the same block entity.
                player.openMenu(new SimpleMenuProvider((i, inv, p)
                        -> asset.equals("writing_desk")
                            ? new RavenWritingMenu(i, inv, furniture)
                            : new RavenArchiveMenu(i, inv, furniture), title));
            }
            return InteractionResult.SUCCESS;
        }
        // A perch opened while not sneaking shows its menu only to the owner of the active tower
        // that contains it. Anyone else, or a perch outside every tower, gets FAIL on the server,
        // while the client still returns SUCCESS.
        if (asset.startsWith("expedition_perch_")
                && !player.isShiftKeyDown()) {
            if (!level.isClientSide()
                    && level.getBlockEntity(pos) instanceof RavenFurnitureBlockEntity furniture) {
                ServerLevel serverLevel = (ServerLevel) level;
                RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                        .findActiveTowerContaining(serverLevel.dimension(), pos);
                if (tower == null || !tower.getOwnerId().equals(player.getUUID())) {
                    return InteractionResult.FAIL;
                }
                player.openMenu(new SimpleMenuProvider(
                        (i, inv, p) -> new RavenExpeditionMenu(i, inv, furniture),
                        RavenExpeditionNames.get(serverLevel).displayName(serverLevel, tower, pos, asset)
                ));
            }
            return InteractionResult.SUCCESS;
        }
        // This branch is reached only while sneaking, because the branch above already handles
        // non-sneaking use of every perch. It puts out the ornate perch and does nothing if the
        // perch is already unlit.
        if (asset.equals("expedition_perch_ornate")
                && player.isShiftKeyDown()
                && player.getMainHandItem().isEmpty()) {
            if (!player.getAbilities().mayBuild) return InteractionResult.FAIL;
            if (state.getValue(LIT) && !level.isClientSide()) {
                level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1f);
                level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            }
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    /**
     * Removes only the blocks at this layout's cells that are part blocks whose origin is this
     * center and whose kind and facing match. A part belonging to some other furniture at one of
     * these positions is left in place.
     */
    public void removeParts(Level level, BlockPos center, BlockState centerState) {
        for (RavenFurnitureShapes.Cell cell : RavenFurnitureShapes.cells(kind, centerState.getValue(FACING))) {
            if (cell.x() == 0 && cell.y() == 0 && cell.z() == 0) {
                continue;
            }
            BlockPos pos = center.offset(cell.x(), cell.y(), cell.z());
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof RavenFurniturePartBlock part
                    && part.origin(pos, state).equals(center)
                    && state.getValue(RavenFurniturePartBlock.KIND) == kind
                    && state.getValue(FACING) == centerState.getValue(FACING)) {
                level.removeBlock(pos, false);
            }
        }
    }

    /**
     * The parts are removed first and then the default neighbour handling runs. This means the
     * origin disappearing from any cause clears the whole piece.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        removeParts(level, pos, state);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the origin cell's share of the combined shape is returned; each part returns its
        // own cell's share.
        return RavenFurnitureShapes.shape(kind, state.getValue(FACING), new RavenFurnitureShapes.Cell(0, 0, 0));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RavenFurnitureBlockEntity(pos, state);
    }
}
