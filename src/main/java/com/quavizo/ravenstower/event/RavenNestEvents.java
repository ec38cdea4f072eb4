/*
 * Reacts to players attacking and breaking raven nests on the server. Left-clicking a nest whose
 * group is nesting with juveniles marks it as being mined at the current game time. When a nest is
 * destroyed, the group starts guarding the spot and takes revenge on a player who is not in
 * creative or spectator mode. Each egg is dropped as an item tagged with the group id, the group's
 * juveniles are killed, and nesting ends.
 */
package com.quavizo.ravenstower.event;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.block.RavenNestBlock;
import com.quavizo.ravenstower.block.entity.RavenNestBlockEntity;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.ai.RavenGroup;
import com.quavizo.ravenstower.entity.ai.RavenStolenEggData;
import com.quavizo.ravenstower.platform.event.PlayerInteractEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class RavenNestEvents {
    private RavenNestEvents() {}

    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RavenNestBlock)) return;

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof RavenNestBlockEntity nest) {
            RavenGroup group = nest.getRavenGroup();
            // Clicks on nests without a nesting group that has juveniles are ignored.
            if (group != null && group.isNesting() && group.getJuvenileCount() > 0) {
                nest.markBeingMined(level.getGameTime());
            }
        }
    }

    public static void onNestDestroyed(ServerLevel level, BlockPos pos, RavenNestBlockEntity nest, Player player) {
        RavenGroup group = nest.getRavenGroup();
        RavensTower.LOGGER.info("Raven nest destroyed: position={}, eggs={}, group={}", pos, nest.getEggCount(), group == null ? "none" : group.getGroupId());
        if (group != null) {
            // Guarding starts before the eggs are spawned, and each drop is then registered with
            // the group below.
            group.beginStolenEggGuarding(pos);
            if (player != null && !player.isCreative() && !player.isSpectator()) group.startRevenge(player);
        }

        for (int slot = 0; slot < RavenNestBlockEntity.MAX_EGGS; slot++) {
            Item eggItem = nest.getEggItem(slot);
            if (eggItem == null) continue;
            ItemStack egg = new ItemStack(eggItem);
            if (group != null) RavenStolenEggData.mark(egg, group.getGroupId());
            ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, egg);
            // An egg is removed from the nest only after its item entity was added, so a refused
            // spawn leaves the egg in the nest instead of losing it.
            if (!level.addFreshEntity(drop)) continue;
            nest.removeEgg(slot);
            if (group != null) group.addStolenEggDrop(drop);
        }

        if (group == null) return;

        // The loop runs over a copy, so it does not depend on the group's collection staying
        // unchanged while members are killed.
        List<AbstractRavenEntity> members = new ArrayList<>(group.getMembers());
        for (AbstractRavenEntity member : members) {
            if (member.isJuvenile()) member.kill(level);
        }
        // Nesting ends only after the juveniles are gone, stamped with the current game time.
        group.endNestingAfterNestDestruction(level.getGameTime());
    }
}
