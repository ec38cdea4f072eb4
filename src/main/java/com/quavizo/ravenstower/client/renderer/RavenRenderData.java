package com.quavizo.ravenstower.client.renderer;

import com.geckolib.constant.dataticket.DataTicket;
import com.google.common.reflect.TypeToken;
import com.quavizo.ravenstower.entity.RavenVariant;

import net.minecraft.world.phys.Vec3;

/**
 * Render-state data tickets populated by {@link RavenRenderer}.
 */
public final class RavenRenderData {
    /**
     * The raven's variant, set on every frame.
     */
    public static final DataTicket<RavenVariant> VARIANT =
            DataTicket.create("ravens_tower_raven_variant", new TypeToken<RavenVariant>() {});
    /**
     * Set on every frame. A true value lowers the raven slightly in adjustRenderPose.
     */
    public static final DataTicket<Boolean> JUVENILE =
            DataTicket.create("juvenile", Boolean.class);
    /** Non-null while this adult raven is seated in a breeding nest; value is the offset from its render position to the seat. */
    public static final DataTicket<Vec3> NEST_SEAT_OFFSET =
            DataTicket.create("ravens_tower_nest_seat_offset", Vec3.class);
    /** Marks an adult cargo raven. */
    public static final DataTicket<Boolean> CARGO =
            DataTicket.create("ravens_tower_cargo", Boolean.class);
    /** Marks an adult hunting raven. */
    public static final DataTicket<Boolean> HUNTER =
            DataTicket.create("ravens_tower_hunter", Boolean.class);

    /**
     * Holds constants only and cannot be instantiated.
     */
    private RavenRenderData() {}
}
