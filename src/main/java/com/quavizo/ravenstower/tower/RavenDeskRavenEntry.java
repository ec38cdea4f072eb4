/*
 * Metadata of one raven, with a Codec for saving and stream codecs for the network. On save,
 * custom_name, dead, armor and stats are optional, so entries without them load with "" or false.
 * On the network, stats travel after all other fields.
 */
package com.quavizo.ravenstower.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Gespeicherte und übertragene Metadaten eines Raben.
 */
public record RavenDeskRavenEntry(UUID ravenId, UUID ownerId, String customName,
                                  int number, int variantId, int professionId, boolean dead,
                                  String armor, String stats) {
    /**
     * Shorthand that leaves armor and stats as "".
     */
    public RavenDeskRavenEntry(UUID ravenId, UUID ownerId, String customName, int number,
                               int variantId, int professionId, boolean dead) {
        this(ravenId, ownerId, customName, number, variantId, professionId, dead, "");
    }

    /**
     * Shorthand that leaves stats as "".
     */
    public RavenDeskRavenEntry(UUID ravenId, UUID ownerId, String customName,
                               int number, int variantId, int professionId, boolean dead, String armor) {
        this(ravenId, ownerId, customName, number, variantId, professionId, dead, armor, "");
    }

    /**
     * Stores UUIDs as their text form; a malformed string fails inside UUID.fromString.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    public static final Codec<RavenDeskRavenEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUID_CODEC.fieldOf("raven_id").forGetter(RavenDeskRavenEntry::ravenId),
        UUID_CODEC.fieldOf("owner_id").forGetter(RavenDeskRavenEntry::ownerId),
        Codec.STRING.optionalFieldOf("custom_name", "").forGetter(RavenDeskRavenEntry::customName),
        Codec.INT.fieldOf("number").forGetter(RavenDeskRavenEntry::number),
        Codec.INT.fieldOf("variant").forGetter(RavenDeskRavenEntry::variantId),
        Codec.INT.fieldOf("profession").forGetter(RavenDeskRavenEntry::professionId),
        Codec.BOOL.optionalFieldOf("dead", false).forGetter(RavenDeskRavenEntry::dead),
        Codec.STRING.optionalFieldOf("armor", "").forGetter(RavenDeskRavenEntry::armor),
        Codec.STRING.optionalFieldOf("stats", "").forGetter(RavenDeskRavenEntry::stats)
    ).apply(instance, (ravenId, ownerId, customName, number, variantId, professionId, dead, armor, stats) ->
        new RavenDeskRavenEntry(ravenId, ownerId, customName, number, variantId, professionId, dead, armor, stats)));

    /**
     * Writes every field except stats; its decoder builds an entry whose stats are "".
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskRavenEntry> BASE_CODEC =
        StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, RavenDeskRavenEntry::ravenId,
            UUIDUtil.STREAM_CODEC, RavenDeskRavenEntry::ownerId,
            ByteBufCodecs.STRING_UTF8, RavenDeskRavenEntry::customName,
            ByteBufCodecs.VAR_INT, RavenDeskRavenEntry::number,
            ByteBufCodecs.VAR_INT, RavenDeskRavenEntry::variantId,
            ByteBufCodecs.VAR_INT, RavenDeskRavenEntry::professionId,
            ByteBufCodecs.BOOL, RavenDeskRavenEntry::dead,
            ByteBufCodecs.STRING_UTF8, RavenDeskRavenEntry::armor,
            (ravenId, ownerId, customName, number, variantId, professionId, dead, armor) ->
                new RavenDeskRavenEntry(ravenId, ownerId, customName, number, variantId, professionId, dead, armor)
        );

    /**
     * Writes the base fields first, then stats capped at 4096 characters; the decoder rebuilds the
     * entry with the received stats, so readers must use the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RavenDeskRavenEntry> STREAM_CODEC =
        StreamCodec.composite(
            BASE_CODEC, entry -> entry,
            ByteBufCodecs.stringUtf8(4096), RavenDeskRavenEntry::stats,
            (entry, stats) -> new RavenDeskRavenEntry(entry.ravenId(), entry.ownerId(), entry.customName(),
                entry.number(), entry.variantId(), entry.professionId(), entry.dead(), entry.armor(), stats)
        );
}
