/*
 * Keeps the latest death of each raven owner, keyed by UUID string, in the overworld's data
 * storage so every dimension reads one record. RavenCargoExpedition compares the stored tick with
 * its start tick to decide when to wait for the owner.
 */
package com.quavizo.ravenstower.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RavenCargoWorldData extends SavedData {
    /**
     * tick is overworld game time, the clock expeditions use.
     */
    public record Death(long tick,String dimension,BlockPos pos){public static final Codec<Death> CODEC=RecordCodecBuilder.create(i->i.group(Codec.LONG.fieldOf("tick").forGetter(Death::tick),Codec.STRING.fieldOf("dimension").forGetter(Death::dimension),BlockPos.CODEC.fieldOf("pos").forGetter(Death::pos)).apply(i,Death::new));}
    /**
     * Saved as a map from UUID string to death; decoding copies it into a mutable HashMap.
     */
    public static final Codec<RavenCargoWorldData> CODEC=Codec.unboundedMap(Codec.STRING,Death.CODEC).xmap(RavenCargoWorldData::new,d->Map.copyOf(d.deaths));
    public static final SavedDataType<RavenCargoWorldData> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("ravens_tower","cargo_owner_deaths"),RavenCargoWorldData::new,CODEC,null);
    private final Map<String,Death> deaths=new HashMap<>();
    public RavenCargoWorldData(){}
    private RavenCargoWorldData(Map<String,Death> deaths){this.deaths.putAll(deaths);}
    public static RavenCargoWorldData get(ServerLevel level){return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);}
    /**
     * A null owner or an owner with no recorded death gives null.
     */
    public Death last(UUID owner){return owner==null?null:deaths.get(owner.toString());}
    /**
     * Overwrites any earlier death for the player, keeping only the latest, and marks the data
     * dirty so it is saved.
     */
    public void died(ServerPlayer player){deaths.put(player.getUUID().toString(),new Death(player.level().getServer().overworld().getGameTime(),player.level().dimension().identifier().toString(),player.blockPosition()));setDirty();}
}
