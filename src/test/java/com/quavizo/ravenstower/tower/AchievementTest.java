/*
 * Exercises tower achievements end to end through the desk menu. Server-side actions raise
 * objective progress, which is read back from the client's copy of the menu. Claim payloads are
 * sent with ids that must be refused before one that succeeds. The second test earns the mobile
 * messenger achievement through a real delivery to a mobile seal. It then shows that this reward,
 * a gold medallion dropped at the desk, needs a family after '|' in the claim id. Progress and
 * claims are checked on TowerScene's saved tower data, keyed by the player's UUID.
 */
package com.quavizo.ravenstower.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.courier.CourierScene;
import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.courier.RavenCourierTarget;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.item.ModItems;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.menu.RavenDeskMenu;
import com.quavizo.ravenstower.menu.RavenPerchMenu;
import com.quavizo.ravenstower.network.RavenChooseProfessionPayload;
import com.quavizo.ravenstower.network.RavenClaimAchievementRewardPayload;
import com.quavizo.ravenstower.network.RavenCourierSendPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J8: achievement progress counts up from the tower's ravens and a reward is claimed at the desk. */
class AchievementTest {
    @Test
    void progressCountsUpAndRewardIsClaimedAtTheDesk() {
        ServerPlayer player = TestHost.start();
        TowerScene.foundTower(player, 0, 0, "Rookery");
        BlockPos desk = TowerScene.placeDesk(player, new BlockPos(-3, 0, 0));
        UUID[] ravens = new UUID[3];
        // Three tamed ravens, which the flock5 objective counts below.
        for (int i = 0; i < 3; i++) ravens[i] = TowerScene.tameRaven(player).getUUID();
        RavenDeskMenu menu = TowerScene.openDesk(player, desk);
        RavenProfession[] professions = {RavenProfession.MESSENGER, RavenProfession.CARGO, RavenProfession.HUNTING};
        for (int i = 0; i < 3; i++) {
            // Each raven gets a different profession through the same payload a desk client sends,
            // under the open menu's container id.
            TowerScene.send(new RavenChooseProfessionPayload(menu.containerId, ravens[i], professions[i].getId()));
        }
        // 41 ticks pass so the updated progress has reached the client menu read next.
        TestHost.tick(41);
        RavenDeskMenu client = (RavenDeskMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(3, client.getAchievementProgress("flock5").getObjectiveProgress("progress"));
        assertEquals(1, client.getAchievementProgress("professions").getObjectiveProgress("progress"));

        RavenTowerSavedData towers = TowerScene.towers();
        // Three claims that must all be refused: flock5 at a progress of 3, professions with a
        // '|fire' suffix, and an id no achievement has.
        for (String refused : new String[] {"flock5", "professions|fire", "no_such_achievement"}) {
            TowerScene.send(new RavenClaimAchievementRewardPayload(menu.containerId, refused));
        }
        assertFalse(towers.getAchievementProgress(player.getUUID(), "flock5").rewardClaimed());
        assertFalse(towers.getAchievementProgress(player.getUUID(), "professions").rewardClaimed());

        // The bare professions id is accepted: the claim marks the reward, grants the player a
        // recipe unlock, and the client's menu sees it as claimed.
        TowerScene.send(new RavenClaimAchievementRewardPayload(menu.containerId, "professions"));
        assertTrue(towers.getAchievementProgress(player.getUUID(), "professions").rewardClaimed());
        assertTrue(towers.hasAchievementUnlock(player.getUUID(), "recipe:ravens_tower:raven_perch_subtle"));
        assertTrue(client.getAchievementProgress("professions").rewardClaimed());
    }

    @Test
    void artifactRewardIsClaimedOnlyWithAKnownFamily() {
        ServerPlayer player = TestHost.start();
        CourierScene.tower(player, 0, "Home");
        CourierRavenEntity raven = CourierScene.raven(player, 0, RavenProfession.MESSENGER);
        BlockPos desk = new BlockPos(3, 64, 0);
        RavenDeskMenu menu = CourierScene.openDesk(player, desk);
        // Pressing the desk's issue button from the client drops a mobile seal near the desk.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, RavenDeskMenu.ISSUE_MOBILE_SEAL_BUTTON);
        player.closeContainer();
        player.getInventory().setSelectedSlot(8);
        // Standing two blocks above the desk at (3, 64, 0) lets the player collect the dropped
        // seal within the 12 ticks that follow.
        player.setPos(3.5, 66, 0.5);
        TestHost.tick(12);
        assertTrue(player.getInventory().items().stream().anyMatch(s -> s.getItem() instanceof RavenMobileSealItem));

        CourierScene.standAt(player, 0);
        RavenPerchMenu perch = CourierScene.openPerch(player, 0);
        // A writable book put in inventory slot 1 is carried by two PICKUP clicks, at menu slots 1
        // and 9, before a courier target is chosen.
        player.getInventory().setItem(1, new ItemStack(Items.WRITABLE_BOOK));
        CourierScene.click(player, 1, ContainerInput.PICKUP);
        CourierScene.click(player, 9, ContainerInput.PICKUP);
        RavenPerchMenu client = (RavenPerchMenu) Minecraft.getInstance().player.containerMenu;
        // The first target the client marks mobile is taken as the seal issued above.
        RavenCourierTarget seal = client.getCourierTargets().stream().filter(RavenCourierTarget::mobile).findFirst().orElseThrow();
        CourierScene.send(new RavenCourierSendPayload(perch.containerId, seal.id(), true));
        player.closeContainer();
        // Waits up to 1000 ticks for the raven to reach WAITING_MOBILE, by which time the delivery
        // has counted toward messenger_mobile.
        for (int i = 0; i < 1000 && raven.courier().stage != CourierStage.WAITING_MOBILE; i++) TestHost.tick(1);
        assertEquals(1, TowerScene.towers().getAchievementProgress(player.getUUID(), "messenger_mobile").getObjectiveProgress("progress"));

        menu = CourierScene.openDesk(player, desk);
        // Neither the bare id nor 'ruby' after the bar may drop a medallion.
        for (String refused : new String[] {"messenger_mobile", "messenger_mobile|ruby"}) {
            TowerScene.send(new RavenClaimAchievementRewardPayload(menu.containerId, refused));
        }
        assertTrue(medallions(desk).isEmpty());
        // With 'gold' after the bar, exactly one small gold medallion appears near the desk and
        // the reward is marked claimed.
        TowerScene.send(new RavenClaimAchievementRewardPayload(menu.containerId, "messenger_mobile|gold"));
        assertEquals(1, medallions(desk).size());
        assertTrue(TowerScene.towers().getAchievementProgress(player.getUUID(), "messenger_mobile").rewardClaimed());
    }

    private static List<ItemEntity> medallions(BlockPos desk) {
        // Finds dropped small gold medallions within 4 blocks of the desk block's box.
        return TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(desk).inflate(4),
                e -> e.getItem().is(ModItems.MEDALLION_GOLD_SMALL.get()));
    }
}
