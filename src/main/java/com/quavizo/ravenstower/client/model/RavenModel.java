/*
 * Selects model, texture and animations for raven entities from age, profession and color variant.
 * Model and texture read render-state tickets from RavenRenderData, while getAnimationResource and
 * getBakedAnimation query the entity directly. For adult cargo and hunting ravens,
 * getBakedAnimation reads GeckoLib's baked-animation cache for the profession file chosen by
 * getAnimationResource, takes two cage touchdown clips from a separate transitions file, and
 * translates requested names the profession files spell differently.
 */
package com.quavizo.ravenstower.client.model;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.quavizo.ravenstower.client.renderer.RavenRenderData;
import com.quavizo.ravenstower.entity.AbstractRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.RavenVariant;

import java.util.Locale;

import net.minecraft.resources.Identifier;

public class RavenModel extends GeoModel<AbstractRavenEntity> {
    private static final Identifier ADULT_MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "entity/wild_raven");
    private static final Identifier JUVENILE_MODEL = Identifier.fromNamespaceAndPath("ravens_tower", "entity/baby_raven");
    private static final Identifier ADULT_ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "entity/wild_raven");
    private static final Identifier JUVENILE_ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "entity/wild_baby_raven");
    private static final Identifier TOWER_ANIMATION = Identifier.fromNamespaceAndPath("ravens_tower", "entity/messenger_raven");

    private static final Identifier ADULT_COMMON = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/wild_raven_common.png");
    private static final Identifier ADULT_GREY = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/wild_raven_grey.png");
    private static final Identifier ADULT_EIS = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/wild_raven_eis.png");
    private static final Identifier ADULT_MIDNIGHT = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/wild_raven_midnight.png");
    private static final Identifier ADULT_LEGION = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/wild_raven_legion.png");
    private static final Identifier JUVENILE_COMMON = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/baby_raven_common.png");
    private static final Identifier JUVENILE_GREY = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/baby_raven_grey.png");
    private static final Identifier JUVENILE_EIS = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/baby_raven_eis.png");
    private static final Identifier JUVENILE_MIDNIGHT = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/baby_raven_midnight.png");
    private static final Identifier JUVENILE_LEGION = Identifier.fromNamespaceAndPath("ravens_tower", "textures/entity/baby_raven_legion.png");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        // Checks run in fixed order: hunter beats cargo, and cargo beats the juvenile flag, so a
        // state with both HUNTER and JUVENILE true gets the hunting model. Boolean.TRUE.equals
        // treats an absent ticket as false.
        Boolean juvenile = renderState.getGeckolibData(RavenRenderData.JUVENILE);
        if (Boolean.TRUE.equals(renderState.getGeckolibData(RavenRenderData.HUNTER))) {
            return Identifier.fromNamespaceAndPath("ravens_tower", "entity/hunting_raven");
        }
        if (Boolean.TRUE.equals(renderState.getGeckolibData(RavenRenderData.CARGO))) {
            return Identifier.fromNamespaceAndPath("ravens_tower", "entity/cargo_raven");
        }

        return Boolean.TRUE.equals(juvenile) ? JUVENILE_MODEL : ADULT_MODEL;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        RavenVariant variant = renderState.getGeckolibData(RavenRenderData.VARIANT);
        Boolean juvenile = renderState.getGeckolibData(RavenRenderData.JUVENILE);
        // A missing variant falls back to COMMON so both the name-built paths and the switches
        // below have a constant to work with.
        if (variant == null) variant = RavenVariant.COMMON;
        if (Boolean.TRUE.equals(renderState.getGeckolibData(RavenRenderData.HUNTER))) {
            return Identifier.fromNamespaceAndPath("ravens_tower",
                    "textures/entity/hunting_raven_" + variant.name().toLowerCase(Locale.ROOT) + "_texture.png");
        }
        if (Boolean.TRUE.equals(renderState.getGeckolibData(RavenRenderData.CARGO))) {
            return Identifier.fromNamespaceAndPath("ravens_tower",
                    "textures/entity/cargo_raven_" + variant.name().toLowerCase(Locale.ROOT) + "_texture.png");
        }
        if (Boolean.TRUE.equals(juvenile)) return switch (variant) {
            case COMMON -> JUVENILE_COMMON;
            case GREY -> JUVENILE_GREY;
            case EIS -> JUVENILE_EIS;
            case MIDNIGHT -> JUVENILE_MIDNIGHT;
            case LEGION -> JUVENILE_LEGION;
        };
        return switch (variant) {
            case COMMON -> ADULT_COMMON;
            case GREY -> ADULT_GREY;
            case EIS -> ADULT_EIS;
            case MIDNIGHT -> ADULT_MIDNIGHT;
            case LEGION -> ADULT_LEGION;
        };
    }

    @Override
    public Animation getBakedAnimation(AbstractRavenEntity raven, String name) {
        // Precedence groups this as juvenile OR (neither cargo nor hunting), so only adult cargo
        // and hunting ravens reach the custom lookup; all other ravens use GeckoLib's default
        // resolution.
        if (raven.isJuvenile() || raven.getProfession() != RavenProfession.CARGO
                && raven.getProfession() != RavenProfession.HUNTING) {
            return super.getBakedAnimation(raven, name);
        }
        // The two touchdown clips live in their own cargo_cage_transitions file, which is checked
        // for hunting ravens too. If that file is not in the cache, lookup continues with the
        // profession file.
        if (name.equals("cargo_cage_touchdown_flying") || name.equals("cargo_cage_touchdown_idle")) {
            BakedAnimations cageAnimations = GeckoLibResources.getBakedAnimations().cache()
                    .get(Identifier.fromNamespaceAndPath("ravens_tower", "entity/cargo_cage_transitions"));
            if (cageAnimations != null) {
                return cageAnimations.getAnimation(name);
            }
        }
        // The cache key is the identifier getAnimationResource returns for this raven, so the two
        // methods must stay in step; a null result means that file is not baked and the default
        // path is used.
        BakedAnimations animations = GeckoLibResources.getBakedAnimations().cache().get(getAnimationResource(raven));
        if (animations == null) {
            return super.getBakedAnimation(raven, name);
        }
        Animation original = animations.getAnimation(name);
        if (original != null) {
            return original;
        }
        // Map requested names onto the differently spelled animation names in the profession files
        String alias = switch (name) {
            // A hunting raven asking for Idle_flying_into_flying gets idle_flying_into_flying, a
            // cargo raven gets Idle_fying_into_flying; door-passing requests reuse the plain
            // flying and idle_flying clips.
            case "Idle_flying_into_flying" -> raven.getProfession() == RavenProfession.HUNTING
                    ? "idle_flying_into_flying" : "Idle_fying_into_flying";
            case "idle_flying_into_stand_idle" -> "idle_fying_into_stand_idle";
            case "walk_into_stand_idle" -> "walk_into_stand_idle_";
            case "idle_picking_food_into_stand_idle" -> "idle_picking_food_into_stand_idle_";
            case "stand_idle_into_resting_idle" -> "idle_stand_into_resting_idle";
            case "flying_passing_the_door" -> "flying";
            case "idle_flying_passing_the_door" -> "idle_flying";
            default -> name;
        };
        // A name with no alias has already missed in the profession file, so it goes to the
        // default lookup rather than repeating the same miss.
        if (alias.equals(name)) {
            return super.getBakedAnimation(raven, name);
        }
        return animations.getAnimation(alias);
    }

    @Override
    public Identifier getAnimationResource(AbstractRavenEntity animatable) {
        // Juvenile ravens use the baby animation file whatever their profession; then hunting,
        // then cargo, and a tamed raven with a profession other than NONE gets the messenger file.
        // Every other adult uses the wild raven file.
        if (animatable.isJuvenile()) return JUVENILE_ANIMATION;
        if (animatable.getProfession() == RavenProfession.HUNTING) {
            return Identifier.fromNamespaceAndPath("ravens_tower", "entity/hunting_raven");
        }
        if (animatable.getProfession() == RavenProfession.CARGO) {
            return Identifier.fromNamespaceAndPath("ravens_tower", "entity/cargo_raven");
        }
        if (animatable.isTamed() && animatable.getProfession() != RavenProfession.NONE) return TOWER_ANIMATION;
        return ADULT_ANIMATION;
    }
}
