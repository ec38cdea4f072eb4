/*
 * Raven desk statuses, each with a fixed integer id; fromId maps an id back and returns NO_TOWER
 * for any unknown id.
 */
package com.quavizo.ravenstower.menu;

public enum RavenDeskStatus {
    NO_TOWER(0), READY(1), NO_PERMISSION(2), DESK_OCCUPIED(3), DESK_UNASSIGNED(4), NO_TAMED_RAVEN(5);
    private final int id;RavenDeskStatus(int id){this.id=id;} public int getId(){return id;}
    public static RavenDeskStatus fromId(int id){for(RavenDeskStatus status:values())if(status.id==id)return status;return NO_TOWER;}
}
