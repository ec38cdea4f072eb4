/*
 * Starts a world through TestHost and checks four things. The mod registers content in nine
 * registries, and client renderers are bound for its raven entity and cage block entity. A tamed
 * raven of the old kind is swapped for a TamedRavenEntity when it joins the level. The listed
 * mixin targets were applied, and there were no failures.
 */
package com.quavizo.ravenstower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavizo.ravenstower.block.entity.ModBlockEntities;
import com.quavizo.ravenstower.entity.ModEntities;
import com.quavizo.ravenstower.entity.RavenEntity;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;

/** J0: the host loads the mod, calls both entry points and applies its mixins. */
class StartTest {
    @Test
    void startRegistersContentBindsClientAndAppliesMixins() {
        ServerPlayer player = TestHost.start();
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM, BuiltInRegistries.MENU,
                BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.RECIPE_TYPE, BuiltInRegistries.TICKET_TYPE,
                BuiltInRegistries.CREATIVE_MODE_TAB)) {
            // Each registry must hold at least one key under the mod id; the message names the
            // registry that holds none.
            assertTrue(registry.keySet().stream().anyMatch(id -> id.getNamespace().equals(RavensTower.MODID)),
                    "nothing of the mod in " + registry);
        }
        // Also checks one block by its literal namespace and path, not through the constant.
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("ravens_tower", "ravens_desk")));
        assertNotNull(EntityRendererRegistry.get(ModEntities.RAVEN.get()));
        assertNotNull(BlockEntityRendererRegistry.get(ModBlockEntities.RAVEN_CAGE.get()));

        // A tamed raven of the old kind joining the level is replaced through ServerLevelEventsMixin.
        ServerLevel level = player.level();
        RavenEntity old = ModEntities.RAVEN.get().create(level, EntitySpawnReason.COMMAND);
        // The tag holds only the tamed flag and the owner's UUID string. Loading it makes the
        // raven tamed to this player before it joins the level.
        CompoundTag saved = new CompoundTag();
        saved.putBoolean("RavenTamed", true);
        saved.putString("RavenOwnerUUID", player.getUUID().toString());
        old.load(new TagValueInput(saved));
        old.setPos(player.getX() + 2, player.getY(), player.getZ());
        level.addFreshEntity(old);
        // The lookup by the old raven's UUID returns a TamedRavenEntity, so the replacement keeps
        // the same UUID.
        assertTrue(level.getEntity(old.getUUID()) instanceof TamedRavenEntity);

        // The ticks and a frame extraction exercise the server and client code paths, including
        // HUD and level extraction, before the list of applied mixins is read.
        TestHost.tick(2);
        Minecraft.getInstance().extractFrame(0, 0);
        assertTrue(MixinAgent.applied().containsAll(List.of("net.minecraft.server.level.ServerLevel",
                "net.minecraft.world.entity.item.ItemEntity", "net.minecraft.world.entity.Mob",
                "net.minecraft.world.item.crafting.RecipeManager", "net.minecraft.client.gui.Hud",
                "net.minecraft.client.renderer.extract.LevelExtractor")), MixinAgent.applied().toString());
        // Any mixin failure fails the test, showing the failures in the comparison.
        assertEquals(List.of(), MixinAgent.failures());
    }
}
