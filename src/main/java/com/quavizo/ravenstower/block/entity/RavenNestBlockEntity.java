/*
 * Keeps up to three raven eggs in a nest block, ages them on each server tick and hatches them
 * into juvenile ravens bound to the nest's raven group. It also removes the nest once the group no
 * longer nests here and nothing is left in it. The group link is saved by id and rebuilt later:
 * loadAdditional stores the id and the raw input, and resolveLoadedGroup, run from serverTick,
 * getRavenGroup and saveAdditional, looks the group up and applies the saved state once. Egg
 * changes go through markEggsChanged, which pushes the full saved data to clients.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.RavenVariant;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenGroupRegistry;
import com.quavizo.ravenstower.item.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class RavenNestBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * An egg ages by one for each serverTick in which its group is nesting at this nest, so 4800
     * ticks is four minutes at the usual 20 ticks per second.
     */
    private static final int EGG_HATCH_TICKS = 4800;
    /**
     * The hatching animation is triggered at age 4800 - 60 = 4740, so it plays during the last 60
     * ticks before the hatch attempt at 4800.
     */
    private static final int HATCHING_ANIMATION_TICKS = 60;
    private static final RawAnimation HATCHING = RawAnimation.begin().thenPlay("hatching");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public static final int MAX_EGGS = 3;
    /**
     * A null variant marks an empty slot, and eggAges at the same index is kept at 0 while the
     * slot is empty.
     */
    private final RavenVariant[] eggVariants = new RavenVariant[MAX_EGGS];
    private final int[] eggAges = new int[MAX_EGGS];
    private RavenGroup ravenGroup;
    /**
     * Mirrors the group's id so that the link survives saves made before the group object has been
     * resolved.
     */
    private UUID savedGroupId;
    // Saved group state, applied to the group once it is resolved on the server.
    private ValueInput pendingGroupInput;
    /**
     * Uses -1 as the "no value" default, the same default loadAdditional uses when the key is
     * absent.
     */
    private long savedNestingStartTime = -1L;
    private int savedEggAttemptsCompleted;
    private long savedNextEggAttemptTime;
    private UUID savedCrossNestingGroupId;
    /**
     * Long.MIN_VALUE means no mining is recorded. Panic ends once game time runs more than
     * MINING_PANIC_TIMEOUT past this tick: if the block was mined at tick 100, juveniles calm down
     * at tick 104, because 104 - 100 = 4 > 3.
     */
    private long lastMiningTick = Long.MIN_VALUE;
    private static final long MINING_PANIC_TIMEOUT = 3L;

    public RavenNestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAVEN_NEST.get(), pos, state);
    }

    // ---- Raven group binding ----

    public void setRavenGroup(RavenGroup ravenGroup) {
        this.ravenGroup = ravenGroup;
        // Clearing the id together with the group keeps resolveLoadedGroup and the fallback branch
        // of saveAdditional from bringing back a stale link.
        this.savedGroupId = ravenGroup == null ? null : ravenGroup.getGroupId();
    }

    public RavenGroup getRavenGroup() {
        // Only the server resolves a group from the saved id, so on the client this returns just
        // what setRavenGroup stored.
        if (level instanceof ServerLevel serverLevel) {
            resolveLoadedGroup(serverLevel);
        }
        return ravenGroup;
    }

    // ---- Egg access ----

    public int getEggCount() {
        int count = 0;
        for (RavenVariant eggVariant : eggVariants) {
            if (eggVariant != null) {
                count++;
            }
        }
        return count;
    }

    public boolean hasEggs() {
        return getEggCount() > 0;
    }

    public boolean hasEggSpace() {
        return getEggCount() < MAX_EGGS;
    }

    public RavenVariant getEggVariant(int slot) {
        if (slot < 0 || slot >= MAX_EGGS) {
            return null;
        }
        return eggVariants[slot];
    }

    /**
     * Returns null for an out-of-range or empty slot, because getEggVariant yields null in both
     * cases.
     */
    public Item getEggItem(int slot) {
        RavenVariant eggVariant = getEggVariant(slot);
        if (eggVariant == null) {
            return null;
        }

        return switch (eggVariant) {
            case COMMON -> ModItems.RAVEN_EGG_COMMON.get();
            case GREY -> ModItems.RAVEN_EGG_GREY.get();
            case EIS -> ModItems.RAVEN_EGG_EIS.get();
            case MIDNIGHT -> ModItems.RAVEN_EGG_MIDNIGHT.get();
            case LEGION -> ModItems.RAVEN_EGG_LEGION.get();
        };
    }

    public int getEggAge(int slot) {
        if (slot < 0 || slot >= MAX_EGGS) {
            return 0;
        }
        return eggAges[slot];
    }

    /**
     * Fills the lowest empty slot with a fresh age of 0. Returns false for a null variant or when
     * all MAX_EGGS slots are taken.
     */
    public boolean addEgg(RavenVariant eggVariant) {
        if (eggVariant == null) {
            return false;
        }

        for (int slot = 0; slot < MAX_EGGS; slot++) {
            if (eggVariants[slot] == null) {
                eggVariants[slot] = eggVariant;
                eggAges[slot] = 0;
                markEggsChanged();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the removed variant so the caller can turn it into an item. Returns null and changes
     * nothing for a bad or empty slot.
     */
    public RavenVariant removeEgg(int slot) {
        if (slot < 0 || slot >= MAX_EGGS) {
            return null;
        }

        RavenVariant eggVariant = eggVariants[slot];
        if (eggVariant == null) {
            return null;
        }

        eggVariants[slot] = null;
        eggAges[slot] = 0;
        markEggsChanged();
        return eggVariant;
    }

    // ---- Server tick ----

    private void resolveLoadedGroup(ServerLevel serverLevel) {
        // Resolves the group from the id restored by loadAdditional the first time it is needed on
        // the server.
        if (ravenGroup == null && savedGroupId != null) {
            ravenGroup = RavenGroupRegistry.getOrCreate(savedGroupId);
        }
        if (ravenGroup == null) {
            return;
        }

        // The pending input is applied once and then cleared, so later ticks and saves do not
        // restore it again.
        if (pendingGroupInput != null) {
            boolean groupAlreadyHadState = ravenGroup.hasPersistentGroupState();
            boolean savedFullGroupState = pendingGroupInput.getLong("RavenSnapshotTime").isPresent();
            ravenGroup.restorePersistentState(pendingGroupInput);
            pendingGroupInput = null;
            // The nest's own fields rebuild nesting only when neither the live group nor the save
            // carried full state, so they never overwrite newer data.
            if (!groupAlreadyHadState && !savedFullGroupState) {
                // No full group snapshot was saved, so rebuild nesting state from the nest's own fields.
                restoreGroupNestingState();
            }
        }
        // Runs on every resolve, so every tick of a bound nest repeats this call.
        ravenGroup.bindNestDimension(serverLevel);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, RavenNestBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        blockEntity.resolveLoadedGroup(serverLevel);

        if (blockEntity.ravenGroup == null) {
            return;
        }

        // Only the nest the group treats as its own checks for an empty group. That call can
        // remove this block, so ticking stops if it did.
        if (pos.equals(blockEntity.ravenGroup.getNestPos())) {
            blockEntity.ravenGroup.endEmptyNestingIfGroupGone(serverLevel);
            if (blockEntity.isRemoved()) {
                return;
            }
        }

        // If the group is not nesting here, a nest with no eggs and no juveniles is removed.
        // Otherwise the nest stays, but its eggs do not age.
        if (!blockEntity.ravenGroup.isNesting() || !pos.equals(blockEntity.ravenGroup.getNestPos())) {
            if (!blockEntity.hasEggs() && blockEntity.ravenGroup.getJuvenileCount() == 0) {
                // Plays level event 2001 with this block state's id before the block is removed.
                serverLevel.levelEvent(2001, pos, Block.getId(state));
                serverLevel.removeBlock(pos, false);
            }
            return;
        }

        // Mining has stopped: juveniles leave their panic state.
        if (blockEntity.lastMiningTick != Long.MIN_VALUE && level.getGameTime() - blockEntity.lastMiningTick > MINING_PANIC_TIMEOUT) {
            blockEntity.lastMiningTick = Long.MIN_VALUE;
            for (AbstractRavenEntity raven : blockEntity.ravenGroup.getMembers()) {
                if (!raven.isJuvenile()) {
                    continue;
                }

                raven.leaveJuvenilePanicking();
            }
        }

        for (int slot = 0; slot < MAX_EGGS; slot++) {
            if (blockEntity.eggVariants[slot] == null) {
                continue;
            }

            // Trace for one slot: at age 4740 clients get the egg data and the "hatching"
            // animation starts. From 4800 on, a hatch is tried every tick. The == check fires
            // once, so the animation does not restart while a hatch keeps failing and the age
            // climbs past 4800.
            blockEntity.eggAges[slot]++;
            if (blockEntity.eggAges[slot] == EGG_HATCH_TICKS - HATCHING_ANIMATION_TICKS) {
                blockEntity.markEggsChanged();
                blockEntity.triggerAnim("egg_controller_" + slot, "hatching");
            }
            if (blockEntity.eggAges[slot] >= EGG_HATCH_TICKS) {
                blockEntity.tryHatchEgg(serverLevel, slot);
            }
        }
        // Marks the entity dirty on every tick so the growing ages are written on the next save
        // without a client update each tick.
        blockEntity.setChanged();
    }

    private void tryHatchEgg(ServerLevel serverLevel, int slot) {
        RavenVariant eggVariant = eggVariants[slot];
        if (eggVariant == null) {
            return;
        }

        // When the group stops nesting or has no room for another juvenile, the egg stays in its
        // slot and the hatch is tried again next tick.
        if (ravenGroup == null || !ravenGroup.isNesting() || !ravenGroup.canAddJuvenile()) {
            return;
        }

        AbstractRavenEntity juvenile = ModEntities.RAVEN.get().create(
            serverLevel,
            null,
            worldPosition,
            EntitySpawnReason.TRIGGERED,
            false,
            false
        );
        // A failed create leaves the egg in place for a retry on the next tick.
        if (juvenile == null) {
            return;
        }

        juvenile.setVariant(eggVariant);
        juvenile.setJuvenile(true);
        juvenile.setJuvenileAge(0);
        // Centres the juvenile on the block and sets it at the top of the nest's collision shape.
        juvenile.setPos(worldPosition.getX() + 0.5, worldPosition.getY() + RavenNestPlacement.COLLISION_TOP, worldPosition.getZ() + 0.5);
        juvenile.setRavenGroup(ravenGroup);

        serverLevel.addFreshEntity(juvenile);
        serverLevel.sendParticles(
            ParticleTypes.POOF,
            juvenile.getX(),
            juvenile.getY() + juvenile.getBbHeight() * 0.5,
            juvenile.getZ(),
            12,
            0.25,
            0.15,
            0.25,
            0.02
        );

        // The slot is cleared only after the juvenile is added, so an early return above never
        // loses the egg.
        eggVariants[slot] = null;
        eggAges[slot] = 0;
        markEggsChanged();
    }

    private void restoreGroupNestingState() {
        if (ravenGroup == null) {
            return;
        }

        ravenGroup.restoreNestingAfterLoad(worldPosition, savedNestingStartTime, savedEggAttemptsCompleted, savedNextEggAttemptTime);
        ravenGroup.restoreCrossNestingGroupAfterLoad(savedCrossNestingGroupId);
    }

    /**
     * The tick is recorded even when the group is not nesting, but juveniles are only made to
     * panic while it nests. serverTick ends the panic after the timeout.
     */
    public void markBeingMined(long gameTime) {
        this.lastMiningTick = gameTime;
        if (ravenGroup == null || !ravenGroup.isNesting()) {
            return;
        }

        for (AbstractRavenEntity raven : ravenGroup.getMembers()) {
            if (!raven.isJuvenile()) {
                continue;
            }

            raven.enterJuvenilePanicking();
        }
    }

    // ---- Save / Load ----

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Resolving first makes any pending loaded state reach the group before the group writes
        // its own state below.
        if (level instanceof ServerLevel serverLevel) {
            resolveLoadedGroup(serverLevel);
        }

        // Only occupied slots are written. loadAdditional clears every slot first, so a missing
        // key reads back as an empty slot.
        for (int slot = 0; slot < MAX_EGGS; slot++) {
            RavenVariant eggVariant = eggVariants[slot];
            if (eggVariant == null) {
                continue;
            }

            output.putInt("EggVariant" + slot, eggVariant.getId());
            output.putInt("EggAge" + slot, eggAges[slot]);
        }

        // A resolved group writes its live nesting values, which take priority over the fields
        // kept from the last load.
        if (ravenGroup != null) {
            ravenGroup.savePersistentState(output);
            output.putString("RavenGroupId", ravenGroup.getGroupId().toString());
            output.putLong("NestingStartTime", ravenGroup.getNestingStartTime());
            output.putInt("EggAttemptsCompleted", ravenGroup.getEggAttemptsCompletedForSave());
            output.putLong("NextEggAttemptTime", ravenGroup.getNextEggAttemptTimeForSave());
            UUID crossGroupId = ravenGroup.getCrossNestingGroupIdForSave();
            if (crossGroupId != null) {
                output.putString("CrossNestingGroupId", crossGroupId.toString());
            }
        }

        // When no group could be resolved, for example on the client, the values read at load are
        // written back unchanged so the link is not dropped.
        if (ravenGroup == null && savedGroupId != null) {
            output.putString("RavenGroupId", savedGroupId.toString());
            output.putLong("NestingStartTime", savedNestingStartTime);
            output.putInt("EggAttemptsCompleted", savedEggAttemptsCompleted);
            output.putLong("NextEggAttemptTime", savedNextEggAttemptTime);
            if (savedCrossNestingGroupId != null) {
                output.putString("CrossNestingGroupId", savedCrossNestingGroupId.toString());
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int slot = 0; slot < MAX_EGGS; slot++) {
            eggVariants[slot] = null;
            eggAges[slot] = 0;

            final int eggSlot = slot;
            input.getInt("EggVariant" + slot).ifPresent(id -> eggVariants[eggSlot] = RavenVariant.byId(id));
            // Negative saved ages are clamped to 0.
            input.getInt("EggAge" + slot).ifPresent(age -> eggAges[eggSlot] = Math.max(0, age));
        }

        input.getString("RavenGroupId").ifPresent(groupIdString -> {
            try {
                this.savedGroupId = UUID.fromString(groupIdString);
                // The raw input is kept until the server resolves the group, and only when the id
                // parses as a UUID.
                this.pendingGroupInput = input;
            } catch (IllegalArgumentException ignored) {
            }
        });
        this.savedNestingStartTime = input.getLong("NestingStartTime").orElse(-1L);
        this.savedEggAttemptsCompleted = input.getInt("EggAttemptsCompleted").orElse(0);
        this.savedNextEggAttemptTime = input.getLong("NextEggAttemptTime").orElse(0L);
        this.savedCrossNestingGroupId = null;
        input.getString("CrossNestingGroupId").ifPresent(groupIdString -> {
            try {
                this.savedCrossNestingGroupId = UUID.fromString(groupIdString);
            } catch (IllegalArgumentException ignored) {
            }
        });
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved data, including egg variants and ages, so clients
        // can show and animate the eggs. The packet built below uses this tag.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void markEggsChanged() {
        setChanged();
        // On the server, sendBlockUpdated makes the update packet go out to clients. On the client
        // only setChanged runs.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    // ---- GeckoLib ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // There is one controller per egg slot, and each name matches "egg_controller_" + slot in
        // serverTick. The STOP predicate means they play only when triggered.
        AnimationController<RavenNestBlockEntity> eggController0 = new AnimationController<>("egg_controller_0", 0, test -> PlayState.STOP);
        AnimationController<RavenNestBlockEntity> eggController1 = new AnimationController<>("egg_controller_1", 0, test -> PlayState.STOP);
        AnimationController<RavenNestBlockEntity> eggController2 = new AnimationController<>("egg_controller_2", 0, test -> PlayState.STOP);
        eggController0.triggerableAnim("hatching", HATCHING);
        eggController1.triggerableAnim("hatching", HATCHING);
        eggController2.triggerableAnim("hatching", HATCHING);
        controllers.add(eggController0);
        controllers.add(eggController1);
        controllers.add(eggController2);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
