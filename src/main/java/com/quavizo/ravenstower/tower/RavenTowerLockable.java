/*
 * Contract for something bound to a tower id, where a null id means unlocked.
 */
package com.quavizo.ravenstower.tower;

import java.util.UUID;

public interface RavenTowerLockable {
    UUID getLockTowerId();

    boolean isReadyToLock();

    void setLockTowerId(UUID towerId);

    default boolean isTowerLocked() {
        return getLockTowerId() != null;
    }
}
