/*
 * A three-valued outcome enum for the results of event handling.
 */
package com.quavizo.ravenstower.platform.event;

public enum Result {
    DEFAULT,
    ALLOW,
    DENY
}
