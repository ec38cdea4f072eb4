// Stand-in for Minecraft's SoundSource: not the real enum.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    BLOCKS
}
