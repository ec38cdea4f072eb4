// Stand-in for Minecraft's SoundEvent: not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound; nothing is ever played. */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
