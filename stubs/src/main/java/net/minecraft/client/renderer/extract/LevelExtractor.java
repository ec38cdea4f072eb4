// Stand-in for Minecraft's LevelExtractor: not the real class.
package net.minecraft.client.renderer.extract;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.BlockDestructionProgress;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Gathers what a frame draws of the level: every block entity and entity that has a renderer
 * (built from the registered providers) is extracted and submitted, and the submitted tasks are
 * run into a vertex counter; then the hovered block's outline. Draws no pixels.
 */
public class LevelExtractor {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new HashMap<>();
    private BlockPos outlinedBlock;
    private int renderedObjects;
    private final java.util.Map<Entity, EntityRenderState> entityStates = new java.util.HashMap<>();

    /** One frame of the client's level. */
    public void extractFrame() {
        outlinedBlock = null;
        renderedObjects = 0;
        entityStates.clear();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        CameraRenderState camera = new CameraRenderState();
        if (minecraft.player != null) camera.pos = minecraft.player.getEyePosition();
        SubmitNodeStorage storage = new SubmitNodeStorage();
        for (BlockEntity blockEntity : level.source().blockEntitiesView()) {
            if (extractBlockEntity(level, blockEntity, camera, storage)) renderedObjects++;
        }
        for (Entity entity : level.entitiesForRendering()) {
            if (extractEntity(entity, camera, storage)) renderedObjects++;
        }
        storage.flush();
        extractBlockOutline();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean extractBlockEntity(ClientLevel level, BlockEntity blockEntity, CameraRenderState camera,
                                       SubmitNodeStorage storage) {
        BlockEntityRenderer renderer = blockEntityRenderers.computeIfAbsent(blockEntity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRendererRegistry.get(type);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
        });
        if (renderer == null) return false;
        BlockPos pos = blockEntity.getBlockPos();
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pos.getX() - camera.pos.x, pos.getY() - camera.pos.y, pos.getZ() - camera.pos.z);
        ModelFeatureRenderer.CrumblingOverlay breakProgress = null;
        SortedSet<BlockDestructionProgress> progresses = level.destructionProgress().get(pos.asLong());
        if (progresses != null && !progresses.isEmpty()) {
            breakProgress = new ModelFeatureRenderer.CrumblingOverlay(progresses.last().getProgress(), poseStack.last().copy());
        }
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, 1f, breakProgress);
        renderer.submit(state, poseStack, storage, camera);
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean extractEntity(Entity entity, CameraRenderState camera, SubmitNodeStorage storage) {
        EntityRenderer renderer = entityRenderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(type);
            return provider == null ? null : provider.create(new EntityRendererProvider.Context());
        });
        if (renderer == null) return false;
        // The client shares the server's entity objects; while it draws one, the entity is seen
        // in the client's level, as a client-side entity would be.
        Level own = entity.level();
        entity.setLevel(Minecraft.getInstance().level);
        try {
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, 1f);
            entityStates.put(entity, state);
            PoseStack poseStack = new PoseStack();
            poseStack.translate(state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z);
            renderer.submit(state, poseStack, storage, camera);
        } finally {
            entity.setLevel(own);
        }
        return true;
    }

    /** Marks the hovered block as outlined. A mixin target. */
    private void extractBlockOutline() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() != HitResult.Type.MISS) {
            outlinedBlock = hit.getBlockPos();
        }
    }

    /** The render state an entity was drawn with in the last frame, or null. */
    public EntityRenderState entityState(Entity entity) {
        return entityStates.get(entity);
    }

    /** The block outlined in the last frame, or null. */
    public BlockPos outlinedBlock() {
        return outlinedBlock;
    }

    /** How many block entities and entities the last frame rendered. */
    public int renderedObjects() {
        return renderedObjects;
    }
}
