/*
 * Gives other code an optional hook for portals through one static Handler slot, which starts out
 * null. Portal features check available() before using the handler, so nothing portal-related
 * happens until some code assigns it. Portal describes an open portal tied to a source desk, and
 * Placement carries a position and facing that the handler's find step returns.
 */
package com.quavizo.ravenstower.api;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.portal.RavenPortalState;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Optional hook for portal support; everything here is inactive while no {@link Handler} is installed.
 */
public final class RavenPortalAccess {
    /** An open portal. */
    public interface Portal {
        BlockPos getSourceDeskPos();

        void bindToDesk(BlockPos deskPos);

        RavenPortalState getPortalState();

        void setPortalState(RavenPortalState state);

        boolean isSafetyAreaClear();

        boolean requestClose();
    }

    public record Placement(BlockPos pos, Direction facing) {
    }

    public interface Handler {
        Optional<Placement> find(ServerLevel level, BlockPos around, Vec3 toward, BlockPos deskPos);

        boolean valid(ServerLevel level, BlockPos pos, Direction facing);

        void emit(ServerLevel level, BlockPos pos, double radius, boolean loop);

        BlockState state(Direction facing);

        void collisions(ServerLevel level, BlockPos pos, Direction facing);
    }

    /**
     * Public and mutable, so any code can install or remove the handler; null means portals are
     * off.
     */
    public static Handler handler;

    public static boolean available() {
        return handler != null;
    }

    /**
     * Returns false whenever no handler is installed; otherwise it matches the stack's item
     * registry id against ravens_tower:test_key exactly.
     */
    public static boolean isKey(ItemStack stack) {
        return available() && BuiltInRegistries.ITEM
                .getKey(stack.getItem()).equals(Identifier.fromNamespaceAndPath(
                RavensTower.MODID, "test_key"));
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RavenPortalAccess() {
    }
}
