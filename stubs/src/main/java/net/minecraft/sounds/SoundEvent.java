// Stand-in for Minecraft's SoundEvent: not the real class.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** A named sound; nothing is ever played. */
public final class SoundEvent {
    private final Identifier location;
    private final Optional<Float> fixedRange;

    private SoundEvent(Identifier location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    public Identifier location() {
        return location;
    }

    public Optional<Float> fixedRange() {
        return fixedRange;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
