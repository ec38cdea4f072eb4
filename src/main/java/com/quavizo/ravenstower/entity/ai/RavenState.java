package com.quavizo.ravenstower.entity.ai;

/** Discrete AI states of a raven. */
public enum RavenState {
    /**
     * RavenTowerAttention acts only while a raven is in STAND.
     */
    STAND, WALK, HOP, FLYING, IDLE_FLYING, SWIMMING, FEEDING, RESTING, FALLING, FLEEING, REVENGE, PANICKING
}
