package com.quavizo.ravenstower.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.entity.ai.RavenState;
import com.quavizo.ravenstower.menu.RavenCageMenu;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J22: a raven with a profession roams its tower, rests and heals in its cage, answers a perch's and a cage's call, and greets its owner. */
class RavenTowerLifeTest {
    @Test
    void residentRoamsHealsInCageAnswersCallsAndGreetsOwner() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        CourierScene.tower(player, 0, "Rookery");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        RavenTowerRecord tower = RavenTowerSavedData.get(TestHost.server()).getActiveTowerForRaven(raven);
        player.setPos(0.5, 64, 8.5);

        boolean flew = false;
        // It stays in the tower for 300 ticks at least, and its first roaming flight may come a little later.
        for (int t = 0; t < 600 && (t < 300 || !flew); t++) {
            TestHost.tick(1);
            flew |= raven.getRavenState() == RavenState.IDLE_FLYING || raven.getRavenState() == RavenState.FLYING;
            assertTrue(RavenTowerSavedData.isWithinTowerArea(tower, raven.getX(), raven.getY(), raven.getZ()), "left the tower at " + raven.position());
        }
        assertTrue(flew, "the resident did not roam");

        // Wounded, it goes to its open cage and rests there until healed.
        BlockPos cage = new BlockPos(-6, 64, 2);
        CourierScene.use(player, cage);
        raven.hurtServer(level, new DamageSource("generic"), 1.0F);
        for (int t = 0; t < 1200 && !raven.isResting(); t++) TestHost.tick(1);
        assertTrue(raven.isResting(), "the wounded raven did not rest");
        assertEquals(level.getBlockEntity(cage), raven.getCageContaining());

        for (int t = 0; t < 600 && raven.getHealth() < raven.getMaxHealth(); t++) TestHost.tick(1);
        assertEquals(raven.getMaxHealth(), raven.getHealth());

        // The owner's perch menu calls the raven, which flies over and sits on the perch.
        CourierScene.openPerch(player, 0);
        assertTrue(raven.position().distanceTo(Vec3.atCenterOf(new BlockPos(5, 64, 3))) < 1.5);
        player.closeContainer();

        // The cage's call button brings it back into the cage to rest; the owner opening the cage's
        // menu, before its door (it faces north) and in the raven's sight, is greeted.
        player.setPos(-5.5, 64, -0.5);
        player.setShiftKeyDown(true);
        CourierScene.use(player, cage.above());
        player.setShiftKeyDown(false);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(player.containerMenu.containerId, RavenCageMenu.CALL_RAVEN_BUTTON);
        for (int t = 0; t < 600 && !raven.isResting(); t++) TestHost.tick(1);
        assertTrue(raven.isResting(), "the called raven did not rest in its cage");
        assertEquals(level.getBlockEntity(cage), raven.getCageContaining());
        player.closeContainer();
        TestHost.tick(20);
        player.setShiftKeyDown(true);
        CourierScene.use(player, cage.above());
        player.setShiftKeyDown(false);
        TestHost.tick(1);
        assertEquals("tower_look_whos_here", raven.getAnimatableInstanceCache().manager().getAnimationControllers()
                .get("action_controller").getTriggeredAnimation());
    }
}
