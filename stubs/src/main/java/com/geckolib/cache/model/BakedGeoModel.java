// Stand-in for GeckoLib's BakedGeoModel: not the real class.
package com.geckolib.cache.model;

import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

/** A baked model: its top-level bones. The stand-in draws no geometry. */
public final class BakedGeoModel {
    private final GeoBone[] topLevelBones;
    private final boolean missingno;

    public BakedGeoModel(GeoBone[] topLevelBones, boolean missingno) {
        this.topLevelBones = topLevelBones.clone();
        this.missingno = missingno;
    }

    /** The model used when a resource is not baked: no bones. */
    public static BakedGeoModel missing() {
        return new BakedGeoModel(new GeoBone[0], true);
    }

    public boolean isMissingno() {
        return missingno;
    }

    public GeoBone[] topLevelBones() {
        return topLevelBones.clone();
    }

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            Optional<GeoBone> found = find(bone, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private static Optional<GeoBone> find(GeoBone bone, String name) {
        if (bone.name().equals(name)) return Optional.of(bone);
        for (GeoBone child : bone.children()) {
            Optional<GeoBone> found = find(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    /** Draws nothing: the stand-in has no geometry to emit. */
    public void render(RenderPassInfo<?> renderPassInfo, VertexConsumer vertexConsumer, int packedLight,
                       int packedOverlay, int renderColor) {
    }
}
