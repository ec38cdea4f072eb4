/*
 * Holds the state of one raven perch: up to four decorative candles, an optional glass pane, a
 * one-time owner, a number within a tower, an optional custom name and a reserved courier. Every
 * mutator runs only on the server, then calls setChanged and sends a block update so clients
 * receive the whole saved tag through getUpdateTag. Whether a candle slot exists depends on the
 * perch variant, whether it is a reception perch, and whether the slot's candle box would overlap
 * the placed pane. serverTick and preRemoveSideEffects keep the support block and the perch
 * registry in step with the perch's position in an active tower.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenPerchBlock;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenExpeditionNames;
import com.quavizo.ravenstower.tower.RavenPerchSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RavenPerchBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Four candle slots indexed like the pivot tables in isCandleSlotAvailable; both null and an
     * empty stack mean the slot is free, and each stored stack holds one item.
     */
    private final ItemStack[] placedCandles = new ItemStack[4];
    private ItemStack placedGlassPane = ItemStack.EMPTY;

    public int getPlacedCandleCount() {
        int count = 0;
        for (ItemStack candle : placedCandles) {
            if (candle != null && !candle.isEmpty()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns a copy, so callers cannot change the stored stack; an index that is out of range,
     * missing for this variant or blocked by the pane yields an empty stack.
     */
    public ItemStack getPlacedCandle(int index) {
        if (!isCandleSlotAvailable(index)) {
            return ItemStack.EMPTY;
        }

        ItemStack candle = placedCandles[index];
        return candle == null ? ItemStack.EMPTY : candle.copy();
    }

    /**
     * Fills the lowest-indexed slot that is both available and empty with a one-item copy of the
     * stack, and returns false when there is no level, on the client, for an empty stack, for an
     * item that is not a candle block, or when no slot fits.
     */
    public boolean insertCandle(ItemStack stack) {
        if (level == null || level.isClientSide() || stack.isEmpty() || !(Block.byItem(stack.getItem()) instanceof CandleBlock)) {
            return false;
        }

        for (int i = 0; i < placedCandles.length; i++) {
            if (isCandleSlotAvailable(i) && (placedCandles[i] == null || placedCandles[i].isEmpty())) {
                placedCandles[i] = stack.copyWithCount(1);
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                return true;
            }
        }

        return false;
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null until the first setOwnerId call on the server; after that it cannot change through this
     * class.
     */
    private UUID ownerId;
    private UUID numberingTowerId;
    /**
     * Zero means the perch has no number; setPerchNumber only accepts values of 1 or more.
     */
    private int perchNumber;
    private String customPerchName = "";
    /**
     * Guest id of the raven currently holding this reception perch, or null when it is free.
     */
    private UUID courierGuest;

    public RavenPerchBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RAVEN_PERCH.get(), pos, blockState);
    }

    public String getModelName() {
        return ((RavenPerchBlock) getBlockState().getBlock()).getModelName();
    }

    public String getVariantId() {
        return ((RavenPerchBlock) getBlockState().getBlock()).getVariant().getId();
    }

    public boolean isReception() {
        return ((RavenPerchBlock) getBlockState().getBlock()).isReception();
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public boolean isOwner(Player player) {
        // Uses the player's id as the receiver, so a null owner gives false rather than an
        // exception.
        return player.getUUID().equals(ownerId);
    }

    public void setOwnerId(UUID ownerId) {
        if (level == null || level.isClientSide() || this.ownerId != null || ownerId == null) {
            return;
        }

        this.ownerId = ownerId;
        sync();
    }

    public UUID getNumberingTowerId() {
        return numberingTowerId;
    }

    public int getPerchNumber() {
        return perchNumber;
    }

    public void setPerchNumber(UUID towerId, int perchNumber) {
        if (level == null || level.isClientSide() || towerId == null || perchNumber < 1) {
            return;
        }

        // Skips the save and client update when the same tower has already given the same number.
        if (Objects.equals(numberingTowerId, towerId) && this.perchNumber == perchNumber) {
            return;
        }

        numberingTowerId = towerId;
        this.perchNumber = perchNumber;
        sync();
    }

    public String getCustomPerchName() {
        return customPerchName;
    }

    public UUID getCourierGuest() {
        return courierGuest;
    }

    /**
     * Grants the perch when it is free or already held by the same guest. A different holder is
     * displaced only when the tower data still has an entry for it and that entry is marked dead;
     * a missing entry keeps the reservation. Non-reception perches and the client always return
     * false.
     */
    public boolean reserveCourier(UUID guestId) {
        if (!isReception() || level == null || level.isClientSide()) {
            return false;
        }

        if (courierGuest != null && !courierGuest.equals(guestId)) {
            RavenDeskRavenEntry currentCourier = level instanceof ServerLevel loadedLevel
                    ? RavenTowerSavedData.get(loadedLevel.getServer()).getRavenEntry(courierGuest)
                    : null;

            if (currentCourier == null || !currentCourier.dead()) {
                return false;
            }
        }

        courierGuest = guestId;
        sync();
        return true;
    }

    /**
     * Only the current holder can clear the reservation; any other id leaves it unchanged.
     */
    public void releaseCourier(UUID guestId) {
        if (!guestId.equals(courierGuest)) {
            return;
        }

        courierGuest = null;
        sync();
    }

    public void setCustomPerchName(String perchName) {
        if (level == null || level.isClientSide() || perchName == null) {
            return;
        }

        // The name is stripped first, so the 30-character limit applies to the trimmed text; a
        // blank input becomes empty and clears the custom name. The section sign and control
        // characters are rejected, which keeps chat formatting codes out of the name.
        String value = perchName.strip();
        if (value.length() > 30 || value.codePoints().anyMatch(character -> Character.isISOControl(character) || character == '§')) {
            return;
        }

        if (customPerchName.equals(value)) {
            return;
        }

        customPerchName = value;
        sync();
    }

    /**
     * A custom name is formatted through RavenExpeditionNames with a key built from the variant
     * id; otherwise the block's own name is used, followed by a space and the number, so number 3
     * appends " 3" and number 0 appends nothing.
     */
    public Component getPerchDisplayName() {
        if (!customPerchName.isEmpty()) {
            return RavenExpeditionNames.displayName("raven_perch_" + getVariantId(), customPerchName, perchNumber);
        }

        var displayName = getBlockState().getBlock().getName().copy();

        if (perchNumber > 0) {
            displayName = displayName.copy().append(" " + perchNumber);
        }

        return displayName;
    }

    /**
     * Marks the data dirty, and on the server asks for a client update, which sends the packet
     * from getUpdatePacket.
     */
    private void sync() {
        setChanged();

        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);

        // Only filled slots and non-null ids are written, so a missing key on load stands for the
        // empty value.
        if (courierGuest != null) {
            output.putString("CourierGuest", courierGuest.toString());
        }

        if (!placedGlassPane.isEmpty()) {
            output.store("PlacedGlassPane", ItemStack.CODEC, placedGlassPane);
        }

        for (int i = 0; i < placedCandles.length; i++) {
            ItemStack candle = placedCandles[i];
            if (candle != null && !candle.isEmpty()) {
                output.store("PlacedCandle" + i, ItemStack.CODEC, candle);
            }
        }

        output.storeNullable("PerchOwner", UUIDUtil.CODEC, ownerId);
        output.storeNullable("NumberingTower", UUIDUtil.CODEC, numberingTowerId);
        output.putInt("PerchNumber", perchNumber);
        output.putString("CustomPerchName", customPerchName);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // A missing or malformed stored string fails to parse, and the catch leaves the perch
        // without a courier.
        try {
            courierGuest = UUID.fromString(input.getStringOr("CourierGuest", ""));
        } catch (IllegalArgumentException exception) {
            courierGuest = null;
        }

        ItemStack glassPane = input.read("PlacedGlassPane", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // Stored items are checked again on load: anything other than a glass pane or candle is
        // dropped, and counts are forced to one.
        placedGlassPane = isGlassPane(glassPane) ? glassPane.copyWithCount(1) : ItemStack.EMPTY;

        for (int i = 0; i < placedCandles.length; i++) {
            ItemStack candle = input.read("PlacedCandle" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
            placedCandles[i] = !candle.isEmpty() && Block.byItem(candle.getItem()) instanceof CandleBlock
                    ? candle.copyWithCount(1)
                    : ItemStack.EMPTY;
        }

        ownerId = input.read("PerchOwner", UUIDUtil.CODEC).orElse(null);
        numberingTowerId = input.read("NumberingTower", UUIDUtil.CODEC).orElse(null);
        // Clamps a negative stored number to zero, the "unnumbered" value.
        perchNumber = Math.max(0, input.getIntOr("PerchNumber", 0));
        customPerchName = input.getString("CustomPerchName").orElse("");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so clients see candles, pane, owner, number, name and
        // courier.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Resets the number to the unnumbered state; returns early when already unnumbered to avoid an
     * update that changes nothing.
     */
    public void clearPerchRegistration() {
        if (level == null || level.isClientSide()) {
            return;
        }

        if (numberingTowerId == null && perchNumber == 0) {
            return;
        }

        numberingTowerId = null;
        perchNumber = 0;
        sync();
    }

    public static void serverTick(
            Level level,
            BlockPos position,
            BlockState state,
            RavenPerchBlockEntity perch
    ) {
        // Runs once every 20 game ticks, with the phase offset by the packed position so perches
        // spread their work over different ticks.
        if (!(level instanceof ServerLevel loadedLevel)
                || (level.getGameTime() + position.asLong()) % 20L != 0L) {
            return;
        }

        // The support block is ensured before candles are checked against the pane; registration
        // happens only inside an active tower, and leaving a tower does not unregister here.
        RavenPerchBlock.ensureSupportBlock(level, position, state);
        perch.dropBlockedCandles();

        var perchRegistry = RavenPerchSavedData.get(loadedLevel.getServer());
        var towerRecord = RavenTowerSavedData.get(loadedLevel.getServer())
                .findActiveTowerContaining(loadedLevel.dimension(), position);

        if (towerRecord == null) {
            return;
        }

        perchRegistry.register(loadedLevel, perch, towerRecord);
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState state) {
        // Removes the support block and the registry entry before the block entity goes away, so
        // the registry does not keep a perch that no longer exists.
        if (level instanceof ServerLevel loadedLevel) {
            RavenPerchBlock.removeSupportBlock(loadedLevel, position, state);
            RavenPerchSavedData.get(loadedLevel.getServer()).unregister(loadedLevel, position);
        }

        super.preRemoveSideEffects(position, state);
    }

    /**
     * Empties every slot; each candle goes into the player's inventory, and whatever add leaves in
     * the copied stack is dropped at the player.
     */
    public void removePlacedCandles(Player player) {
        if (level == null || level.isClientSide()) {
            return;
        }

        for (int i = 0; i < placedCandles.length; i++) {
            ItemStack candle = placedCandles[i];
            placedCandles[i] = ItemStack.EMPTY;

            if (candle == null || candle.isEmpty()) {
                continue;
            }

            ItemStack remainingCandle = candle.copy();
            player.getInventory().add(remainingCandle);

            if (!remainingCandle.isEmpty()) {
                player.drop(remainingCandle, false, Prediction.SERVER_ONLY);
            }
        }

        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean hasGlassPane() {
        return !placedGlassPane.isEmpty();
    }

    public ItemStack getPlacedGlassPane() {
        return placedGlassPane.copy();
    }

    private static boolean isGlassPane(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        Block block = Block.byItem(stack.getItem());
        return block == Blocks.GLASS_PANE || block instanceof StainedGlassPaneBlock;
    }

    public boolean insertGlassPane(ItemStack stack) {
        if (level == null || level.isClientSide() || hasGlassPane() || !isGlassPane(stack)) {
            return false;
        }

        // Candles whose boxes now overlap the new pane are popped out before the update is sent.
        placedGlassPane = stack.copyWithCount(1);
        dropBlockedCandles();
        sync();
        return true;
    }

    /**
     * Builds the pane's block state as if it stood at the perch's position, with each horizontal
     * side connected when the pane would attach to that neighbour, so its collision shape matches
     * the visible pane. Returns air without a pane, without a level, or when the item's block is
     * not a pane type.
     */
    public BlockState getPlacedGlassPaneState() {
        if (!hasGlassPane() || level == null) {
            return Blocks.AIR.defaultBlockState();
        }

        Block block = Block.byItem(placedGlassPane.getItem());
        if (!(block instanceof IronBarsBlock pane)) {
            return Blocks.AIR.defaultBlockState();
        }

        BlockState state = pane.defaultBlockState();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos adjacentPosition = worldPosition.relative(direction);
            BlockState adjacentState = level.getBlockState(adjacentPosition);
            boolean connected = pane.attachsTo(
                    adjacentState,
                    adjacentState.isFaceSturdy(level, adjacentPosition, direction.getOpposite())
            );
            BooleanProperty connectionProperty = switch (direction) {
                case NORTH -> BlockStateProperties.NORTH;
                case EAST -> BlockStateProperties.EAST;
                case SOUTH -> BlockStateProperties.SOUTH;
                case WEST -> BlockStateProperties.WEST;
                default -> throw new IllegalStateException("Keine horizontale Richtung");
            };
            state = state.setValue(connectionProperty, connected);
        }

        return state;
    }

    /**
     * A slot exists only when the variant's pivot table has an entry for it: ornate reception
     * perches have three slots, and unknown variants have none. With a pane present, a thin candle
     * box is placed at the rotated pivot and the slot is free only if that box does not intersect
     * the pane's shape.
     */
    public boolean isCandleSlotAvailable(int index) {
        if (index < 0 || index >= placedCandles.length) {
            return false;
        }

        // Candle pivots in model pixels; a null entry means the slot does not exist for this variant
        double[] pivot = isReception()
                ? switch (getVariantId()) {
                    case "subtle" -> new double[][]{
                            new double[]{2.1, 3.7, -0.25},
                            new double[]{-2.42, 3.7, -0.25},
                            new double[]{-0.06, 3.7, 1.88},
                            new double[]{-0.06, 3.7, -2.25}
                    }[index];
                    case "ornate" -> new double[][]{
                            new double[]{4.3, 8.4, -0.2},
                            new double[]{-3.85, 8.4, -0.25},
                            new double[]{0.3, 8.4, -4.2},
                            null
                    }[index];
                    default -> null;
                }
                : switch (getVariantId()) {
                    case "subtle" -> new double[][]{
                            new double[]{5.95, 1.8, -5.95},
                            new double[]{-5.85, 1.8, 5.9},
                            new double[]{-5.95, 1.8, -5.95},
                            new double[]{5.85, 1.8, 5.9}
                    }[index];
                    case "ornate" -> new double[][]{
                            new double[]{6.0, 5.7, -5.95},
                            new double[]{-5.7, 5.7, 5.85},
                            new double[]{-5.7, 5.7, -5.85},
                            new double[]{6.1, 5.7, 5.85}
                    }[index];
                    default -> null;
                };

        if (pivot == null) {
            return false;
        }

        if (!hasGlassPane() || level == null) {
            return true;
        }

        // Pivots are in 1/16-block model pixels with X mirrored. Example: subtle non-reception
        // slot 0, pivot (5.95, 1.8, -5.95), gives modelX = -0.371875, y = 0.1125 and modelZ =
        // -0.371875.
        double modelX = -pivot[0] / 16.0;
        double y = pivot[1] / 16.0;
        double modelZ = pivot[2] / 16.0;
        Direction facing = getBlockState().getValue(RavenPerchBlock.FACING);
        // Rotates the model offset by the perch's facing. In the example, north keeps (-0.371875,
        // -0.371875), giving centre (0.128125, 0.128125), while east gives offset (0.371875,
        // -0.371875), giving centre (0.871875, 0.128125).
        double offsetX = switch (facing) {
            case EAST -> -modelZ;
            case SOUTH -> -modelX;
            case WEST -> modelZ;
            default -> modelX;
        };
        double offsetZ = switch (facing) {
            case EAST -> modelX;
            case SOUTH -> -modelZ;
            case WEST -> -modelX;
            default -> modelZ;
        };
        double centerX = 0.5 + offsetX;
        double centerZ = 0.5 + offsetZ;
        double halfWidth = 0.030625;
        double height = 0.21437499999999998;
        // In the north example the box runs from x 0.0975 to 0.15875 and from y 0.1125 to
        // 0.326875.
        AABB candleShape = new AABB(
                centerX - halfWidth,
                y,
                centerZ - halfWidth,
                centerX + halfWidth,
                y + height,
                centerZ + halfWidth
        );

        VoxelShape glassPaneShape = getPlacedGlassPaneState().getShape(level, worldPosition);
        return !Shapes.joinIsNotEmpty(
                Shapes.create(candleShape),
                glassPaneShape,
                BooleanOp.AND
        );
    }

    /**
     * Called after the pane changes and on each server tick check; slots that are filled but no
     * longer available pop their candle into the world, and the client is updated only when
     * something dropped.
     */
    public void dropBlockedCandles() {
        if (level == null || level.isClientSide()) {
            return;
        }

        boolean changed = false;
        for (int i = 0; i < placedCandles.length; i++) {
            ItemStack candle = placedCandles[i];
            if (candle == null || candle.isEmpty() || isCandleSlotAvailable(i)) {
                continue;
            }

            placedCandles[i] = ItemStack.EMPTY;
            Block.popResource(level, worldPosition, candle.copy());
            changed = true;
        }

        if (changed) {
            sync();
        }
    }

    public void breakGlassPane(Player player) {
        if (level == null || level.isClientSide() || !hasGlassPane()) {
            return;
        }

        // The pane state is read before the stack is cleared, because it turns to air once no pane
        // is stored; the level event takes that state's id for its break effect.
        BlockState glassPaneState = getPlacedGlassPaneState();
        placedGlassPane = ItemStack.EMPTY;
        sync();
        level.levelEvent(2001, worldPosition, Block.getId(glassPaneState));
        level.gameEvent(player, GameEvent.BLOCK_DESTROY, worldPosition);
    }
}
