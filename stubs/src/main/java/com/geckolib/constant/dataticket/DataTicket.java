// Stand-in for GeckoLib's DataTicket: not the real class.
package com.geckolib.constant.dataticket;

import com.google.common.reflect.TypeToken;

import java.util.Objects;

/** A typed key for data kept on a render state. Tickets with the same id are the same key. */
public final class DataTicket<D> {
    private final String id;
    private final Class<?> type;

    private DataTicket(String id, Class<?> type) {
        this.id = id;
        this.type = type;
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> type) {
        return new DataTicket<>(id, type);
    }

    public static <D> DataTicket<D> create(String id, TypeToken<D> type) {
        return new DataTicket<>(id, type.getRawType());
    }

    public String id() {
        return id;
    }

    public Class<?> objectType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataTicket<?> ticket && ticket.id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}
