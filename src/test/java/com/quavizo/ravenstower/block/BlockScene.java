package com.quavizo.ravenstower.block;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.menu.RavenWritingMenu;
import com.quavizo.ravenstower.network.RavenPayload;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;
import com.quavizo.ravenstower.network.RavenWriteNotePayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** The scene the furniture tests share, set up as a player does: a floor, a wall and a named tower. */
final class BlockScene {
    private BlockScene() {
    }

    /** A stone floor (top at y 64) and wall; the player stands at 0.5, 64, 0.5 and founds the tower "Rookery". */
    static ServerPlayer startWithTower() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 67; y++) level.setBlock(new BlockPos(x, y, -4), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(0.5, 64, 0.5);
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), new BlockPos(0, 64, -4), Direction.SOUTH);
        send(new RavenTowerNamePayload(assertInstanceOf(RavenTowerNameMenu.class, player.containerMenu).containerId, "Rookery"));
        return player;
    }

    /** Sends a payload from the client as the mod's screens do. */
    static void send(RavenPayload payload) {
        Minecraft.getInstance().getConnection().send(payload.toVanillaServerbound());
    }

    /** The player uses the block at pos with an empty hand. */
    static void use(ServerPlayer player, BlockPos pos) {
        TestHost.useOn(player, ItemStack.EMPTY, pos, Direction.UP);
    }

    /** Opens the writing desk at pos and writes a signed note; returns the note item it drops. */
    static ItemStack writeNote(ServerPlayer player, BlockPos desk, String heading, String text) {
        use(player, desk);
        int id = assertInstanceOf(RavenWritingMenu.class, player.containerMenu).containerId;
        List<ItemEntity> before = items(player.level(), desk);
        send(new RavenWriteNotePayload(id, heading, text, true));
        List<ItemEntity> dropped = items(player.level(), desk);
        dropped.removeAll(before);
        if (dropped.isEmpty()) return ItemStack.EMPTY;
        dropped.get(0).discard();
        return dropped.get(0).getItem();
    }

    static List<ItemEntity> items(ServerLevel level, BlockPos pos) {
        return new java.util.ArrayList<>(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3), e -> !e.isRemoved()));
    }
}
