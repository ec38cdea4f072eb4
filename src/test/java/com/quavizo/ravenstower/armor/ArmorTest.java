/*
 * Checks armour on courier ravens, put on and taken off through owner interaction. Iron field
 * armour on a cargo raven sets its inventory capacity to 4 and its armour attribute to the tier's
 * protection. Removing it returns the armour to the owner and the capacity to 1. Iron messenger
 * armour gives a messenger the tier's slot count. The second test shows a FAIL result in three
 * cases: a stranger, hunter armour on a cargo raven, and a raven on an active expedition.
 */
package com.quavizo.ravenstower.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J29: field armour on a cargo raven and messenger armour on a messenger, put on and taken off by the owner. */
class ArmorTest {
    /**
     * Holds the stack, sets sneaking, interacts with the raven and then clears sneaking, so each
     * call starts unsneaked. The tests use sneaking with an empty hand to take armour off.
     */
    static InteractionResult use(ServerPlayer player, CourierRavenEntity raven, ItemStack held, boolean sneak) {
        CourierScene.hold(player, held);
        player.setShiftKeyDown(sneak);
        InteractionResult result = player.interactOn(raven, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        return result;
    }

    /**
     * Searches only the main inventory list, so armour returned to another slot would not count.
     */
    static boolean carries(ServerPlayer player, Item item) {
        return player.getInventory().items().stream().anyMatch(s -> s.is(item));
    }

    @Test
    void armourGoesOnAndComesOffCargoAndMessengerRavens() {
        ServerPlayer player = TestHost.start();
        // The messenger belongs to the tower set up with 60 and the cargo raven to the one set up
        // with 0.
        CourierScene.tower(player, 60, "Far");
        CourierRavenEntity messenger = CourierScene.raven(player, 60, RavenProfession.MESSENGER);
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity cargo = CourierScene.raven(player, 0, RavenProfession.CARGO);
        Item field = FieldArmorContent.CARGO.get(FieldArmorTier.IRON).get();
        Item messengerArmor = MessengerArmorContent.ARMOR.get(MessengerArmorTier.IRON).get();

        assertEquals(InteractionResult.SUCCESS, use(player, cargo, new ItemStack(field), false));
        assertTrue(cargo.getItemBySlot(EquipmentSlot.BODY).is(field));
        assertEquals(4, cargo.courier().inventory.capacity());
        assertEquals(FieldArmorTier.IRON.protection, cargo.getAttributeValue(Attributes.ARMOR));
        use(player, cargo, ItemStack.EMPTY, true);
        assertTrue(cargo.getItemBySlot(EquipmentSlot.BODY).isEmpty());
        assertTrue(carries(player, field), "the armour comes back to the owner");
        assertEquals(1, cargo.courier().inventory.capacity());

        // The player is moved to the messenger's place before interacting with it.
        CourierScene.standAt(player, 60);
        assertEquals(InteractionResult.SUCCESS, use(player, messenger, new ItemStack(messengerArmor), false));
        assertTrue(messenger.getItemBySlot(EquipmentSlot.BODY).is(messengerArmor));
        assertEquals(MessengerArmorTier.IRON.slots, messenger.courier().inventory.capacity());
        use(player, messenger, ItemStack.EMPTY, true);
        assertTrue(messenger.getItemBySlot(EquipmentSlot.BODY).isEmpty());
        assertTrue(carries(player, messengerArmor));
    }

    @Test
    void armourIsRefusedToStrangersForTheWrongProfessionAndOnExpedition() {
        ServerPlayer player = TestHost.start();
        CourierScene.tower(player, 0, "Home");
        // Built with an expedition perch so that clickWhenReady below can start an expedition.
        CourierRavenEntity cargo = CourierScene.raven(player, 0, RavenProfession.CARGO, ModItems.EXPEDITION_PERCH_BASIC.get());
        ServerPlayer stranger = TestHost.join("Stranger");
        // The stranger stands where the owner stands, so only ownership differs from the owner's
        // successful case.
        stranger.setPos(player.getX(), player.getY(), player.getZ());
        Item field = FieldArmorContent.CARGO.get(FieldArmorTier.IRON).get();

        assertEquals(InteractionResult.FAIL, use(stranger, cargo, new ItemStack(field), false), "not the owner");
        assertEquals(InteractionResult.FAIL, use(player, cargo, new ItemStack(FieldArmorContent.HUNTER.get(FieldArmorTier.IRON).get()), false),
                "hunter armour on a cargo raven");
        // Once the expedition is active, even the owner's correct armour is refused and the BODY
        // slot stays empty.
        CourierScene.clickWhenReady(player);
        assertTrue(cargo.expedition().active());
        assertEquals(InteractionResult.FAIL, use(player, cargo, new ItemStack(field), false), "during an expedition");
        assertTrue(cargo.getItemBySlot(EquipmentSlot.BODY).isEmpty());
    }
}
