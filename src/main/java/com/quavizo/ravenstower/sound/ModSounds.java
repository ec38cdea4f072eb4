/*
 * Declares the mod's sound events as suppliers on one deferred register for the sound event
 * registry, under the namespace "ravens_tower". Each identifier uses the same path string as the
 * sound's registry name. The static fields are filled in textual order during class
 * initialization. Reading any field, or calling register(), first runs every registration call in
 * this class.
 */
package com.quavizo.ravenstower.sound;

import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    /**
     * This must stay above every sound field. Static initializers run top to bottom, so a field
     * declared earlier would call register on a register that is still null.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            BuiltInRegistries.SOUND_EVENT,
            "ravens_tower"
    );

    public static final Supplier<SoundEvent> BABY_RAVEN_AMBIENT = SOUND_EVENTS.register(
            "baby_raven_ambient",
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                    "ravens_tower",
                    "baby_raven_ambient"
            ))
    );

    public static final Supplier<SoundEvent> ATTACK_1_AIR = SOUND_EVENTS.register(
            "attack_1_air",
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                    "ravens_tower",
                    "attack_1_air"
            ))
    );

    public static final Supplier<SoundEvent> FLYING_INTO_STAND_IDLE = SOUND_EVENTS.register(
            "flying_into_stand_idle",
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                    "ravens_tower",
                    "flying_into_stand_idle"
            ))
    );

    public static final Supplier<SoundEvent> RAVEN_AMBIENT = SOUND_EVENTS.register(
            "raven_ambient",
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                    "ravens_tower",
                    "raven_ambient"
            ))
    );

    /**
     * The identifier path is the string passed in, stand_idle__interaction_1_a_ravens_attention,
     * and not any form of the field name.
     */
    public static final Supplier<SoundEvent> RAVEN_ATTENTION =
            registerSound("stand_idle__interaction_1_a_ravens_attention");

    public static final Supplier<SoundEvent> RAVEN_SPOTTING =
            registerSound("idle_stand_interaction_4_spotting");

    public static final Supplier<SoundEvent> RAVEN_LOOK_WHOS_HERE =
            registerSound("resting_idle_interaction_1_look_whos_here");

    /**
     * Builds the same variable-range event as the explicit entries above. The captured name serves
     * as both the registry name and the identifier path.
     */
    private static Supplier<SoundEvent> registerSound(String name) {
        return SOUND_EVENTS.register(
                name,
                () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                        "ravens_tower",
                        name
                ))
        );
    }

    public static void register() {
        SOUND_EVENTS.register();
    }

    private ModSounds() {
    }
}
