/*
 * Drives a hunting raven on expedition through keyboard presses and checks which order its hunter
 * controller holds after each one. Every press goes through press, which clicks a key mapping and
 * ticks once so the client has handled it before the assertion. Before each targeted press, aimAt
 * turns the player's view onto the entity the press should act on. outline extracts a client frame
 * and reads the colour the target was drawn with. Each test starts a fresh host, so the tests
 * share no state.
 */
package com.quavizo.ravenstower.hunter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J27: a hunting raven on expedition attacks, fetches and is recalled by key; its target is outlined. */
class HunterKeysTest {
    /**
     * Keyboard key codes handed to InputConstants for the three orders; press turns each into a
     * click on whatever mapping is bound to that key.
     */
    static final int ATTACK = 28, PICKUP = 27, RECALL = 6;

    static void aimAt(ServerPlayer player, Entity target) {
        // Unit vector from the eye to the centre of the target's box; with yaw = atan2(-x, z), a
        // target straight along +z gives yaw 0 and one straight along +x gives -90.
        Vec3 d = target.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Pitch is minus the arcsine of the vertical part, so a target straight above gives -90
        // and one level with the eyes gives 0.
        player.setXRot((float) Math.toDegrees(-Math.asin(d.y)));
    }

    /** The player presses a key; the next client tick handles it. */
    static void press(int key) {
        KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(key));
        TestHost.tick(1);
    }

    /** The outline colour the entity was drawn with in a frame of the client. */
    static int outline(Entity entity) {
        // Extracting a frame fills the per-entity state read on the next line; an outline colour
        // of 0 means none was drawn, which the assertion below relies on.
        Minecraft.getInstance().extractFrame(0, 0);
        return Minecraft.getInstance().levelExtractor().entityState(entity).outlineColor;
    }

    @Test
    void attackFetchAndRecallByKeyWithTargetOutline() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity hunter = CourierScene.startExpedition(player, RavenProfession.HUNTING);
        CourierScene.walk(player, 28.5);

        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(31, 63, 0), Direction.UP);
        // The first raven found within 6 blocks of the player's box is taken to be the one just
        // hatched from the egg.
        RavenEntity prey = player.level().getEntitiesOfClass(RavenEntity.class, player.getBoundingBox().inflate(6), r -> true).get(0);
        CourierScene.hold(player, new ItemStack(Items.LEAD));
        // Using a lead on the prey leashes it to the player, so it stays near while the orders
        // play out.
        player.interactOn(prey, InteractionHand.MAIN_HAND);
        aimAt(player, prey);
        press(ATTACK);
        assertEquals(HunterController.Order.ATTACK, hunter.hunter().order());
        TestHost.tick(2);
        assertNotEquals(0, outline(prey), "the attacked target is outlined");

        press(RECALL);
        assertEquals(HunterController.Order.FOLLOW, hunter.hunter().order());

        // Yaw 90 and pitch 40 face the player down toward negative x, so the diamond lands off to
        // one side; twenty ticks let it settle before it is aimed at.
        player.setYRot(90);
        player.setXRot(40);
        ItemEntity diamond = player.drop(new ItemStack(Items.DIAMOND), false, Prediction.SERVER_ONLY);
        TestHost.tick(20);
        aimAt(player, diamond);
        press(PICKUP);
        assertEquals(HunterController.Order.FETCH, hunter.hunter().order());
        // Waits up to 600 ticks for the fetch to end, shown by the order falling back to FOLLOW;
        // the inventory check then proves the diamond was handed over, not just that the wait ran
        // out.
        for (int i = 0; i < 600 && hunter.hunter().order() != HunterController.Order.FOLLOW; i++) TestHost.tick(1);
        assertTrue(player.getInventory().items().stream().anyMatch(s -> s.is(Items.DIAMOND)), "fetched item delivered");
    }

    @Test
    void theAttackKeyIgnoresTheOwnersRavensAndTargetsOutOfReach() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity hunter = CourierScene.startExpedition(player, RavenProfession.HUNTING);
        CourierScene.walk(player, 28.5);
        // Aiming at the player's own hunter and pressing attack must leave it following.
        aimAt(player, hunter);
        press(ATTACK);
        assertEquals(HunterController.Order.FOLLOW, hunter.hunter().order(), "its own raven is no target");

        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), new BlockPos(44, 63, 0), Direction.UP);
        // The egg is used 13 blocks further along x than in the first test, so the search box is
        // widened to 20; the untamed filter picks the new raven.
        RavenEntity prey = player.level().getEntitiesOfClass(RavenEntity.class, player.getBoundingBox().inflate(20), r -> !r.isTamed()).get(0);
        // Puts the player 14 blocks short of the prey along x at the same z; one tick lets the
        // move take effect before aiming.
        player.setPos(prey.getX() - 14, 64, prey.getZ());
        TestHost.tick(1);
        aimAt(player, prey);
        press(ATTACK);
        assertEquals(HunterController.Order.FOLLOW, hunter.hunter().order(), "14 blocks is out of reach");
    }
}
