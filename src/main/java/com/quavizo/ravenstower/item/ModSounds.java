/*
 * Registers the mod's sound events on a deferred register built from the built-in sound event
 * registry. Each event is a supplier, so its SoundEvent is only created when the supplier is
 * invoked. Calling register() loads the class first, so all four fields are already submitted when
 * SOUND_EVENTS.register() runs.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.platform.DeferredRegister;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
    /**
     * Unlike the item and tab registers, this one is created from the registry object rather than
     * a registry key.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            BuiltInRegistries.SOUND_EVENT,
            "ravens_tower"
    );

    /**
     * createVariableRangeEvent makes the audible distance scale with playback volume instead of
     * using a fixed range. The identifier repeats the registered name, so one id names both the
     * registry entry and the event.
     */
    public static final Supplier<SoundEvent> BABY_RAVEN_AMBIENT = SOUND_EVENTS.register(
            "baby_raven_ambient",
            () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("ravens_tower", "baby_raven_ambient")
            )
    );
    public static final Supplier<SoundEvent> ATTACK_1_AIR = SOUND_EVENTS.register(
            "attack_1_air",
            () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("ravens_tower", "attack_1_air")
            )
    );
    public static final Supplier<SoundEvent> FLYING_INTO_STAND_IDLE = SOUND_EVENTS.register(
            "flying_into_stand_idle",
            () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("ravens_tower", "flying_into_stand_idle")
            )
    );
    public static final Supplier<SoundEvent> RAVEN_AMBIENT = SOUND_EVENTS.register(
            "raven_ambient",
            () -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("ravens_tower", "raven_ambient")
            )
    );

    private ModSounds() {
    }

    public static void register() {
        SOUND_EVENTS.register();
    }
}
