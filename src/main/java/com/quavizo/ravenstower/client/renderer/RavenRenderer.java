/*
 * Renders ravens at half scale with messenger and field armor layers. addRenderData turns entity
 * state into data tickets: profession flags, armor ids, variant, the juvenile flag and, for adults
 * with a breeding nest, the offset from the render position to the nest seat. adjustRenderPose
 * reads those tickets to move the model. It translates to the seat before GeckoLib's own pose
 * adjustment and subtracts the breeding body anchor after it, so those two steps must stay on
 * opposite sides of the super call.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.armor.FieldArmorTier;
import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.block.RavenNestPlacement;
import com.quavizo.ravenstower.client.model.RavenModel;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class RavenRenderer<R extends EntityRenderState & GeoRenderState> extends GeoEntityRenderer<AbstractRavenEntity, R> {
    public RavenRenderer(EntityRendererProvider.Context context) {
        super(context, new RavenModel());
        withScale(0.5f);
        withRenderLayer(new MessengerArmorLayer<>(this, false));
        withRenderLayer(new FieldArmorLayer<>(this));
    }

    @Override
    public void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
        Vec3 seatOffset = renderPassInfo.getGeckolibData(RavenRenderData.NEST_SEAT_OFFSET);
        if (seatOffset != null) {
            // Move the render origin to the nest seat, dividing by the render scale.
            double scale = 0.5;
            // Example: a seat offset of (0.25, 0.1, 0) becomes a translation of (0.5, 0.2, 0).
            renderPassInfo.poseStack().translate(seatOffset.x / scale, seatOffset.y / scale, seatOffset.z / scale);
        }
        super.adjustRenderPose(renderPassInfo);
        // Small downward bias for juveniles.
        if (Boolean.TRUE.equals(renderPassInfo.getGeckolibData(RavenRenderData.JUVENILE))) {
            renderPassInfo.poseStack().translate(0, -0.01, 0);
        }
        // Translate back by the fixed breeding body anchor.
        if (seatOffset != null) {
            var body = RavenNestPlacement.BREEDING_BODY_ANCHOR;
            // Only adults ever get a seat offset, so this step and the juvenile bias never both
            // apply. The extra -0.01 lowers the seated body slightly below the anchor.
            renderPassInfo.poseStack().translate(-body.x, -body.y - 0.01, -body.z);
        }
    }

    @Override
    public void addRenderData(AbstractRavenEntity animatable, Void relatedObject, R renderState, float partialTick) {
        super.addRenderData(animatable, relatedObject, renderState, partialTick);
        // Only adult cargo ravens are marked as cargo.
        renderState.addGeckolibData(RavenRenderData.CARGO,
                !animatable.isJuvenile() && animatable.getProfession() == RavenProfession.CARGO);
        // Armor tiers are looked up only for tamed ravens; all other ravens store null ids.
        MessengerArmorTier armor = animatable instanceof TamedRavenEntity tamed ? MessengerArmorRules.tier(tamed) : null;
        renderState.addGeckolibData(MessengerArmorLayer.ARMOR, armor == null ? null : armor.id);
        // For a tier id t, a cargo raven stores "cargo:" + t, and every other profession stores
        // "hunter:" + t.
        FieldArmorTier fieldTier = animatable instanceof TamedRavenEntity tamed ? FieldArmorRules.tier(tamed) : null;
        // The field armor id is prefixed with "cargo:" or "hunter:" by profession.
        renderState.addGeckolibData(FieldArmorLayer.ARMOR, fieldTier == null ? null
                : (animatable.getProfession() == RavenProfession.CARGO ? "cargo:" : "hunter:") + fieldTier.id);
        renderState.addGeckolibData(RavenRenderData.HUNTER,
                !animatable.isJuvenile() && animatable.getProfession() == RavenProfession.HUNTING);
        BlockPos seatNest = animatable.getBreedingSeatNest();
        // Juveniles and ravens without a nest get no offset ticket, so adjustRenderPose sees null
        // and skips both seat translations.
        if (seatNest != null && !animatable.isJuvenile()) {
            Vec3 destination = RavenNestPlacement.ravenSeat(seatNest);
            // The seat position minus the render state's position gives an offset relative to
            // where the raven would otherwise be drawn.
            renderState.addGeckolibData(RavenRenderData.NEST_SEAT_OFFSET, new Vec3(
                    destination.x - renderState.x,
                    destination.y - renderState.y,
                    destination.z - renderState.z));
        }
        renderState.addGeckolibData(RavenRenderData.VARIANT, animatable.getVariant());
        renderState.addGeckolibData(RavenRenderData.JUVENILE, animatable.isJuvenile());
    }

}
