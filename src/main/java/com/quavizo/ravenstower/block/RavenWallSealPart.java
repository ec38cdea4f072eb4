/*
 * Lists the four blocks of the two-by-two wall seal, each with its offset from LOWER_LEFT, the
 * main part. The horizontal offset counts steps toward the seal's right, and the vertical offset
 * counts steps up.
 */
package com.quavizo.ravenstower.block;

import net.minecraft.util.StringRepresentable;

/**
 * getSerializedName supplies the value stored in the block's part state property, so these names
 * appear in saved block states.
 */
public enum RavenWallSealPart implements StringRepresentable {
    LOWER_LEFT("lower_left", 0, 0),
    LOWER_RIGHT("lower_right", 1, 0),
    UPPER_LEFT("upper_left", 0, 1),
    UPPER_RIGHT("upper_right", 1, 1);

    private final String serializedName;
    private final int horizontalOffset;
    private final int verticalOffset;

    RavenWallSealPart(String serializedName, int horizontalOffset, int verticalOffset) {
        this.serializedName = serializedName;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }
}
