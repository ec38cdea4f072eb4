/*
 * Raven professions with stable integer ids; byId maps any unknown id to NONE instead of failing.
 */
package com.quavizo.ravenstower.entity;

public enum RavenProfession {
    NONE(0),
    HUNTING(1),
    CARGO(2),
    MESSENGER(3);

    private final int id;

    RavenProfession(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static RavenProfession byId(int id) {
        for (RavenProfession p : values()) {
            if (p.id == id) return p;
        }
        return NONE;
    }
}
