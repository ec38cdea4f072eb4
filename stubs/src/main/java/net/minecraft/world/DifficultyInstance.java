// Stand-in for Minecraft's DifficultyInstance: not the real class.
package net.minecraft.world;

/** The local difficulty handed to finalizeSpawn; the stand-in keeps only a number. */
public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }
}
