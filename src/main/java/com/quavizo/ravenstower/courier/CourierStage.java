/*
 * Enumerates the courier stages; each constant's ordinal follows declaration order.
 */
package com.quavizo.ravenstower.courier;

public enum CourierStage {IDLE, OUTBOUND, WAITING_TOWER, WAITING_MOBILE, RETURNING, WAITING_HOME}
