/*
 * Keeps a wall seal's bound tower id and a portal-protection flag, saves both, and sends them to
 * clients through full-tag block updates. Its single animation controller plays nothing by itself,
 * so the portal_spawn animation runs only through playPortalActivation, which triggers it on the
 * server when protection is active and the seal is not BASIC.
 */
package com.quavizo.ravenstower.block.entity;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.tower.RavenSealVariant;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class RavenWallSealBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation PORTAL_SPAWN_ANIMATION = RawAnimation.begin().thenPlay("portal_spawn");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID towerId;
    private boolean portalProtectionActive;

    public RavenWallSealBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RAVEN_WALL_SEAL.get(), pos, state);
    }

    /**
     * Falls back to BASIC when the block is not a wall seal block, which also stops the animation
     * from playing.
     */
    public RavenSealVariant getVariant() {
        return getBlockState().getBlock() instanceof RavenWallSealBlock seal
                ? seal.getVariant()
                : RavenSealVariant.BASIC;
    }

    public UUID getTowerId() {
        return towerId;
    }

    /**
     * Accepts any id, including null, and sends the update with UPDATE_ALL; only the update is
     * skipped on the client or without a level.
     */
    public void bindTower(UUID towerId) {
        this.towerId = towerId;
        setChanged();

        if (level != null && !level.isClientSide()) {
            var state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (towerId != null) {
            output.putString("TowerId", towerId.toString());
        }
        output.putBoolean("PortalProtectionActive", portalProtectionActive);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first so that a missing, empty or malformed stored id leaves the seal unbound
        // rather than keeping an earlier value.
        towerId = null;
        var storedTowerId = input.getString("TowerId").orElse("");
        if (!storedTowerId.isEmpty()) {
            try {
                towerId = UUID.fromString(storedTowerId);
            } catch (IllegalArgumentException ignored) {
                towerId = null;
            }
        }
        portalProtectionActive = input.getBooleanOr("PortalProtectionActive", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The state handler always returns STOP, so this controller is idle until the triggerable
        // animation is fired by name.
        controllers.add(new AnimationController<>("portal_activation", 0, state -> PlayState.STOP)
                .triggerableAnim("portal_spawn", PORTAL_SPAWN_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public boolean isPortalProtected() {
        return portalProtectionActive;
    }

    /**
     * Server-only; the value is set even when it is unchanged, and an update is still sent.
     */
    public void setPortalProtectionActive(boolean active) {
        if (level == null || level.isClientSide()) {
            return;
        }

        portalProtectionActive = active;
        setChanged();
        var state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    public void playPortalActivation() {
        if (level == null || level.isClientSide() || !isPortalProtected() || getVariant() == RavenSealVariant.BASIC) {
            return;
        }

        // The controller and animation names must match those registered in registerControllers.
        triggerAnim("portal_activation", "portal_spawn");
    }
}
