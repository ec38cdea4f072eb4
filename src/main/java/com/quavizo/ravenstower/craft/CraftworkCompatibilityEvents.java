package com.quavizo.ravenstower.craft;

import com.quavizo.ravenstower.platform.event.PlayerInteractEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * When the optional animal_armor_displays mod is present, its own craftwork station opens this
 * mod's station menu instead, so the adapted recipes and the achievement unlocks apply there too.
 */
public final class CraftworkCompatibilityEvents {
    private static final Identifier STATION = Identifier.fromNamespaceAndPath("animal_armor_displays", "craftwork_station");
    private static final int INPUT_SLOT_COUNT = 6;

    private CraftworkCompatibilityEvents() {
    }

    /**
     * True only when the click was taken over; the event's cancellation result is then SUCCESS.
     * The station's block entity must be a container with at least the menu's six input slots,
     * so the inputs stay in that station. Otherwise the click is left to the other mod (false).
     */
    public static boolean open(PlayerInteractEvent.RightClickBlock event) {
        if (!CraftworkCompatibility.available()) return false;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!STATION.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
        Player player = event.getEntity();
        // Sneaking with an item keeps the usual behaviour, such as placing a block against it.
        if (player.isShiftKeyDown() && !player.getMainHandItem().isEmpty()) return false;
        if (!(level.getBlockEntity(pos) instanceof Container station)
                || station.getContainerSize() < INPUT_SLOT_COUNT) return false;
        // The menu opens only on the server, while both sides report SUCCESS.
        if (!level.isClientSide()) {
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new CraftworkStationMenu(containerId, inventory, station),
                    state.getBlock().getName()));
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        return true;
    }
}
