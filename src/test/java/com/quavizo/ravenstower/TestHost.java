package com.quavizo.ravenstower;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The tests' way into the mod: the same start as the README's (the stand-in host's Main, which
 * loads the mod with its mixins and entry points and starts a single-player world), then the
 * player's actions through the host's own methods.
 */
public final class TestHost {
    private static Path world;

    private TestHost() {
    }

    /** Stops any running world and starts a fresh one in a new folder; returns its player. */
    public static ServerPlayer start() {
        try {
            stopIfRunning();
            world = Files.createTempDirectory("ravens-tower-world");
            return Main.start(world, "Player");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the world (saving it) and starts it again from the same folder; returns the player. */
    public static ServerPlayer restart() {
        Main.stop();
        return Main.start(world, "Player");
    }

    public static ServerPlayer join(String name) {
        return server().getPlayerList().placeNewPlayer(new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
    }

    public static void stopIfRunning() {
        if (Minecraft.getInstance().getSingleplayerServer() != null) Main.stop();
    }

    public static MinecraftServer server() {
        return Minecraft.getInstance().getSingleplayerServer();
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** Runs server ticks, each followed by a client tick. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** The player holds the stack in the main hand and uses it on a face of the block at pos. */
    public static InteractionResult useOn(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack);
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false));
    }
}
