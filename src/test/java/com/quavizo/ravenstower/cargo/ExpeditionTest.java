/*
 * Starts a cargo raven on an expedition from CourierScene and walks its owner to x 45.5, checking
 * that the raven keeps within 8 blocks. The raven opens its receive menu to an empty-handed owner,
 * and after the walk back the expedition ends with the raven needing recovery. A second test kills
 * the owner out there and expects the raven to wait near that spot.
 */
package com.quavizo.ravenstower.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.menu.RavenCourierReceiveMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

/** J26: a cargo raven on an expedition perch follows its owner, opens to him, comes home and recovers. */
class ExpeditionTest {
    @Test
    void cargoRavenFollowsOwnerOpensAndReturnsHome() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity raven = CourierScene.startExpedition(player, RavenProfession.CARGO);

        CourierScene.walk(player, 45.5);
        assertTrue(raven.distanceTo(player) < 8, "raven follows, at " + raven.position());
        // An empty main hand is needed so the interaction opens the receive menu.
        CourierScene.hold(player, net.minecraft.world.item.ItemStack.EMPTY);
        player.interactOn(raven, InteractionHand.MAIN_HAND);
        assertInstanceOf(RavenCourierReceiveMenu.class, player.containerMenu);
        player.closeContainer();

        CourierScene.walk(player, 2.5);
        CourierScene.clickWhenReady(player);
        assertEquals(RavenCargoExpedition.State.OFF, raven.expedition().state());
        assertTrue(raven.recovery().required(), "the raven recovers after the expedition");
    }

    @Test
    void ravenWaitsWhereItsOwnerDied() {
        ServerPlayer player = TestHost.start();
        CourierRavenEntity raven = CourierScene.startExpedition(player, RavenProfession.CARGO);
        CourierScene.walk(player, 45.5);
        player.kill(player.level());
        TestHost.tick(40);
        assertEquals(RavenCargoExpedition.State.WAITING_OWNER, raven.expedition().state());
        // A squared distance under 256 means within 16 blocks of the death spot.
        assertTrue(raven.distanceToSqr(45.5, 64, 0.5) < 16 * 16, "near the death spot");
    }
}
