/*
 * Lets a block decide whether a player's break goes ahead. The Fabric before-break hook calls it
 * with canHarvest set to true and the position's current fluid state, and a false answer cancels
 * the break.
 */
package com.quavizo.ravenstower.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface PlayerBreakableBlock {
    boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos position,
            Player player, boolean canHarvest, FluidState fluid);
}
