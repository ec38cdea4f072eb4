// Stand-in for GeckoLib's DataTickets: not the real class.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

import net.minecraft.world.phys.Vec3;

public final class DataTickets {
    /** The world position of the thing being rendered. */
    public static final DataTicket<Vec3> POSITION = DataTicket.create("position", Vec3.class);

    private DataTickets() {
    }
}
