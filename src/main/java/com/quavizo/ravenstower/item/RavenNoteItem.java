/*
 * Using a note item opens a read screen on the client with a copy of the held stack, while the
 * server only reports success. The screen reference sits in a nested Client class that only the
 * client branch calls.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.message.RavenNote;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Right-clicking a note opens its read view for the holder. */
public final class RavenNoteItem extends Item {
	public RavenNoteItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Stacks that RavenNote does not recognise as notes pass, leaving the click to other
		// handling.
		if (!RavenNote.isNote(stack)) return InteractionResult.PASS;
		// The screen receives a copy, so nothing it does changes the stack in the hand.
		if (level.isClientSide()) Client.open(stack.copy());
		return InteractionResult.SUCCESS;
	}

	// Holds the client-only screen references in a separate class.
	private static final class Client {
		static void open(ItemStack stack) {
			net.minecraft.client.Minecraft.getInstance().setScreenAndShow(
				new com.quavizo.ravenstower.client.screen.RavenNoteReadScreen(stack));
		}
	}
}
