/*
 * Runs the expedition as a tamed-raven goal that is usable while an expedition or perch call is
 * live and the raven is free to fly, and hands each movement tick to
 * RavenCargoExpedition.tickMovement.
 */
package com.quavizo.ravenstower.cargo;

import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.ai.RavenTamedGoal;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RavenCargoExpeditionGoal extends RavenTamedGoal {
    private final CourierRavenEntity cargo;
    private boolean wasMoving;

    public RavenCargoExpeditionGoal(CourierRavenEntity cargo){super(cargo);this.cargo=cargo;}

    @Override public boolean canUse(){return super.canUse()&&(cargo.expedition().active()||cargo.expedition().called())&&!cargo.expedition().returning()&&!cargo.courier().active()&&!cargo.isLeashed()&&cargo.getClosedCageContaining()==null&&!cargo.isInWater()&&!cargo.isTakeoffBlocked()&&!cargo.hasTowerAlarm();}
    /**
     * Rechecking canUse stops the goal as soon as any condition fails.
     */
    @Override public boolean canContinueToUse(){return canUse();}
    @Override public void tick(){
        // Hunting ravens on expedition let the hunter steer first, and the base tick runs only if
        // it declines.
        if(cargo.getProfession()== RavenProfession.HUNTING&&cargo.expedition().active()&&cargo.hunter().tickMovement())return;
        super.tick();
    }
    /**
     * Returning null turns off the base goal's owner following, since the expedition does its own.
     */
    @Override protected Player getFollowingOwner(){return null;}
    @Override protected boolean tickProfessionMovement(){
        boolean moving=cargo.expedition().tickMovement();
        // The base start runs again whenever expedition movement switches on or off.
        if(moving!=wasMoving){super.start();wasMoving=moving;}
        return moving;
    }
    /**
     * While waiting for the owner, positions must stay within 16 blocks of the waiting anchor.
     */
    @Override protected boolean isWithinWaitingArea(Vec3 pos){return cargo.expedition().state()!= RavenCargoExpedition.State.WAITING_OWNER||pos.distanceToSqr(cargo.expedition().waitingAnchor())<=256;}
    /**
     * Stopping also clears the route and the cruising flag.
     */
    @Override public void stop(){super.stop();cargo.expedition().pause();}
}
