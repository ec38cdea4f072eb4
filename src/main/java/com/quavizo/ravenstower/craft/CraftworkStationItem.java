/*
 * Block item for the craftwork station that GeckoLib renders as an animated model looping the saw
 * animation. Its display name is a fixed translation key with an English fallback.
 */
package com.quavizo.ravenstower.craft;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class CraftworkStationItem extends BlockItem implements GeoItem {
    private static final RawAnimation SAW_ANIMATION = RawAnimation.begin().thenLoop("animation.craftwork_station.saw");
    /**
     * One animation cache per item instance, returned by getAnimatableInstanceCache for GeckoLib's
     * use.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public CraftworkStationItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Ignores the stack, so every craftwork station stack shows the same name.
     */
    public Component getName(ItemStack stack) {
        return Component.translatableWithFallback("block.ravens_tower.craftwork_station", "Craftwork Station");
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private final java.util.function.Supplier<GeoItemRenderer<CraftworkStationItem>> renderer =
                    com.google.common.base.Suppliers.memoize(CraftworkStationItemRenderer::new);

            @Override
            @Nullable
            public GeoItemRenderer<CraftworkStationItem> getGeoItemRenderer() {
                return renderer.get();
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller uses a transition time of 0 and starts or keeps the looping saw animation
        // on every test, so it plays continuously.
        controllers.add(new AnimationController<>("saw_controller", 0, animationTest -> animationTest.setAndContinue(SAW_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
