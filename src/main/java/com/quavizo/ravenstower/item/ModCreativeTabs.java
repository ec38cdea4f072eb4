/*
 * Defines the mod's one creative inventory tab and fills it with items. The tab is a supplier
 * registered on a deferred register under the ravens_tower namespace, and register() is the entry
 * point that hands that register its work. The icon and the contents are both lambdas that read
 * item holders from ModItems and from the armor and craft content classes. Those holders therefore
 * only have to resolve when the tab is drawn or filled, not when this class loads.
 */
package com.quavizo.ravenstower.item;

import com.quavizo.ravenstower.armor.FieldArmorContent;
import com.quavizo.ravenstower.armor.MessengerArmorContent;
import com.quavizo.ravenstower.craft.CraftworkCompatibility;
import com.quavizo.ravenstower.craft.CraftworkContent;
import com.quavizo.ravenstower.platform.DeferredHolder;
import com.quavizo.ravenstower.platform.DeferredRegister;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;

public final class ModCreativeTabs {
    /**
     * Register for the creative tab registry in the ravens_tower namespace; the single tab below
     * is registered through it.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "ravens_tower"
    );

    /**
     * The builder runs only when this supplier is invoked. The title is a translation key, so the
     * shown name comes from the language files, and the icon lambda takes the default stack of
     * MOD_CREATIVE_TAB each time an icon is needed.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> RAVENS_TOWER_TAB = CREATIVE_MODE_TABS.register(
            "ravens_tower",
            () -> FabricCreativeModeTab.builder()
                    .title(Component.translatable("creativetab.ravens_tower"))
                    .icon(() -> ModItems.MOD_CREATIVE_TAB.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Armor items come from their registers' full entry lists, so any item
                        // added to MessengerArmorContent.ITEMS or FieldArmorContent.ITEMS shows up
                        // here with no edit to this file. Messenger pieces come before field
                        // pieces, each in whatever order getEntries() yields.
                        MessengerArmorContent.ITEMS.getEntries().forEach(item -> output.accept(item.get()));
                        FieldArmorContent.ITEMS.getEntries().forEach(item -> output.accept(item.get()));
                        output.accept(ModItems.ARTEFAKT_PRISMARIN_SMALL.get());
                        output.accept(ModItems.ARTEFAKT_PRISMARIN_BIG.get());
                        // The standalone item is only listed when the Craftwork add-on is absent
                        if (!CraftworkCompatibility.available()) {
                            // The check runs every time the tab contents are generated, so the
                            // value of available() at that moment decides the listing; when the
                            // branch is taken, CraftworkContent.ITEM must resolve.
                            output.accept(CraftworkContent.ITEM.get());
                        }
                        // From here on each item is named one by one, and the order of these
                        // accept calls is the order shown in the tab. A new ModItems entry stays
                        // out of the tab until a line is added here.
                        output.accept(ModItems.RAVEN_SPAWN_EGG.get());
                        output.accept(ModItems.RAW_RAVEN_LEG.get());
                        output.accept(ModItems.COOKED_RAVEN_LEG.get());
                        output.accept(ModItems.RAVEN_EGG_COMMON.get());
                        output.accept(ModItems.RAVEN_EGG_GREY.get());
                        output.accept(ModItems.RAVEN_EGG_EIS.get());
                        output.accept(ModItems.RAVEN_EGG_MIDNIGHT.get());
                        output.accept(ModItems.RAVEN_EGG_LEGION.get());
                        output.accept(ModItems.WALLSEAL_BASIC.get());
                        output.accept(ModItems.WALLSEAL_HUNTER.get());
                        output.accept(ModItems.WALLSEAL_LOAD.get());
                        output.accept(ModItems.WALLSEAL_MESSENGER.get());
                        output.accept(ModItems.RAVEN_HATCH_BASIC_SMALL.get());
                        output.accept(ModItems.RAVEN_HATCH_BASIC_BIG.get());
                        output.accept(ModItems.RAVEN_HATCH_SUBTLE_SMALL.get());
                        output.accept(ModItems.RAVEN_HATCH_SUBTLE_BIG.get());
                        output.accept(ModItems.RAVEN_HATCH_ORNATE_SMALL.get());
                        output.accept(ModItems.RAVEN_HATCH_ORNATE_BIG.get());
                        output.accept(ModItems.WRITING_DESK.get());
                        output.accept(ModItems.RAVENS_ARCHIVE.get());
                        output.accept(ModItems.EXPEDITION_PERCH_BASIC.get());
                        output.accept(ModItems.EXPEDITION_PERCH_SUBTLE.get());
                        output.accept(ModItems.EXPEDITION_PERCH_ORNATE.get());
                        output.accept(ModItems.RAVEN_CAGE_BASIC.get());
                        output.accept(ModItems.RAVEN_CAGE_SUBTLE.get());
                        output.accept(ModItems.RAVEN_CAGE_ORNATE.get());
                        output.accept(ModItems.RAVEN_PERCH_BASIC.get());
                        output.accept(ModItems.RAVEN_PERCH_SUBTLE.get());
                        output.accept(ModItems.RAVEN_PERCH_ORNATE.get());
                        output.accept(ModItems.RECEPTION_PERCH_BASIC.get());
                        output.accept(ModItems.RECEPTION_PERCH_SUBTLE.get());
                        output.accept(ModItems.RECEPTION_PERCH_ORNATE.get());
                        output.accept(ModItems.MEDALLION_COPPER_SMALL.get());
                        output.accept(ModItems.MEDALLION_COPPER_BIG.get());
                        output.accept(ModItems.MEDALLION_DIAMOND_SMALL.get());
                        output.accept(ModItems.MEDALLION_DIAMOND_BIG.get());
                        output.accept(ModItems.MEDALLION_GOLD_SMALL.get());
                        output.accept(ModItems.MEDALLION_GOLD_BIG.get());
                        output.accept(ModItems.MEDALLION_IRON_SMALL.get());
                        output.accept(ModItems.MEDALLION_IRON_BIG.get());
                        output.accept(ModItems.MEDALLION_REDSTONE_SMALL.get());
                        output.accept(ModItems.MEDALLION_REDSTONE_BIG.get());
                        // RAVENS_DESK is placed last here although ModItems declares it before the
                        // hatches and perches, so tab order follows this list alone and not
                        // declaration order.
                        output.accept(ModItems.RAVENS_DESK.get());
                    })
                    .build()
    );

    private ModCreativeTabs() {
    }

    /**
     * Calling this first loads the class, which runs the static initialisers, so RAVENS_TOWER_TAB
     * has already been passed to the register before CREATIVE_MODE_TABS.register() runs.
     */
    public static void register() {
        CREATIVE_MODE_TABS.register();
    }
}
