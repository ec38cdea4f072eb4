// Stand-in for Minecraft's ContainerData: not the real interface.
package net.minecraft.world.inventory;

/** A row of ints a menu keeps in step between server and client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
