// Stand-in for Minecraft's Position: not the real interface.
package net.minecraft.core;

/** Something with double coordinates (Vec3). */
public interface Position {
    double x();

    double y();

    double z();
}
