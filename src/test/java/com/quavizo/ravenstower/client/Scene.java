package com.quavizo.ravenstower.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** The scene the screen and saving tests share, set up as a player does: a floor, a wall, a named tower, a tamed raven. */
public final class Scene {
    /** The seal's main block: placed on the south face of the wall at z = -4. */
    public static final BlockPos SEAL = new BlockPos(0, 64, -3);

    private Scene() {
    }

    /** Starts a world with a stone floor (top at y 64) and a wall; the player stands at 0.5, 64, 0.5. */
    public static ServerPlayer start() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 67; y++) level.setBlock(new BlockPos(x, y, -4), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(0.5, 64, 0.5);
        return player;
    }

    /** Places the wall seal and names the tower from the naming menu. */
    public static void foundTower(ServerPlayer player, String name) {
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), SEAL.north(), Direction.SOUTH);
        int id = assertInstanceOf(RavenTowerNameMenu.class, player.containerMenu).containerId;
        Minecraft.getInstance().getConnection().send(new RavenTowerNamePayload(id, name).toVanillaServerbound());
    }

    /** Places an item of the mod standing on the floor at x, z. */
    public static void place(ServerPlayer player, ItemStack stack, int x, int z) {
        TestHost.useOn(player, stack, new BlockPos(x, 63, z), Direction.UP);
    }

    /** A raven hatched from a spawn egg beside the player and tamed with a lead and seeds. */
    public static AbstractRavenEntity tameRaven(ServerPlayer player) {
        return (AbstractRavenEntity) player.level().getEntity(CourierScene.tame(player));
    }
}
