/*
 * Lists the seal variants, each with an id that builds the wall-seal block and small-seal item
 * translation keys, and a separate asset name that need not match the id, as YOUNG shows.
 */
package com.quavizo.ravenstower.tower;

public enum RavenSealVariant {
    BASIC("basic", "basic"),
    HUNTER("hunter", "hunter"),
    YOUNG("young", "joung"),
    LOAD("load", "load"),
    MESSENGER("messenger", "messenger"),
    ANTRATHIS("antrathis", "antrathis");

    private final String id;
    private final String assetName;

    RavenSealVariant(String id, String assetName) {
        this.id = id;
        this.assetName = assetName;
    }

    public String getId() {
        return id;
    }

    public String getAssetName() {
        return assetName;
    }

    /**
     * Example: HUNTER gives "block.ravens_tower.wallseal_hunter"; the small-seal key uses the item
     * prefix "seal_" instead.
     */
    public String getWallSealTranslationKey() {
        return "block.ravens_tower.wallseal_" + id;
    }

    public String getSmallSealTranslationKey() {
        return "item.ravens_tower.seal_" + id;
    }
}
