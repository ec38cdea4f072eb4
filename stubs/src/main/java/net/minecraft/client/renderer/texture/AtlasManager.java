// Stand-in for Minecraft's atlas manager: not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.client.resources.model.Material;

/** Finds sprites on the atlases. The stand-in stitches nothing: each sprite spans its whole atlas. */
public class AtlasManager {
    public TextureAtlasSprite get(Material material) {
        return new TextureAtlasSprite(0f, 1f, 0f, 1f);
    }
}
