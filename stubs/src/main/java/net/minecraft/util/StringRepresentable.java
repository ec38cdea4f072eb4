// Stand-in for Minecraft's StringRepresentable: not the real interface.
package net.minecraft.util;

/** Something with a name for saving (enums used as block state values). */
public interface StringRepresentable {
    String getSerializedName();
}
