/*
 * Snapshot of one perch for the desk screen, sent field by field through a composite stream codec.
 * Perches whose variant starts with "expedition_perch_" count as expedition perches and are named
 * through RavenExpeditionNames.
 */
package com.quavizo.ravenstower.tower;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record RavenDeskPerchEntry(BlockPos pos, String customName, String variant, int number,
                                  String assignedRavenId, boolean ownedByViewer) {
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskPerchEntry> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, RavenDeskPerchEntry::pos,
            ByteBufCodecs.STRING_UTF8, RavenDeskPerchEntry::customName,
            ByteBufCodecs.STRING_UTF8, RavenDeskPerchEntry::variant,
            ByteBufCodecs.VAR_INT, RavenDeskPerchEntry::number,
            ByteBufCodecs.STRING_UTF8, RavenDeskPerchEntry::assignedRavenId,
            ByteBufCodecs.BOOL, RavenDeskPerchEntry::ownedByViewer,
            RavenDeskPerchEntry::new
        );

    public boolean expedition() {
        return variant.startsWith("expedition_perch_");
    }

    public boolean isFree() {
        return assignedRavenId.isEmpty();
    }

    public Component displayName() {
        if (expedition()) {
            // Expedition perches pass their full variant, custom name and number on unchanged.
            return RavenExpeditionNames.displayName(variant, customName, number);
        }
        if (!customName.isEmpty()) {
            // Plain perches with a custom name go through the same helper with "raven_perch_" in
            // front of the variant.
            return RavenExpeditionNames.displayName("raven_perch_" + variant, customName, number);
        }
        // Otherwise the name is the translated block name followed by a space and the number.
        return Component.translatable("block.ravens_tower." + (expedition() ? variant : "raven_perch_" + variant))
            .append(" " + number);
    }
}
