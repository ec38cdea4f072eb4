/*
 * Runs a hatch through a four-phase cycle: 0 stopped, 1 opening, 2 open and looping, 3 closing.
 * Players flip it with toggle, ravens ask through requestAutomaticOpening, and the static tick
 * advances phases and scans the passage for approaching tamed ravens. The tick also closes an
 * automatically opened hatch once its deadline passes and the passage is empty. Every change goes
 * through sync, which sends the full saved state so clients choose the animation from phase and
 * inward. While a tower lock holds, toggling and ticking stop, and the hatch reports itself ready
 * to lock only in phase 0.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenHatchBlock;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;
import com.quavizo.ravenstower.tower.RavenTowerLockable;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RavenHatchBlockEntity extends BlockEntity implements GeoBlockEntity, RavenTowerLockable {
    /**
     * Id of the locking tower, or null when none is set; saved and sent to clients.
     */
    private UUID lockTowerId;

    @Override
    public UUID getLockTowerId() {
        return lockTowerId;
    }

    @Override
    public boolean isReadyToLock() {
        return phase == 0;
    }

    @Override
    public void setLockTowerId(UUID towerId) {
        // Ignored on the client; on the server the new id is saved and pushed to clients.
        if (level == null || level.isClientSide()) return;
        lockTowerId = towerId;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * manual marks a player-opened hatch that automatic closing skips; inward selects in_ or out_
     * animations.
     */
    private int phase;
    private boolean manual, inward;
    /**
     * Game-time stamps: start of the current transition, earliest automatic close, and end of the
     * window after a player close during which ravens cannot reopen it.
     */
    private long transitionAt, closeAfter, manualCloseUntil;

    public RavenHatchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAVEN_HATCH.get(), pos, state);
    }

    public RavenHatchBlock hatch() {
        return (RavenHatchBlock) getBlockState().getBlock();
    }

    /**
     * Also false inside the manualCloseUntil window, so ravens cannot reopen a hatch for 40 ticks
     * after a player closes it.
     */
    public boolean canAutomaticallyOpen(AbstractRavenEntity raven) {
        return !isTowerLocked() && level != null && hatch().canUse(raven) &&
                level.getGameTime() >= manualCloseUntil;
    }

    public boolean requestAutomaticOpening(AbstractRavenEntity raven) {
        // 49 is a squared distance, so the raven must be within 7 blocks of the block centre.
        if (!canAutomaticallyOpen(raven) || raven.position()
                .distanceToSqr(Vec3.atCenterOf(worldPosition)) > 49.0)
            return false;
        // max keeps any later deadline; e.g. at time 100 a closeAfter of 140 stays 140, while 90
        // becomes 130.
        closeAfter = Math.max(closeAfter, level.getGameTime() + 30);
        open(raven.position());
        return true;
    }

    public void toggle(Vec3 source) {
        if (isTowerLocked()) return;

        // From phase 0 or 3 a toggle opens and marks the hatch manual. From 1 or 2 it sets manual
        // false, schedules a close in 10 ticks and blocks raven reopening for 40, leaving the
        // close to the tick.
        manual = phase == 0 || phase == 3;
        if (manual) open(source);
        else {
            closeAfter = level.getGameTime() + 10;
            manualCloseUntil = level.getGameTime() + 40;
        }
        sync();
    }

    private void open(Vec3 source) {
        // Already opening or open: nothing changes, though callers may have moved closeAfter
        // first.
        if (phase == 1 || phase == 2) return;
        Direction facing = getBlockState().getValue(RavenHatchBlock.FACING);
        // Dot product of the source's offset with the facing's horizontal step; e.g. facing east,
        // a source two blocks east gives 2 > 0, so inward is true and in_ animations play.
        inward = source.subtract(Vec3.atCenterOf(worldPosition))
                .dot(new Vec3(facing.getStepX(), 0, facing.getStepZ())) > 0;
        phase = 1;
        transitionAt = level.getGameTime();
        sync();
    }

    private void sync() {
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RavenHatchBlockEntity hatch) {
        // While locked nothing advances, including an unfinished opening or closing.
        if (hatch.isTowerLocked()) return;
        long now = level.getGameTime();
        // Opening and closing each take 5 game ticks; passage gets true when phase 2 begins and
        // false when closing starts.
        if (hatch.phase == 1 && now - hatch.transitionAt >= 5) {
            hatch.phase = 2;
            hatch.hatch().passage(level, pos, true);
            hatch.sync();
        }
        if (hatch.phase == 3 && now - hatch.transitionAt >= 5) {
            hatch.phase = 0;
            hatch.sync();
        }

        // Port-Erkennung alle 5 Ticks.
        if (Math.floorMod(now + pos.asLong(), 5) != 0) return;
        AABB box = passageVolume(pos, state, hatch.hatch().large);
        // Looks two blocks around the passage for tamed messengers, plus cargo and hunting ravens
        // on large hatches.
        List<TamedRavenEntity> nearby = level.getEntitiesOfClass(TamedRavenEntity.class, box.inflate(2.0),
                r -> r.isTamed() && (r.getProfession() == RavenProfession.MESSENGER ||
                        hatch.hatch().large && (r.getProfession() == RavenProfession.CARGO ||
                        r.getProfession() == RavenProfession.HUNTING)));
        for (TamedRavenEntity raven : nearby) {
            if (!raven.isControlledAirState() || raven.isLeashed()) continue;
            Vec3 flight = raven.getDeltaMovement(), target =
                    new Vec3(raven.getMoveControl().getWantedX(), raven.getMoveControl().getWantedY(),
                            raven.getMoveControl().getWantedZ());
            // Projects the velocity ten ticks ahead and tests that segment against the slightly
            // grown box; squared speed must exceed 1.0E-4, i.e. 0.01 blocks per tick.
            boolean courseEntersPort = flight.lengthSqr() > 1.0E-4 &&
                    box.inflate(0.08).clip(raven.position(),
                            raven.position().add(flight.scale(10))).isPresent();
            // Tests the straight line to the move control's wanted point, skipped within 0.1
            // blocks of it.
            boolean targetEntersPort = raven.getMoveControl().hasWanted() &&
                    raven.position().distanceToSqr(target) > 1.0E-2 &&
                    box.inflate(0.08).clip(raven.position(), target).isPresent();
            // The first raven passing either test opens the hatch toward itself and resets the
            // deadline to 30 ticks out even when already open, so a steady stream of ravens keeps
            // it open.
            if (courseEntersPort && now >= hatch.manualCloseUntil) {
                hatch.closeAfter = now + 30;
                hatch.open(raven.position());
                break;
            }
            if (targetEntersPort && now >= hatch.manualCloseUntil) {
                hatch.closeAfter = now + 30;
                hatch.open(raven.position());
                break;
            }
        }

        // Only non-manual openings close here, and only while no living entity is inside the
        // passage box.
        if (hatch.phase == 2 && !hatch.manual && now >= hatch.closeAfter &&
                level.getEntitiesOfClass(LivingEntity.class, box.inflate(0.08)).isEmpty()) {
            hatch.phase = 3;
            hatch.transitionAt = now;
            hatch.hatch().passage(level, pos, false);
            hatch.sync();
        }

    }

    private static AABB passageVolume(BlockPos pos, BlockState state, boolean large) {
        double h = large ? 2 : 1;
        // Corner hatches use the full block, others a 2/8-thick slab centred on the facing axis;
        // e.g. facing north at (10,64,20): x 10..11, y 64..65, z 20.375..20.625.
        if (state.getValue(RavenHatchBlock.CORNER))
            return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + h,
                    pos.getZ() + 1);
        Direction f = state.getValue(RavenHatchBlock.FACING);
        return f.getAxis() == Direction.Axis.Z
                ? new AABB(pos.getX(), pos.getY(), pos.getZ() + 3.0 / 8, pos.getX() + 1, pos.getY() + h,
                pos.getZ() + 5.0 / 8)
                : new AABB(pos.getX() + 3.0 / 8, pos.getY(), pos.getZ(), pos.getX() + 5.0 / 8,
                pos.getY() + h, pos.getZ() + 1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("hatch", 0, t -> {
            // Phase 0 stops the controller, 1 and 3 play once, and 2 loops.
            String d = inward ? "in_" : "out_";
            return switch (phase) {
                case 1 -> t.setAndContinue(RawAnimation.begin().thenPlay(d + "opening"));
                case 2 -> t.setAndContinue(RawAnimation.begin().thenLoop(d + "idle"));
                case 3 -> t.setAndContinue(RawAnimation.begin().thenPlay(d + "closing"));
                default -> PlayState.STOP;
            };
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (lockTowerId != null) output.putString("LockTowerId", lockTowerId.toString());
        output.putInt("Phase", phase); output.putBoolean("Manual", manual);
        output.putBoolean("Inward", inward);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        try {
            // An absent or unparsable id throws here, which leaves the lock cleared.
            lockTowerId = UUID.fromString(input.getStringOr("LockTowerId", ""));
        } catch (IllegalArgumentException ignored) {
            lockTowerId = null;
        }
        phase = input.getIntOr("Phase", 0); manual = input.getBooleanOr("Manual", false);
        inward = input.getBooleanOr("Inward", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved state lets clients read phase, inward and the lock id after each sync.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
