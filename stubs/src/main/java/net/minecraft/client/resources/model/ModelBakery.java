// Stand-in for Minecraft's ModelBakery: not the real class.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class ModelBakery {
    public static final Material FIRE_0 = Sheets.BLOCKS_MAPPER.defaultNamespaceApply("fire_0");
    /** The crumbling render type of each break stage, 0 to 9. */
    public static final List<RenderType> DESTROY_TYPES;

    static {
        List<RenderType> types = new ArrayList<>();
        for (int stage = 0; stage < 10; stage++) {
            types.add(RenderTypes.crumbling(Identifier.withDefaultNamespace("textures/block/destroy_stage_" + stage + ".png")));
        }
        DESTROY_TYPES = List.copyOf(types);
    }
}
