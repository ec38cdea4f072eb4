// Stand-in for Minecraft's DamageSource: not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

/** What hurt an entity: a message id, the entity to blame and the entity that struck. */
public class DamageSource {
    private final String msgId;
    @Nullable
    private final Entity causingEntity;
    @Nullable
    private final Entity directEntity;

    public DamageSource(String msgId, @Nullable Entity causingEntity, @Nullable Entity directEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity to blame (the shooter of an arrow, the attacker of a melee hit). */
    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that struck (the arrow itself, or the attacker for a melee hit). */
    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
