package com.quavizo.ravenstower.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** Shifts the placement position from the clicked block to the cage origin. */
public class RavenCageBlockItem extends BlockItem {
	public RavenCageBlockItem(Block block, Properties properties) {
		super(block, properties);
	}

	@Override
	public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
		// Opposite of the player's look, so the cage opening faces the player.
		Direction facing = context.getHorizontalDirection().getOpposite();
		// Right relative to the opening for the player.
		Direction right = facing.getClockWise();
		// The origin is one block toward the player and one block against right from the clicked
		// block. UP makes the shifted context behave like a click on a top face.
		BlockPos base = context.getClickedPos()
				.relative(right.getOpposite())
				.relative(facing);
		return BlockPlaceContext.at(context, base, Direction.UP);
	}
}
