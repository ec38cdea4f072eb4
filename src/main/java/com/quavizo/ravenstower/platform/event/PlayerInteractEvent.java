package com.quavizo.ravenstower.platform.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class PlayerInteractEvent {
    /**
     * Not a record, because a handler that takes over the click sets the result returned to the
     * callback. It starts as PASS.
     */
    public static final class RightClickBlock {
        private final Player entity;
        private final Level level;
        private final BlockPos pos;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public RightClickBlock(Player entity, Level level, BlockPos pos) {
            this.entity = entity;
            this.level = level;
            this.pos = pos;
        }

        public Player getEntity() {
            return entity;
        }

        public Level getLevel() {
            return level;
        }

        public BlockPos getPos() {
            return pos;
        }

        public InteractionResult getCancellationResult() {
            return cancellationResult;
        }

        public void setCancellationResult(InteractionResult result) {
            this.cancellationResult = result;
        }
    }

    /**
     * Components are named like getters, so handlers call getEntity() and getPos().
     */
    public record LeftClickBlock(Player getEntity, Level getLevel, BlockPos getPos) {
    }

    private PlayerInteractEvent() {
    }
}
