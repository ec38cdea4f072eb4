/*
 * Names the outcomes of a seal removal; the constants carry no data or behaviour.
 */
package com.quavizo.ravenstower.tower;

public enum RavenSealRemovalResult { INVALID, OWNER_DROP, FOREIGN_DESTROYED }
