/*
 * Holds the server-side state of a raven cage: the door animation cycle, a tower lock, the
 * assigned raven and tower, a display name or tower-local number, a write-once owner and three
 * single-item artifact slots. interact routes right-clicks, so a plain click toggles the door and
 * a shift-click opens RavenCageMenu after a tower access check. serverTick re-registers the cage
 * with RavenCageSavedData once every 20 ticks and moves OPENING to OPEN and CLOSING to CLOSED
 * after 15 ticks; setDoorState also switches the block's door collision. Every mutator returns
 * early on the client. Changes are saved through saveAdditional and reach clients as the full save
 * data in the update tag, which the GeckoLib controller reads to pick an animation.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenCageBlock;
import com.quavizo.ravenstower.block.RavenCageCollision;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenCageVariant;
import com.quavizo.ravenstower.tower.RavenDeskRavenEntry;
import com.quavizo.ravenstower.tower.RavenTowerLockable;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** Block entity for a raven cage block. */
public class RavenCageBlockEntity extends BlockEntity implements GeoBlockEntity, RavenTowerLockable {

    /**
     * Duration of the door open/close animation in server ticks.
     */
    private static final int DOOR_ANIMATION_DURATION_TICKS = 15;

    /**
     * Cage door states for animation and collision handling.
     */
    private enum DoorState {
        /**
         * CLOSED and OPEN are resting states, while OPENING and CLOSING are timed states that
         * serverTick advances. Collision is on in CLOSED and OPENING, and only CLOSED counts as
         * ready to lock.
         */
        CLOSED,
        OPENING,
        OPEN,
        CLOSING
    }

    /**
     * RawAnimation for opening the cage door animation.
     */
    private static final RawAnimation OPENING_ANIMATION =
        RawAnimation.begin().thenPlay("open_the_cage");

    /**
     * RawAnimation for open cage door animation.
     */
    private static final RawAnimation OPEN_ANIMATION =
        RawAnimation.begin().thenLoop("cage_open");

    /**
     * RawAnimation for closing the cage door animation.
     */
    private static final RawAnimation CLOSING_ANIMATION =
        RawAnimation.begin().thenPlay("close_the_cage");

    /**
     * Id of the tower this cage is locked to. It is null when unset, and it is also null when the
     * saved string fails to parse on load.
     */
    private UUID lockTowerId;

    @Override
    public UUID getLockTowerId() {
        return lockTowerId;
    }

    @Override
    public boolean isReadyToLock() {
        // OPENING, OPEN and CLOSING all report not ready, so only a fully closed door qualifies.
        return this.doorState == DoorState.CLOSED;
    }

    @Override
    public void setLockTowerId(UUID id) {
        // Ignored on the client. A null id is accepted and clears the lock, and UPDATE_ALL pushes
        // the change to clients through getUpdateTag.
        if (this.level == null || this.level.isClientSide()) return;
        this.lockTowerId = id;
        this.setChanged();
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * GeckoLib animation cache for this cage.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The assigned raven's UUID, or null if no raven is assigned.
     */
    private UUID assignedRavenId;
    /**
     * The tower of the assigned raven, or null if no raven is assigned.
     */
    private UUID assignedTowerId;

    /**
     * Custom cage name. Blank means use block variant name.
     */
    private String customCageName = "";

    /**
     * Persistent tower-local cage number; zero when not assigned.
     */
    private int cageNumber = 0;
    /**
     * Set together with cageNumber in setCageNumber; a number only has meaning relative to this
     * tower.
     */
    private UUID numberingTowerId;
    /**
     * Owner player's UUID. setOwnerId writes it at most once, and getOwnerId can also fill it
     * lazily from the assigned raven's entry.
     */
    private UUID ownerId;
    /**
     * Three single-item artifact slots.
     */
    private final SimpleContainer artifacts = new SimpleContainer(3) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            RavenCageBlockEntity.this.setChanged();
            // Only the server sends the block update; a change made on the client only marks the
            // entity dirty.
            if (RavenCageBlockEntity.this.level != null && !RavenCageBlockEntity.this.level.isClientSide()) {
                RavenCageBlockEntity.this.level.sendBlockUpdated(
                    RavenCageBlockEntity.this.worldPosition,
                    RavenCageBlockEntity.this.getBlockState(),
                    RavenCageBlockEntity.this.getBlockState(),
                    Block.UPDATE_CLIENTS
                );
            }
        }
    };

    /**
     * Returns the three-slot artifact container.
     */
    public SimpleContainer getArtifacts() {
        return this.artifacts;
    }

    /**
     * Returns the assigned raven's UUID, or {@code null} if no raven is assigned.
     */
    public UUID getAssignedRavenId() {
        return this.assignedRavenId;
    }

    /**
     * Returns the assigned tower id, or {@code null} when no raven is assigned.
     */
    public UUID getAssignedTowerId() {
        return this.assignedTowerId;
    }

    /**
     * Returns the saved custom name, or an empty string when none is set.
     */
    public String getCustomCageName() {
        return this.customCageName;
    }

    /**
     * Returns the tower-local cage number. Zero means automatic numbering is not assigned yet.
     */
    public int getCageNumber() {
        return this.cageNumber;
    }

    /**
     * Returns the tower that owns this cage's numbering range.
     */
    public UUID getNumberingTowerId() {
        return this.numberingTowerId;
    }

    /**
     * Returns the custom name if set, otherwise the variant name followed by the cage number.
     */
    public Component getCageDisplayName() {
        if (!this.customCageName.isEmpty()) {
            return Component.literal(this.customCageName);
        }

        // Example: with no custom name and cageNumber 3, the result is the variant name plus " 3".
        // With a number of 0 or less, the plain variant name is returned.
        Component variantName = this.getBlockState().getBlock().getName();
        if (this.cageNumber <= 0) {
            return variantName;
        }
        return variantName.copy().append(" " + this.cageNumber);
    }

    /**
     * Ignored on the client, for a null tower, or for a number of 0 or less, so 0 keeps meaning
     * unassigned. When the same tower and number are already stored, it skips the dirty mark and
     * the client update.
     */
    public void setCageNumber(UUID towerId, int number) {
        if (this.level == null || this.level.isClientSide() || towerId == null || number <= 0) {
            return;
        }

        if (towerId.equals(this.numberingTowerId) && this.cageNumber == number) {
            return;
        }

        this.numberingTowerId = towerId;
        this.cageNumber = number;
        this.setChanged();
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Sets the cage name. Blank names revert the cage to the default variant name.
     */
    public void setCustomCageName(String name) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Null becomes empty, and surrounding whitespace is stripped, so a name made only of
        // spaces reverts the display to the variant name.
        this.customCageName = name == null ? "" : name.strip();
        this.setChanged();
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Current door state for animation and collision handling.
     */
    private DoorState doorState = DoorState.CLOSED;
    /**
     * Server game time when the current door state started.
     */
    private long doorStateStartedAt;

    public RavenCageBlockEntity(BlockPos pos, BlockState blockState) {
        // The type is resolved through the ModBlockEntities.RAVEN_CAGE holder each time a cage
        // entity is constructed.
        super(ModBlockEntities.RAVEN_CAGE.get(), pos, blockState);
    }

    /**
     * Registers the open/close animation controller with GeckoLib.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "cage" uses a transition length of 0 and reads doorState on each evaluation.
        // CLOSED stops playback, OPENING and CLOSING each play once, and OPEN loops. On the
        // client, doorState comes from the synced update tag.
        controllers.add(new AnimationController<>("cage", 0, state -> {
            RawAnimation animation = switch (this.doorState) {
                case CLOSED -> null;
                case OPENING -> RavenCageBlockEntity.OPENING_ANIMATION;
                case OPEN -> RavenCageBlockEntity.OPEN_ANIMATION;
                case CLOSING -> RavenCageBlockEntity.CLOSING_ANIMATION;
            };

            return animation == null
                ? PlayState.STOP
                : state.setAndContinue(animation);
        }));
    }

    /**
     * Handles right-click interaction: shift-click opens the cage menu; plain click toggles door.
     */
    public InteractionResult interact(Player player) {
        // A locked cage consumes the click on both sides without any other effect. Server players
        // get the locked notice as a blue action-bar message, because the second argument of
        // sendSystemMessage is true.
        if (this.isTowerLocked()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(Component.translatable("message.ravens_tower.key.locked")
                        .withStyle(ChatFormatting.BLUE), true);
            }
            return InteractionResult.SUCCESS;
        }

        // Pass through when holding any item, e.g. to place blocks
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }

        if (this.level == null) {
            return InteractionResult.FAIL;
        }
        // The client claims the click without acting, and the server performs the toggle or opens
        // the menu.
        if (this.level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // A plain click toggles the door and ignores tower access rights; only the shift-click
        // path below checks them.
        if (!player.isShiftKeyDown()) {
            this.toggleDoor();
            return InteractionResult.SUCCESS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The cage position must lie inside an active tower that the player is allowed to use;
            // otherwise the player gets a no_access notice and no menu.
            RavenTowerRecord tower = RavenTowerSavedData.get(serverPlayer.level().getServer())
                    .findActiveTowerContaining(serverPlayer.level().dimension(), this.worldPosition);
            if (tower == null || !tower.canUseTower(player.getUUID())) {
                serverPlayer.sendSystemMessage(Component.translatable("message.ravens_tower.cage.no_access"), true);
                return InteractionResult.SUCCESS;
            }

            serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inventory, openingPlayer) -> new RavenCageMenu(id, inventory, this),
                this.getCageDisplayName()
            ));
            // Checks that the player's current menu is a RavenCageMenu before greeting.
            if (serverPlayer.containerMenu instanceof RavenCageMenu) {
                ServerLevel level = serverPlayer.level();
                // The raven comes from the RavenCageSavedData registry, not from the
                // assignedRavenId field, and it must be loaded in this level.
                UUID ravenId = RavenCageSavedData.get(level.getServer()).getAssignedRaven(level, this.worldPosition);
                if (ravenId != null && level.getEntity(ravenId) instanceof AbstractRavenEntity raven) {
                    AABB interior = RavenCageCollision.getInteriorBounds(
                        this.worldPosition,
                        this.getBlockState().getValue(RavenCageBlock.FACING),
                        this.getVariant().ordinal()
                    );
                    // The bounds are grown by 0.01 and the raven's position is raised by 0.02, so
                    // a raven resting on or very near an interior face still counts as inside and
                    // gets greeted.
                    if (interior.inflate(0.01).contains(raven.position().add(0.0, 0.02, 0.0))) {
                        raven.requestCageGreeting(serverPlayer);
                    }
                }
            }
            return InteractionResult.SUCCESS;
        }

        // Reached only on the server for a player that is not a ServerPlayer.
        return InteractionResult.FAIL;
    }

    /**
     * Drops stored artifacts only for the cage's owner, otherwise clears them quietly.
     */
    public void removeArtifactsForPlayer(Player player) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // Only the owner gets the items dropped, and only when that player does not prevent block
        // drops. The container is cleared in every case, so a non-owner's removal discards the
        // artifacts.
        if (this.isOwner(player) && !player.preventsBlockDrops()) {
            Containers.dropContents(this.level, this.worldPosition, this.artifacts);
        }
        this.artifacts.clearContent();
        this.setChanged();
    }

    /**
     * Last-chance cleanup before the block is removed (drops artifacts, unregisters from saved data).
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Unregisters from the cage registry first. If removeArtifactsForPlayer already ran, the
        // container is empty, so this drop adds nothing and no items are duplicated.
        if (this.level instanceof ServerLevel serverLevel) {
            RavenCageSavedData.get(serverLevel.getServer()).unregister(serverLevel, pos);
        }
        if (this.level != null && !this.level.isClientSide()) {
            Containers.dropContents(this.level, pos, this.artifacts);
            this.artifacts.clearContent();
        }
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Toggles the door open if closed, or closed if open (server-side only).
     */
    public void toggleDoor() {
        // Clicks during OPENING or CLOSING fall through both branches and are ignored, so an
        // animation always runs to the end.
        if (this.isTowerLocked()) {
            return;
        }

        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        if (this.doorState == DoorState.CLOSED) {
            this.setDoorState(DoorState.OPENING);
        } else if (this.doorState == DoorState.OPEN) {
            this.setDoorState(DoorState.CLOSING);
        }
    }

    /**
     * Returns true when the cage door is fully open for raven entry/exit.
     */
    public boolean isDoorFullyOpen() {
        return this.doorState == DoorState.OPEN;
    }

    /**
     * Returns true when door collision should block the opening.
     */
    public boolean isDoorCollisionEnabled() {
        // CLOSING already reports no collision, matching the block, whose door collision stays off
        // until CLOSED.
        return this.doorState == DoorState.CLOSED || this.doorState == DoorState.OPENING;
    }

    /**
     * Sets the door state and syncs to client (server-side only).
     */
    private void setDoorState(DoorState newState) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        // Re-setting the current state is a no-op, so it does not restart the animation timer.
        if (this.doorState == newState) {
            return;
        }

        this.doorState = newState;
        // Block collision changes only on reaching OPEN (off) or CLOSED (on); the transitional
        // states leave it as it was.
        if (newState == DoorState.OPEN) {
            RavenCageBlock.setDoorCollisionEnabled(
                this.level,
                this.worldPosition,
                this.getBlockState().getValue(RavenCageBlock.FACING),
                false
            );
        } else if (newState == DoorState.CLOSED) {
            RavenCageBlock.setDoorCollisionEnabled(
                this.level,
                this.worldPosition,
                this.getBlockState().getValue(RavenCageBlock.FACING),
                true
            );
        }
        // Every state change records its start time, which serverTick measures against the 15-tick
        // duration. UPDATE_ALL then sends the new state to clients for the animation controller.
        this.doorStateStartedAt = this.level.getGameTime();
        this.setChanged();
        BlockState state = this.getBlockState();
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
    }

    /**
     * Called every server tick; the client check keeps the timing and registration logic
     * server-only.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, RavenCageBlockEntity cage) {
        if (level.isClientSide()) {
            return;
        }

        // Adding pos.asLong() spreads cages across different ticks while each still fires once per
        // 20 ticks. Example: at game time 13 with a position long of 7, the sum 20 passes. The
        // cage is only registered while inside an active tower; nothing here unregisters it.
        if (level instanceof ServerLevel serverLevel
            && (level.getGameTime() + pos.asLong()) % 20L == 0L) {
            RavenTowerRecord tower = RavenTowerSavedData.get(serverLevel.getServer())
                .findActiveTowerContaining(serverLevel.dimension(), pos);
            RavenCageSavedData registry = RavenCageSavedData.get(serverLevel.getServer());
            if (tower != null) {
                registry.register(serverLevel, cage, tower);
            }
        }

        // A negative difference is clamped to 0. Example: a start time of 100 gives an age of 14
        // at time 114, which returns early, and an age of 15 at time 115, which advances the
        // state.
        long age = Math.max(0, level.getGameTime() - cage.doorStateStartedAt);
        if (age < RavenCageBlockEntity.DOOR_ANIMATION_DURATION_TICKS) {
            return;
        }

        // Advancing goes through setDoorState, which resets the start time and switches collision;
        // CLOSED and OPEN stay unchanged.
        if (cage.doorState == DoorState.OPENING) {
            cage.setDoorState(DoorState.OPEN);
        } else if (cage.doorState == DoorState.CLOSING) {
            cage.setDoorState(DoorState.CLOSED);
        }
    }

    /**
     * Saves lock, owner, naming, artifacts, assignment and door state.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Written only when set. On load, a missing key reads as an empty string, which fails to
        // parse and leaves the lock null.
        if (this.lockTowerId != null) output.putString("LockTowerId", this.lockTowerId.toString());
        output.storeNullable("CageOwner", UUIDUtil.CODEC, this.ownerId);
        output.putString("CustomCageName", this.customCageName);
        output.putInt("CageNumber", this.cageNumber);
        output.storeNullable("NumberingTower", UUIDUtil.CODEC, this.numberingTowerId);
        for (int slot = 0; slot < this.artifacts.getContainerSize(); slot++) {
            // Slots are stored as Artifact0 to Artifact2 with the optional codec, so empty stacks
            // round-trip.
            output.store("Artifact" + slot, ItemStack.OPTIONAL_CODEC, this.artifacts.getItem(slot));
        }
        output.storeNullable("AssignedRaven", UUIDUtil.CODEC, this.assignedRavenId);
        output.storeNullable("AssignedTower", UUIDUtil.CODEC, this.assignedTowerId);
        // Stored by enum name. An unknown name on load falls back to CLOSED.
        output.putString("DoorState", this.doorState.name());
        output.putLong("DoorStateStartedAt", this.doorStateStartedAt);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        try {
            // An absent or malformed value makes UUID.fromString throw, which is caught and turned
            // into no lock.
            this.lockTowerId = UUID.fromString(input.getStringOr("LockTowerId", ""));
        } catch (IllegalArgumentException ignored) {
            this.lockTowerId = null;
        }
        this.ownerId = input.read("CageOwner", UUIDUtil.CODEC).orElse(null);
        this.customCageName = input.getString("CustomCageName").orElse("");
        // Negative saved numbers are clamped to 0, meaning unassigned.
        this.cageNumber = Math.max(0, input.getIntOr("CageNumber", 0));
        this.numberingTowerId = input.read("NumberingTower", UUIDUtil.CODEC).orElse(null);
        for (int slot = 0; slot < this.artifacts.getContainerSize(); slot++) {
            this.artifacts.setItem(slot, input.read("Artifact" + slot, ItemStack.OPTIONAL_CODEC)
                .orElse(ItemStack.EMPTY));
        }
        this.assignedRavenId = input.read("AssignedRaven", UUIDUtil.CODEC).orElse(null);
        this.assignedTowerId = input.read("AssignedTower", UUIDUtil.CODEC).orElse(null);
        String savedState = input.getString("DoorState").orElse(DoorState.CLOSED.name());
        try {
            this.doorState = DoorState.valueOf(savedState);
        } catch (IllegalArgumentException ignored) {
            this.doorState = DoorState.CLOSED;
        }
        this.doorStateStartedAt = input.getLongOr("DoorStateStartedAt", 0L);
    }

    /**
     * Syncs all save data (including door state) to the client.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full save data, including door state, names, artifacts, owner and assignment,
        // as the client update tag; getUpdatePacket builds its packet from this entity.
        return this.saveWithoutMetadata(registries);
    }

    /**
     * Sends update packet to client for block entity updates.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Returns the GeckoLib animation cache for this block entity.
     */
    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    public RavenCageVariant getVariant() {
        // The variant's ordinal is passed to RavenCageCollision when the cage interior bounds are
        // computed.
        if (this.getBlockState().getBlock() instanceof RavenCageBlock cageBlock) {
            return cageBlock.getVariant();
        }
        // Fallback when the block is not a cage block
        return RavenCageVariant.BASIC;
    }

    public void updateRavenAssignment(UUID towerId, UUID ravenId) {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        // A tower is kept only alongside a raven, so passing a null raven clears both fields. If
        // both already match, nothing is written or sent.
        UUID requestedTowerId = ravenId == null ? null : towerId;
        if (Objects.equals(this.assignedRavenId, ravenId) && Objects.equals(this.assignedTowerId, requestedTowerId)) {
            return;
        }

        this.assignedRavenId = ravenId;
        this.assignedTowerId = requestedTowerId;
        this.setChanged();
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
    }

    public UUID getOwnerId() {
        // Resolves the owner lazily on the server: if none is stored, it looks up the assigned
        // raven in the cage registry and copies that raven's owner through setOwnerId, which
        // persists it. On the client, or without a raven or raven entry, the result stays null.
        if (this.ownerId == null && this.level instanceof ServerLevel serverLevel) {
            UUID ravenId = RavenCageSavedData.get(serverLevel.getServer()).getAssignedRaven(serverLevel, this.worldPosition);
            if (ravenId != null) {
                RavenDeskRavenEntry raven = RavenTowerSavedData.get(serverLevel.getServer()).getRavenEntry(ravenId);
                if (raven != null) {
                    this.setOwnerId(raven.ownerId());
                }
            }
        }
        return this.ownerId;
    }

    public boolean isOwner(Player player) {
        // With no resolvable owner, equals against null is false, so no player counts as the
        // owner.
        return player.getUUID().equals(this.getOwnerId());
    }

    public void setOwnerId(UUID ownerId) {
        // Write-once: the call is ignored when an owner is already set, when the id is null, or on
        // the client.
        if (this.level == null || this.level.isClientSide() || ownerId == null || this.ownerId != null) {
            return;
        }
        this.ownerId = ownerId;
        this.setChanged();
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
    }
}
