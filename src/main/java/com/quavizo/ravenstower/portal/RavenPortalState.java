/*
 * Lists the stages of a raven portal, declared in order from INACTIVE through CLOSING.
 */
package com.quavizo.ravenstower.portal;

public enum RavenPortalState {
    INACTIVE,
    ACTIVATING,
    OPENING,
    OPEN,
    CLOSING
}
