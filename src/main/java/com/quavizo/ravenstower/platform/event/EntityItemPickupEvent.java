package com.quavizo.ravenstower.platform.event;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A handler may refuse the pickup with setResult(Result.DENY). The result starts as DEFAULT, and
 * whoever fires the event reads it back with getResult().
 */
public final class EntityItemPickupEvent {
    private final Player entity;
    private final ItemEntity item;
    private Result result = Result.DEFAULT;

    public EntityItemPickupEvent(Player entity, ItemEntity item) {
        this.entity = entity;
        this.item = item;
    }

    public Player getEntity() {
        return entity;
    }

    public ItemEntity getItem() {
        return item;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
