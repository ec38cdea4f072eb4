package com.quavizo.ravenstower.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.TestHost;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.item.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J17: a flying raven is knocked out of the air by a player's thrown raven egg, snowball, weakness arrow or splash of weakness. */
class RavenKnockDownTest {
    @Test
    void thrownRavenEggKnocksFlyingRavenDown() {
        ServerPlayer player = TestHost.start();
        RavenEntity raven = flyingRaven(player, 0);
        aimAt(player, raven);
        ItemStack eggs = new ItemStack(ModItems.RAVEN_EGG_COMMON.get()).copyWithCount(2);
        player.setItemSlot(EquipmentSlot.MAINHAND, eggs);
        player.gameMode.useItem(player, player.level(), eggs, InteractionHand.MAIN_HAND);
        assertEquals(1, eggs.getCount());
        tickWhileFlying(raven);
        assertTrue(raven.isFalling());
        assertSame(player, raven.getFleeThreat());
        assertTrue(raven.hasGroupAlarm());
    }

    @Test
    void onlyPlayersSnowballsAndWeaknessBringRavensDown() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.level();
        ItemStack weakness = new ItemStack(Items.ARROW);
        weakness.set(DataComponents.POTION_CONTENTS, new PotionContents(List.of(new MobEffectInstance(MobEffects.WEAKNESS, 1800, 0, false, true))));
        ItemStack splash = new ItemStack(Items.SPLASH_POTION);
        splash.set(DataComponents.POTION_CONTENTS, weakness.get(DataComponents.POTION_CONTENTS));

        assertTrue(hitBy(player, 0, new Snowball(level, player, new ItemStack(Items.SNOWBALL))));
        assertFalse(hitBy(player, 10, new Snowball(level, 0, 0, 0, new ItemStack(Items.SNOWBALL))), "no thrower");
        assertFalse(hitBy(player, 20, new Arrow(level, player, new ItemStack(Items.ARROW))), "plain arrow");
        assertTrue(hitBy(player, 30, new Arrow(level, player, weakness)));
        assertTrue(hitBy(player, 40, new ThrownSplashPotion(level, player, splash)));
    }

    /** Launches the projectile from the player at a fresh flying raven and tells whether it fell. */
    private static boolean hitBy(ServerPlayer player, int x, Projectile projectile) {
        RavenEntity raven = flyingRaven(player, x);
        aimAt(player, raven);
        // Launched a block ahead of the player, so a projectile without a thrower cannot strike the player.
        projectile.setPos(new Vec3(player.getX(), player.getEyeY() - 0.1, player.getZ()).add(player.getLookAngle()));
        projectile.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 0.0F);
        player.level().addFreshEntity(projectile);
        tickWhileFlying(raven);
        boolean fell = raven.isFalling();
        raven.discard();
        return fell;
    }

    /** The player stands at x on a stone floor; a spawn egg used on the side of a stone post 3 blocks ahead hatches a raven in the air. */
    private static RavenEntity flyingRaven(ServerPlayer player, int x) {
        ServerLevel level = player.level();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 8; dz++) level.setBlock(new BlockPos(x + dx, 63, dz), Blocks.STONE.defaultBlockState(), 3);
        BlockPos post = new BlockPos(x, 65, 3);
        level.setBlock(post, Blocks.STONE.defaultBlockState(), 3);
        player.setPos(x + 0.5, 64, 0.5);
        TestHost.useOn(player, new ItemStack(ModItems.RAVEN_SPAWN_EGG.get()), post, Direction.NORTH);
        List<RavenEntity> ravens = level.getEntitiesOfClass(RavenEntity.class, new AABB(post).inflate(2), r -> true);
        assertEquals(1, ravens.size());
        assertFalse(ravens.get(0).onGround());
        return ravens.get(0);
    }

    /** Ticks until the raven falls, for at most 8 ticks (the projectile's flight). */
    private static void tickWhileFlying(RavenEntity raven) {
        for (int i = 0; i < 8 && !raven.isFalling(); i++) TestHost.tick(1);
    }

    /** Aims the player's throw at where the raven will be when a throw (1.5 blocks a tick) reaches it. */
    private static void aimAt(ServerPlayer player, RavenEntity raven) {
        Vec3 d = raven.getBoundingBox().getCenter().subtract(player.getX(), player.getEyeY() - 0.1, player.getZ());
        d = d.add(raven.getDeltaMovement().scale(d.length() / 1.5));
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }
}
