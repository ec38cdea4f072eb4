package com.quavizo.ravenstower.courier;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenExpeditionMenu;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.network.RavenAssignCagePayload;
import com.quavizo.ravenstower.network.RavenAssignPerchPayload;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenCourierSendPayload;
import com.quavizo.ravenstower.network.RavenDeskSealActionPayload;
import com.quavizo.ravenstower.network.RavenPayload;
import com.quavizo.ravenstower.network.RavenTowerNamePayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * A player's way to a tower with a working raven, through the host's actions: a tower founded at
 * x0 (seal on a wall at z -4), its desk, a tamed raven given a profession, its cage and perch.
 */
public final class CourierScene {
    private CourierScene() {
    }

    public static void send(RavenPayload payload) {
        Minecraft.getInstance().getConnection().send(payload.toVanillaServerbound());
    }

    public static void hold(ServerPlayer player, ItemStack stack) {
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    public static void standAt(ServerPlayer player, int x0) {
        player.setPos(x0 + 0.5, 64, 0.5);
    }

    /** Founds and names a tower whose seal sits on a wall at (x0, 64, -4); returns the seal. */
    public static BlockPos tower(ServerPlayer player, int x0, String name) {
        ServerLevel level = player.level();
        for (int x = x0 - 16; x <= x0 + 16; x++)
            for (int z = -16; z <= 16; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        for (int x = x0 - 2; x <= x0 + 2; x++)
            for (int y = 64; y <= 67; y++) level.setBlock(new BlockPos(x, y, -4), Blocks.STONE.defaultBlockState(), 3);
        standAt(player, x0);
        TestHost.useOn(player, new ItemStack(ModItems.WALLSEAL_BASIC.get()), new BlockPos(x0, 64, -4), Direction.SOUTH);
        send(new RavenTowerNamePayload(player.containerMenu.containerId, name));
        return new BlockPos(x0, 64, -3);
    }

    /** Places an item of the mod on the floor at (x, 63, z); returns the block above the floor. */
    public static BlockPos place(ServerPlayer player, Item item, int x, int z) {
        TestHost.useOn(player, new ItemStack(item), new BlockPos(x, 63, z), Direction.UP);
        hold(player, ItemStack.EMPTY);
        return new BlockPos(x, 64, z);
    }

    /** Right-clicks a block with an empty hand (opens its menu). */
    public static void use(ServerPlayer player, BlockPos pos) {
        hold(player, ItemStack.EMPTY);
        TestHost.useOn(player, ItemStack.EMPTY, pos, Direction.UP);
    }

    public static RavenDeskMenu openDesk(ServerPlayer player, BlockPos desk) {
        use(player, desk);
        TestHost.tick(1);
        return assertInstanceOf(RavenDeskMenu.class, player.containerMenu);
    }

    /** Hatches a wild raven from the spawn egg near the player, leashes and feeds it seeds. */
    public static UUID tame(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition().below().south(2);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), at, Direction.UP);
        RavenEntity wild = level.getEntitiesOfClass(RavenEntity.class, player.getBoundingBox().inflate(4), r -> !r.isTamed()).get(0);
        hold(player, new ItemStack(Items.LEAD));
        player.interactOn(wild, InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40 && !wild.isTamed(); i++) {
            hold(player, new ItemStack(Items.WHEAT_SEEDS));
            player.interactOn(wild, InteractionHand.MAIN_HAND);
        }
        assertTrue(wild.isTamed());
        hold(player, ItemStack.EMPTY);
        player.interactOn(wild, InteractionHand.MAIN_HAND);
        TestHost.tick(25);
        return wild.getUUID();
    }

    /**
     * A raven of the given profession in the tower at x0: desk at (x0+3, 0), cage at (x0-5, 3),
     * perch (or expedition perch when given) at (x0+5, 3), assigned at the desk. Returns the raven.
     */
    public static CourierRavenEntity raven(ServerPlayer player, int x0, RavenProfession profession, Item perchItem) {
        BlockPos desk = place(player, ModItems.RAVENS_DESK.get(), x0 + 3, 0);
        UUID id = tame(player);
        place(player, ModItems.RAVEN_CAGE_BASIC.get(), x0 - 5, 3);
        BlockPos perch = place(player, perchItem, x0 + 5, 3);
        TestHost.tick(21);
        RavenDeskMenu menu = openDesk(player, desk);
        send(new RavenChooseProfessionPayload(menu.containerId, id, profession.getId()));
        TestHost.tick(21);
        send(new RavenAssignCagePayload(menu.containerId, id, menu.getCageEntries().get(0).pos()));
        send(new RavenAssignPerchPayload(menu.containerId, id, perch));
        player.closeContainer();
        return assertInstanceOf(CourierRavenEntity.class, player.level().getEntity(id));
    }

    public static CourierRavenEntity raven(ServerPlayer player, int x0, RavenProfession profession) {
        return raven(player, x0, profession, ModItems.RAVEN_PERCH_BASIC.get());
    }

    /** The owner opens the perch at (x0+5, 64, 3); the menu calls the raven, which sits down. */
    public static RavenPerchMenu openPerch(ServerPlayer player, int x0) {
        use(player, new BlockPos(x0 + 5, 64, 3));
        RavenPerchMenu menu = assertInstanceOf(RavenPerchMenu.class, player.containerMenu);
        for (int i = 0; i < 400 && !menu.courierReady(); i++) TestHost.tick(1);
        assertTrue(menu.courierReady(), "courier not ready at its perch");
        TestHost.tick(21);
        return menu;
    }

    /** The client clicks a slot of its open menu. */
    public static void click(ServerPlayer player, int slot, ContainerInput input) {
        Minecraft.getInstance().gameMode.handleContainerInput(player.containerMenu.containerId, slot, 0, input,
                Minecraft.getInstance().player);
    }

    /** Connects the tower of the desk to the tower sealed at otherSeal through a small seal. */
    public static void connect(ServerPlayer player, BlockPos desk, BlockPos otherSeal) {
        player.getInventory().setSelectedSlot(8);
        player.setPos(otherSeal.getX() + 0.5, 64, otherSeal.getZ() + 1.5);
        player.setShiftKeyDown(true);
        use(player, otherSeal);
        player.setShiftKeyDown(false);
        TestHost.tick(15);
        player.setPos(desk.getX() + 0.5, 64, desk.getZ() + 2.5);
        RavenDeskMenu menu = openDesk(player, desk);
        send(new RavenDeskSealActionPayload(menu.containerId, 0));
        click(player, 1, ContainerInput.PICKUP);
        click(player, 0, ContainerInput.PICKUP);
        send(new RavenDeskSealActionPayload(menu.containerId, 3));
        send(new RavenDeskSealActionPayload(menu.containerId, 2));
        player.closeContainer();
        player.getInventory().setSelectedSlot(0);
    }

    /** Loads a book into the open perch menu's first shipment slot and sends the raven to a tower. */
    public static void loadAndSend(ServerPlayer player, RavenPerchMenu menu, String tower) {
        loadAndSend(player, menu, t -> !t.mobile() && t.label().equals(tower));
    }

    /** Loads a book and sends the raven to the first listed target that matches. */
    public static void loadAndSend(ServerPlayer player, RavenPerchMenu menu, java.util.function.Predicate<RavenCourierTarget> choice) {
        player.getInventory().setItem(1, new ItemStack(Items.WRITABLE_BOOK));
        click(player, 1, ContainerInput.PICKUP);
        click(player, 9, ContainerInput.PICKUP);
        TestHost.tick(21);
        RavenPerchMenu client = (RavenPerchMenu) Minecraft.getInstance().player.containerMenu;
        RavenCourierTarget target = client.getCourierTargets().stream().filter(choice).findFirst().orElseThrow();
        send(new RavenCourierSendPayload(menu.containerId, target.id(), target.mobile()));
    }

    // ---- expeditions: an expedition perch at (5, 64, 3)

    public static final BlockPos PERCH = new BlockPos(5, 64, 3);

    public static CourierRavenEntity startExpedition(ServerPlayer player, RavenProfession profession) {
        tower(player, 0, "Home");
        CourierRavenEntity raven = raven(player, 0, profession, ModItems.EXPEDITION_PERCH_BASIC.get());
        ServerLevel level = player.level();
        for (int x = 17; x <= 60; x++)
            for (int z = -4; z <= 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        clickWhenReady(player);
        assertTrue(raven.expedition().following());
        return raven;
    }

    public static void clickWhenReady(ServerPlayer player) {
        standAt(player, 2);
        use(player, PERCH);
        RavenExpeditionMenu menu = assertInstanceOf(RavenExpeditionMenu.class, player.containerMenu);
        for (int i = 0; i < 300 && !menu.ready(); i++) TestHost.tick(1);
        assertTrue(menu.ready(), "raven not seated on the expedition perch");
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 0);
    }

    public static void walk(ServerPlayer player, double toX) {
        while (Math.abs(player.getX() - toX) > 0.3) {
            player.setPos(player.getX() + Math.signum(toX - player.getX()) * 0.25, 64, 0.5);
            TestHost.tick(1);
        }
        TestHost.tick(100);
    }
}
