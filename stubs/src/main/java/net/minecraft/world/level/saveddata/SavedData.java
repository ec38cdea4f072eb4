// Stand-in for Minecraft's SavedData: not the real class.
package net.minecraft.world.level.saveddata;

/// World data kept by a level's DimensionDataStorage; saved when dirty.
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
