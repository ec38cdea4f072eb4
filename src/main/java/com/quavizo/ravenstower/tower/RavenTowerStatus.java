/*
 * Saved by constant name, so renaming a constant breaks loading saved towers.
 */
package com.quavizo.ravenstower.tower;

public enum RavenTowerStatus {
    ACTIVE,
    DORMANT,
    DESTROYED
}
