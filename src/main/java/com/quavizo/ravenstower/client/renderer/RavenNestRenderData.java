/*
 * GeckoLib data-ticket keys for nest rendering: three egg-variant slots and an age for each.
 * RavenNestRenderer writes them, and RavenNestEggLayer reads the variant slots to decide which
 * eggs to draw.
 */
package com.quavizo.ravenstower.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.quavizo.ravenstower.entity.RavenVariant;

public final class RavenNestRenderData {
    public static final DataTicket<RavenVariant> EGG = DataTicket.create("ravens_tower_nest_egg", RavenVariant.class);
    public static final DataTicket<RavenVariant> EGG_1 = DataTicket.create("ravens_tower_nest_egg_1", RavenVariant.class);
    public static final DataTicket<RavenVariant> EGG_2 = DataTicket.create("ravens_tower_nest_egg_2", RavenVariant.class);
    public static final DataTicket<Integer> EGG_AGE = DataTicket.create("ravens_tower_nest_egg_age", Integer.class);
    public static final DataTicket<Integer> EGG_1_AGE = DataTicket.create("ravens_tower_nest_egg_1_age", Integer.class);
    public static final DataTicket<Integer> EGG_2_AGE = DataTicket.create("ravens_tower_nest_egg_2_age", Integer.class);

    /**
     * The private constructor stops instances being made. The class only holds constants.
     */
    private RavenNestRenderData() {
    }
}
