// Stand-in for Minecraft's PoiType: not the real class.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a nether portal block, a bed...). */
public record PoiType(String name) {
}
