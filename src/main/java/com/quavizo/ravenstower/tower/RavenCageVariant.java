package com.quavizo.ravenstower.tower;

/**
 * The ordinal picks the cage's collision shapes and the perch support's VARIANT, so append new
 * constants rather than reordering.
 */
public enum RavenCageVariant {
    BASIC("basic", "basic"),
    SUBTLE("subtle", "subtle"),
    ORNATE("ornate", "ornate");

    private final String id;
    private final String assetName;

    RavenCageVariant(String id, String assetName) {
        this.id = id;
        this.assetName = assetName;
    }

    public String getId() {
        return id;
    }

    public String getAssetName() {
        return assetName;
    }
}
