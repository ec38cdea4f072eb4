/*
 * Snapshot of one cage for the desk screen, sent field by field in declaration order through a
 * composite stream codec; an empty assignedRavenId means no raven is assigned.
 */
package com.quavizo.ravenstower.tower;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record RavenDeskCageEntry(BlockPos pos, String customName, String variant, int number,
                                 String assignedRavenId, boolean ownedByViewer) {
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskCageEntry> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, RavenDeskCageEntry::pos,
            ByteBufCodecs.STRING_UTF8, RavenDeskCageEntry::customName,
            ByteBufCodecs.STRING_UTF8, RavenDeskCageEntry::variant,
            ByteBufCodecs.VAR_INT, RavenDeskCageEntry::number,
            ByteBufCodecs.STRING_UTF8, RavenDeskCageEntry::assignedRavenId,
            ByteBufCodecs.BOOL, RavenDeskCageEntry::ownedByViewer,
            RavenDeskCageEntry::new
        );

    public boolean isFree() {
        return assignedRavenId.isEmpty();
    }

    public Component displayName() {
        // A custom name is shown as is; otherwise the name is the translation of
        // "block.ravens_tower.raven_cage_" plus the variant, followed by a space and the number,
        // such as " 3".
        if (!customName.isEmpty()) return Component.literal(customName);
        return Component.translatable("block.ravens_tower.raven_cage_" + variant).append(" " + number);
    }
}
