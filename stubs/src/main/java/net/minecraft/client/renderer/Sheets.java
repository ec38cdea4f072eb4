// Stand-in for Minecraft's Sheets: not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.MaterialMapper;

public final class Sheets {
    /** Block textures: block/<name> on the block atlas. */
    public static final MaterialMapper BLOCKS_MAPPER = new MaterialMapper(TextureAtlas.LOCATION_BLOCKS, "block");

    private Sheets() {
    }
}
