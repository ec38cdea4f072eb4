// Stand-in for GeckoLib's DataTicket: not the real class.
package com.geckolib.constant.dataticket;

import com.google.common.reflect.TypeToken;

import java.util.Objects;

/** A typed key for data kept on a render state. Tickets with the same id are the same key. */
public final class DataTicket<D> {
    private final String id;

    private DataTicket(String id) {
        this.id = id;
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> type) {
        return new DataTicket<>(id);
    }

    public static <D> DataTicket<D> create(String id, TypeToken<D> type) {
        return new DataTicket<>(id);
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
