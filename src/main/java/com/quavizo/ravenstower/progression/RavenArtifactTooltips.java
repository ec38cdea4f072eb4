/*
 * Appends descriptive tooltip lines to this mod's wall seal and artifact items, judged by their
 * registry ID. Items outside the ravens_tower namespace are ignored. Seal paths are checked first
 * and return early; after that, every family and size pair is matched by building the path it
 * expects. Each line uses a translation key with German fallback text, so a language file can
 * replace the wording.
 */
package com.quavizo.ravenstower.progression;

import com.quavizo.ravenstower.platform.event.ItemTooltipEvent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class RavenArtifactTooltips {
    public static void tooltip(ItemTooltipEvent event) {
        Identifier id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!id.getNamespace().equals("ravens_tower")) return;
        // Maps seal item paths to seal names, so wallseal_load becomes cargo, and an empty string
        // means the item is not a seal.
        String seal = switch (id.getPath()) { case "wallseal_basic" -> "basic"; case "wallseal_messenger" -> "messenger"; case "wallseal_load" -> "cargo"; case "wallseal_hunter" -> "hunter"; default -> ""; };
        if (!seal.isEmpty()) {
            String bonus = switch (seal) {
                case "messenger" -> "+3 % Reisegeschwindigkeit für den nächsten Kurierauftrag";
                case "cargo" -> "−20 % Erholungszeit für Lastenraben";
                case "hunter" -> "+5 % Angriffsschaden für Jagdraben";
                // Only basic reaches this branch, because seal is one of the four names at this
                // point.
                default -> "Kein zusätzlicher Professionsbonus";
            };
            event.getToolTip().add(Component.translatableWithFallback("tooltip.ravens_tower.wallseal." + seal, bonus)
                    .withStyle(seal.equals("basic") ? ChatFormatting.GRAY : ChatFormatting.AQUA));
            // Basic seals get only the gray line, while the other seals add a dark gray note about
            // scope.
            if (!seal.equals("basic"))
                event.getToolTip().add(Component.translatableWithFallback("tooltip.ravens_tower.wallseal.scope", "Gilt für passende Raben dieses Turms.")
                        .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (String family : RavenRewardChoices.FAMILIES) {
            for (String size : java.util.List.of("small", "big")) {
                // Prismarin uses the artefakt_ prefix and the other families use medallion_, so
                // gold with big builds medallion_gold_big.
                String path = family.equals("prismarin") ? "artefakt_prismarin_" + size : "medallion_" + family + "_" + size;
                if (!id.getPath().equals(path)) continue;
                boolean big = size.equals("big");
                String bonus = switch (family) {
                    case "copper" -> "−" + (big ? 15 : 5) + " % Erholungszeit";
                    case "gold" -> "+" + (big ? 15 : 5) + " % Reisegeschwindigkeit";
                    case "iron" -> big ? "+2 Herzen maximales Leben" : "+1 Herz maximales Leben";
                    case "redstone" -> "+" + (big ? 15 : 5) + " % Angriffsgeschwindigkeit";
                    case "diamond" -> "+" + (big ? 30 : 15) + " % Angriffsschaden";
                    // Any family not listed above, prismarin among them, gets the command range
                    // text.
                    default -> "+" + (big ? 16 : 8) + " Blöcke Befehlsreichweite";
                };
                event.getToolTip().add(Component.translatableWithFallback("tooltip.ravens_tower.artifact." + family + "." + size, bonus).withStyle(ChatFormatting.AQUA));
                // Returns after the first match, so each item gets at most one artifact line.
                return;
            }
        }
    }
    private RavenArtifactTooltips() {}
}
