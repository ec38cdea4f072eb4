package com.quavizo.ravenstower.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenTowerNameMenu;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

    /** Hatches a raven from a spawn egg, leads it on a lead and feeds it seeds until it is tamed. */
    public static AbstractRavenEntity tameRaven(ServerPlayer player) {
        ServerLevel level = player.level();
        place(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), 3, -1);
        RavenEntity raven = level.getEntitiesOfClass(RavenEntity.class, player.getBoundingBox().inflate(8), r -> !r.isTamed()).get(0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.LEAD));
        player.interactOn(raven, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 60 && !raven.isTamed(); i++) {
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WHEAT_SEEDS));
            player.interactOn(raven, InteractionHand.MAIN_HAND);
        }
        assertTrue(raven.isTamed());
        raven.removeLeash();
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        TestHost.tick(1);
        return (AbstractRavenEntity) level.getEntity(raven.getUUID());
    }
}
