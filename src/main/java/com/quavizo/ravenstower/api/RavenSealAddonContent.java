/*
 * Builds and registers the block and items for one extra seal variant, all named from the
 * variant's id. The constructor only queues suppliers into two deferred registers, so no block or
 * item exists until the suppliers run. register() then submits the blocks first and the items
 * second, which lets the block item look up its block. Each extra artifact name becomes a plain
 * item.
 */
package com.quavizo.ravenstower.api;

import com.quavizo.ravenstower.RavensTower;
import com.quavizo.ravenstower.block.RavenWallSealBlock;
import com.quavizo.ravenstower.item.RavenMobileSealItem;
import com.quavizo.ravenstower.item.RavenSmallSealItem;
import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;
import com.quavizo.ravenstower.tower.RavenSealVariant;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** An extra seal: a wall seal block, a small seal, a mobile seal and artifact items. */
public final class RavenSealAddonContent {
    /**
     * The item register is public so other code can reach the queued item holders; the block
     * register stays private.
     */
    public final DeferredRegister.Items items = DeferredRegister.createItems(RavensTower.MODID);
    private final DeferredRegister.Blocks blocks = DeferredRegister.createBlocks(RavensTower.MODID);

    /**
     * Names come from the variant id; for an id of amber this queues wallseal_amber, seal_amber
     * and mobile_seal_amber, plus one item for each artifact name.
     */
    public RavenSealAddonContent(RavenSealVariant variant, List<String> artifactNames) {
        String blockName = "wallseal_" + variant.getId();
        // The block's registry key is set on its properties inside the supplier, so each block
        // knows its id at the moment it is constructed.
        DeferredHolder<Block, RavenWallSealBlock> block = blocks.register(blockName, () -> new RavenWallSealBlock(variant,
                BlockBehaviour.Properties.of().strength(1.0F).sound(SoundType.WOOD).noOcclusion()
                        .setId(ResourceKey.create(Registries.BLOCK, id(blockName)))));
        // block.get() runs only when the item supplier runs, so the block has to be registered by
        // then; register() submits blocks before items for this reason.
        items.register(blockName, () -> new BlockItem(block.get(),
                properties(blockName).useBlockDescriptionPrefix()));
        String itemName = "seal_" + variant.getId();
        String mobileName = "mobile_seal_" + variant.getId();
        // The small and mobile seals each stack to one, while artifacts below stack to 64.
        items.register(itemName, () -> new RavenSmallSealItem(variant, properties(itemName).stacksTo(1)));
        items.register(mobileName, () -> new RavenMobileSealItem(variant, properties(mobileName).stacksTo(1)));
        for (String artifactName : artifactNames) {
            items.register(artifactName, () -> new Item(properties(artifactName).stacksTo(64)));
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(RavensTower.MODID, path);
    }

    /**
     * Each item's properties carry its own registry key, built from the same namespace and path
     * the item is registered under.
     */
    private static Item.Properties properties(String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(path)));
    }

    public void register() {
        blocks.register();
        items.register();
    }
}
