/*
 * Runs a tamed cargo or hunting raven through an expedition with its owner, as a small state
 * machine. start arms it from the tower seat. Each tick the goal calls tickMovement, which runs
 * maintenance first and then picks defence, a called perch, waiting near the owner's death spot,
 * or following the owner. end or completeReturn shuts the expedition down. Owner deaths come from
 * RavenCargoWorldData and are compared with the start tick, and returns after a long wait are
 * scheduled in RavenExpeditionReturns.
 */
package com.quavizo.ravenstower.cargo;

import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.courier.RavenCourierAccess;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.RavenProfession;
import com.quavizo.ravenstower.entity.ai.RavenFlightClearance;
import com.quavizo.ravenstower.entity.ai.RavenTowerFlightRoute;
import com.quavizo.ravenstower.entity.ai.RavenWorkplacePlacement;
import com.quavizo.ravenstower.hunter.HunterController;
import com.quavizo.ravenstower.tower.RavenCageSavedData;
import com.quavizo.ravenstower.tower.RavenTowerRecord;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class RavenCargoExpedition {
    /**
     * OFF means no expedition, WAITING_OWNER keeps the raven near the owner's death spot, and
     * RETURNING hands the flight home to the courier controller.
     */
    public enum State { OFF, FOLLOW, WAITING_OWNER, RETURNING }
    /**
     * home is the assigned tower id; started, handledDeath and deathTick are overworld ticks, with
     * -1 marking unset for the last two; calledPerch together with callUntil forms a perch call
     * that lapses once that tick passes.
     */
    private final CourierRavenEntity raven; private final RavenTowerFlightRoute route; private State state = State.OFF; private UUID home; private long started, handledDeath=-1, deathTick=-1, lastDefence; private BlockPos deathPos, calledPerch; private String deathDimension=""; private long callUntil; private boolean cruising, waitingAtHome, leftHome, cageRecallPaused;

    public boolean pausedForCage(){return cageRecallPaused;}
    /**
     * Drops any perch call and route and frees chunks held by the courier controller; maintenance
     * then keeps requesting the home cage until call or completeReturn clears the flag.
     */
    public void pauseForCage(){
        cageRecallPaused=true;
        calledPerch=null;
        route.clear();
        raven.courierController().releaseChunks();
    }
    private int ownerHurtTick=-1;
    private Vec3 previousOwnerPosition;
    public RavenCargoExpedition(CourierRavenEntity raven){this.raven=raven;this.route=new RavenTowerFlightRoute(raven);}
    private ServerLevel level(){return (ServerLevel)raven.level();}
    /**
     * Always reads the overworld clock, the same clock RavenCargoWorldData stamps deaths with, so
     * death ticks and started compare directly.
     */
    private long now(){return level().getServer().overworld().getGameTime();}

    public State state(){return state;}
    public boolean active(){return state != State.OFF;}
    public boolean returning(){return state == State.RETURNING;}
    /**
     * A call is live only while now() <= callUntil; call puts callUntil 40 ticks ahead, so a
     * caller must repeat it at least that often, while a home wait sets Long.MAX_VALUE to make it
     * permanent.
     */
    public boolean called(){return raven.level() instanceof ServerLevel&&calledPerch!=null&&now()<=callUntil;}
    public boolean cruising(){return cruising;}
    public boolean following(){return state == State.FOLLOW;}
    public ServerPlayer owner(){return RavenCourierAccess.player(level().getServer(), raven.getRavenOwnerUUID());}
    public void call(BlockPos pos){
        cageRecallPaused=false;
        // Only a new perch or a lapsed call clears pending cage and perch calls and wakes a
        // resting raven; repeating the same live call just extends it without interrupting
        // anything.
        if(!pos.equals(calledPerch)||now()>callUntil){
            raven.clearRequestedCageCall();
            raven.clearRequestedPerchCall();
            raven.finishOwnCageRest();
            if(raven.isResting())raven.leaveResting();
        }
        calledPerch=pos.immutable();
        callUntil=now()+40;
    }
    /**
     * While waiting at home the seat stays called for good; otherwise releasing the matching perch
     * ends the call, and a different pos is ignored.
     */
    public void releaseCall(BlockPos pos){if(pos.equals(calledPerch)){if(waitingAtHome)callUntil=Long.MAX_VALUE;else calledPerch=null;route.clear();}}
    public Vec3 waitingAnchor(){return deathPos!=null?Vec3.atCenterOf(deathPos):raven.position();}
    /**
     * Ready means seated in the cargo seat: not in a controlled air state and within 0.1 blocks of
     * the seat (0.01 squared).
     */
    public boolean readyAt(BlockPos pos){
        Vec3 seat=RavenWorkplacePlacement.getCargoSeat(level(),pos).orElse(null);return seat!=null&&!raven.isControlledAirState()&&raven.position().distanceToSqr(seat)<0.01;
    }

    public boolean start(ServerPlayer player,BlockPos pos){
        RavenExpeditionAssignments.Entry assigned=RavenExpeditionAssignments.get(level()).home(raven.getUUID());
        // Every check must pass: a living owner matching the raven's owner, no recovery pending,
        // no expedition or courier job, cargo or hunting profession, not leashed, caged or
        // alarmed, and seated at exactly the workplace its assignment names.
        if(!player.isAlive()||raven.recovery().required()||active()||raven.courier().active()||(raven.getProfession()!= RavenProfession.CARGO&&raven.getProfession()!= RavenProfession.HUNTING)||raven.isLeashed()||raven.getClosedCageContaining()!=null||raven.hasTowerAlarm()||!player.getUUID().equals(raven.getRavenOwnerUUID())||assigned==null||!assigned.pos().equals(pos)||!readyAt(pos))return false;
        if(raven.getProfession()== RavenProfession.HUNTING)raven.hunter().start(player);
        raven.career().startExpedition();
        home=assigned.tower();
        state=State.FOLLOW;
        waitingAtHome=false;
        leftHome=false;
        started=now();
        // Storing the owner's current hurt timestamp means defence reacts only to hits after the
        // start.
        ownerHurtTick=player.getLastHurtByMobTimestamp();
        RavenCargoWorldData.Death previousDeath=RavenCargoWorldData.get(level()).last(raven.getRavenOwnerUUID());
        // handledDeath starts at the owner's last recorded death (Long.MIN_VALUE if none), so a
        // death from before this expedition never triggers WAITING_OWNER.
        handledDeath=previousDeath==null?Long.MIN_VALUE:previousDeath.tick();deathTick=-1;calledPerch=null;raven.clearRequestedCageCall();raven.clearRequestedPerchCall();raven.finishOwnCageRest();raven.stopTowerMovementCommand();route.clear();return true;
    }
    public boolean end(ServerPlayer player,BlockPos pos){
        if(!player.isAlive()||!active()||!player.getUUID().equals(raven.getRavenOwnerUUID())||!readyAt(pos))return false;
        raven.courier().stage=CourierStage.IDLE;completeReturn();return true;
    }

    public void completeReturn(){
        // Success needs a living raven and no pending owner death; deathTick is reset to -1 at
        // start and when the owner is found again, so only an unresolved death blocks it.
        raven.career().finishExpedition(raven.isAlive()&&deathTick<started);
        cageRecallPaused=false;
        // Recovery length equals the expedition's duration in ticks, and none begins when no
        // expedition was active.
        if(active())raven.recovery().begin(now()-started);
        waitingAtHome=false;RavenExpeditionReturns.get(level().getServer()).remove(raven.getUUID());state=State.OFF;calledPerch=null;route.clear();
        if(raven.getProfession()== RavenProfession.HUNTING)raven.hunter().recall();
        raven.endRevenge();
        raven.courierController().releaseChunks();
    }

    public void arrivedHome(BlockPos pos){
        // completeReturn clears waitingAtHome and calledPerch, so they are set afterwards, leaving
        // the raven permanently called to its seat until maintenance or releaseCall drops it.
        completeReturn();waitingAtHome=true;calledPerch=pos.immutable();callUntil=Long.MAX_VALUE;
    }

    /**
     * Cancels any scheduled return, then gives the home tower id to the courier and lets its
     * controller fly back; maintenance stops early and the goal does not run while RETURNING.
     */
    public void beginReturn(){
        RavenExpeditionReturns.get(level().getServer()).remove(raven.getUUID());
        state=State.RETURNING;calledPerch=null;route.clear();raven.endRevenge();raven.courier().home=home;raven.courierController().returnHome();
    }

    /**
     * A raven waiting at home gives up its seat call once it needs cage recovery, gets a cage or
     * perch call, starts a courier job or loses its assignment.
     */
    public void maintenance(){
        if(waitingAtHome&&(raven.needsCageRecovery()||raven.getRequestedCageCall()!=null||raven.getRequestedPerchCall()!=null||raven.courier().active()||RavenExpeditionAssignments.get(level()).home(raven.getUUID())==null)){waitingAtHome=false;calledPerch=null;}
        // While paused for the cage, every 20 ticks it asks the home cage to call it, but only if
        // the cage is in the raven's current dimension with its chunk loaded.
        if(cageRecallPaused&&active()&&raven.getRequestedCageCall()==null&&raven.getCageContaining()==null&&raven.tickCount%20==0){
            RavenCageSavedData.Entry cage=RavenCageSavedData.get(level().getServer()).getHomeCage(raven.getUUID());
            if(cage!=null&&cage.dimension().equals(level().dimension().identifier().toString())&&level().hasChunkAt(cage.pos()))raven.requestCageCall(cage.pos());
        }
        if(!active()||returning())return;
        RavenTowerRecord tower=RavenTowerSavedData.get(level().getServer()).getTower(home);
        boolean inside=tower!=null&&tower.isActive()&&tower.getDimension().equals(level().dimension())&&RavenTowerSavedData.isWithinTowerArea(tower,raven.getX(),raven.getY(),raven.getZ());
        // leftHome latches on the first tick outside the active home tower's area, so the next
        // check can't end the expedition before the raven has flown out.
        if(!inside)leftHome=true;
        // Coming back into the tower area ends a follow expedition only once the assignment is
        // gone.
        if(state == State.FOLLOW&&leftHome&&inside&&RavenExpeditionAssignments.get(level()).home(raven.getUUID())==null){completeReturn();return;}
        RavenCargoWorldData.Death death=RavenCargoWorldData.get(level()).last(raven.getRavenOwnerUUID());
        // Picks up an owner death at or after started and newer than the last handled one,
        // switches to WAITING_OWNER and schedules a return 72000 ticks after the death.
        if(death!=null&&death.tick()>=started&&death.tick()>handledDeath){handledDeath=death.tick();deathTick=death.tick();deathPos=death.pos();deathDimension=death.dimension();state=State.WAITING_OWNER;route.clear();RavenExpeditionReturns.get(level().getServer()).schedule(raven,deathTick+72000);}
        if(state == State.WAITING_OWNER){
            ServerPlayer player=owner();
            // The owner counts as found when alive in the same level within 32 blocks (1024
            // squared), which drops the schedule; otherwise the raven heads home 72000 ticks after
            // the death, renewing the schedule every 20 ticks until then.
            if(player!=null&&player.isAlive()&&player.level()==level()&&raven.distanceToSqr(player)<=1024){RavenExpeditionReturns.get(level().getServer()).remove(raven.getUUID());state = State.FOLLOW;deathTick=-1;route.clear();}
            else if(deathTick>=0&&now()-deathTick>=72000)beginReturn();
            else if(deathTick>=0&&raven.tickCount%20==0)RavenExpeditionReturns.get(level().getServer()).schedule(raven,deathTick+72000);
        }
    }
    public void pause(){route.clear();cruising=false;}
    /**
     * Courier defence applies only to cargo ravens on an active courier job.
     */
    public boolean tickCourierDefence(){return raven.getProfession()== RavenProfession.CARGO&&raven.courier().active()&&defence();}

    /**
     * Returns true when this tick is spent on the revenge target: a new hit on the owner may start
     * revenge, then an existing target is kept or dropped.
     */
    private boolean defence(){
        ServerPlayer player=owner();
        // A changed last-hurt timestamp means a new hit, and storing it first makes each hit count
        // once.
        if(state == State.FOLLOW&&player!=null&&player.getLastHurtByMobTimestamp()!=ownerHurtTick){
            ownerHurtTick=player.getLastHurtByMobTimestamp();LivingEntity attacker=player.getLastHurtByMob();
            // Revenge starts only if the raven can fly, the owner is alive and neither creative
            // nor spectator, and both raven and attacker are within 4 blocks (16 squared) of the
            // owner.
            if(!called()&&!pausedForCage()&&!raven.isLeashed()&&!raven.isTakeoffBlocked()&&!raven.isFalling()&&player.isAlive()&&!player.isCreative()&&!player.isSpectator()&&player.level()==level()&&raven.distanceToSqr(player)<=16&&attacker!=null&&attacker.isAlive()&&attacker.level()==level()&&!attacker.getUUID().equals(raven.getRavenOwnerUUID())&&attacker.distanceToSqr(player)<=16){lastDefence=now();raven.beginRevenge(attacker);}
        }
        LivingEntity target=raven.getRevengeTarget();
        if(target==null)return false;
        // While following, the raven quits if the owner is gone, in creative or spectator, in
        // another level or beyond 4 blocks, or beyond 2.5 blocks and moving faster than 0.04 per
        // tick.
        boolean leaveWithOwner=state == State.FOLLOW&&(player==null||!player.isAlive()||player.isCreative()||player.isSpectator()||player.level()!=level()||raven.distanceToSqr(player)>16||raven.distanceToSqr(player)>6.25&&(player.getDeltaMovement().lengthSqr()>0.0016||previousOwnerPosition!=null&&previousOwnerPosition.distanceToSqr(player.position())>0.0016));
        // lastDefence is set only when revenge begins, so each fight lasts at most 200 ticks; it
        // also ends when the target dies, leaves, strays over 4 blocks from the owner or the
        // attack retreats.
        if(leaveWithOwner||!target.isAlive()||target.level()!=level()||(state == State.FOLLOW&&player!=null?target.distanceToSqr(player)>16:raven.getAirAttackDistance(target)>2)||now()-lastDefence>200||raven.isAirAttackRetreating()){raven.endRevenge();route.clear();return false;}
        raven.clearFleeThreat();
        raven.clearGroupAlarm();
        if(raven.isAirAttackActive())return true;
        // With no attack running and none ready, revenge is dropped rather than hovering by the
        // target.
        if(!raven.isProfessionAirAttackReady()){raven.endRevenge();route.clear();return false;}
        // Strikes within air-attack distance 2, otherwise flies to 70% of the target's height.
        if(raven.getAirAttackDistance(target)<=2)raven.performAirAttack(target);else move(target.position().add(0,target.getBbHeight()*0.7,0));return true;
    }

    /**
     * A hit on a cargo raven on expedition or courier duty starts revenge unless it came from the
     * owner or the raven can't fly.
     */
    public void attacked(LivingEntity attacker){
        if(raven.isFalling()||raven.isTakeoffBlocked()||raven.isLeashed())return;
        if(raven.getProfession()== RavenProfession.CARGO&&(active()||raven.courier().active())&&attacker!=null&&!attacker.getUUID().equals(raven.getRavenOwnerUUID())){lastDefence=now();raven.beginRevenge(attacker);}
    }

    /**
     * Priority is hunter logic or defence, then a perch call, then waiting, then following; true
     * means movement was handled this tick.
     */
    public boolean tickMovement(){
        maintenance();
        if(raven.getProfession()== RavenProfession.HUNTING?raven.hunter().tickMovement():defence())return true;
        if(called()){
            Vec3 seat=RavenWorkplacePlacement.getCargoSeat(level(),calledPerch).orElse(null);
            // A perch without a cargo seat cancels both the call and the home wait.
            if(seat==null){calledPerch=null;waitingAtHome=false;return false;}
            if(raven.landAtWorkplace(seat)){raven.getNavigation().stop();raven.setDeltaMovement(Vec3.ZERO);return true;}
            cruising=false;
            double dx=seat.x-raven.getX();
            double dz=seat.z-raven.getZ();
            // Within 0.05 blocks horizontally (0.0025 squared), at or above the seat and airborne,
            // it descends straight at 0.12; otherwise it routes to 0.25 above the seat.
            if(dx*dx+dz*dz<0.0025&&raven.getY()>=seat.y&&raven.isControlledAirState()){
                raven.setLandingInProgress(true);
                raven.moveVerticallyInIdleFlight(seat.y,0.12);
            }else move(seat.add(0,0.25,0));
            return true;
        }
        if(state == State.WAITING_OWNER){
            // It flies back to 2 above the anchor only in the death's dimension and beyond 16
            // blocks; otherwise the base goal moves it, held within 16 blocks by
            // isWithinWaitingArea.
            if(deathPos!=null&&deathDimension.equals(level().dimension().identifier().toString())&&raven.position().distanceToSqr(waitingAnchor())>256){move(waitingAnchor().add(0,2,0));return true;}
            raven.courierController().releaseChunks();
            return false;
        }
        if(state!= State.FOLLOW)return false;
        ServerPlayer player=owner();
        if(player==null||!player.isAlive()){raven.courierController().releaseChunks();return false;}
        // In another level it follows through a portal toward the owner's position.
        if(player.level()!=level()){
            raven.courierController().followPortal(player.level().dimension(),player.position(),player.getUUID(),true);
            return true;
        }
        // Any owner shift above 0.02 blocks marks the owner as moving for 20 ticks.
        if(previousOwnerPosition!=null&&previousOwnerPosition.distanceToSqr(player.position())>0.0004)ownerMovingUntil=now()+20;
        // ownerMotion is blocks per tick averaged since the last sample, taken at most once a tick
        // and shared with requiredFollowSpeed; 0.6 blocks over 2 ticks gives 0.3.
        if(previousOwnerTick!=now()){
            ownerMotion=previousOwnerPosition==null?player.getDeltaMovement().length():previousOwnerPosition.distanceTo(player.position())/Math.max(1,now()-previousOwnerTick);
            previousOwnerPosition=player.position();previousOwnerTick=now();
        }
        double distance = raven.distanceToSqr(player);
        Vec3 target = raven.findTamedOwnerFlightPosition(player);
        boolean heightAdjustment=target != null&&Math.abs(target.y-raven.getY())>0.6;
        // Routing starts beyond 4 blocks, with a height gap over 0.6, without line of sight or
        // while the owner moves, and stops only within 2.5 blocks; between those the last choice
        // stands.
        if(distance>16||heightAdjustment||!raven.hasLineOfSight(player)||now()<ownerMovingUntil)followingOwnerRoute=true;else if(distance<6.25)followingOwnerRoute=false;

        if(!followingOwnerRoute){
            raven.courierController().releaseChunks();cruising=false;
            if(raven.isControlledAirState()){
                raven.getNavigation().stop();
                raven.getMoveControl().setWantedPosition(raven.getX(),raven.getY(),raven.getZ(),0);
                raven.setDeltaMovement(Vec3.ZERO);
                raven.enterIdleFlying();
                return true;
            }
            return false;
        }

        // With the owner within 2 blocks horizontally and the target lower, it drops straight down
        // if that segment is clear.
        if(target!=null&&target.y<raven.getY()-0.6&&player.position().subtract(raven.position()).horizontalDistanceSqr()<4){
            Vec3 lower=new Vec3(raven.getX(),target.y,raven.getZ());
            if(RavenFlightClearance.isClearSegment(raven,raven.position(),lower))target=lower;
        }
        if(target!=null)move(target);
        return true;
    }

    /**
     * previousOwnerTick starts at Long.MIN_VALUE so the first call always samples.
     */
    private long previousOwnerTick=Long.MIN_VALUE;private double ownerMotion;private long ownerMovingUntil;private boolean followingOwnerRoute;
    public boolean ownerFollowFlight(){return state == State.FOLLOW&&!called()&&!pausedForCage()&&raven.getRequestedCageCall()==null&&raven.getRequestedPerchCall()==null&&raven.getRevengeTarget()==null&&(raven.getProfession()== RavenProfession.CARGO||raven.getProfession()== RavenProfession.HUNTING&&(raven.hunter().order()== HunterController.Order.FOLLOW||raven.hunter().delivering()));}
    /**
     * 1.15 times owner speed plus 0.06 per block of gap beyond 4, floored at 0.2806: speed 0.2 and
     * gap 10 give 0.23 + 0.36 = 0.59, while speed 0.1 and gap 3 give 0.115, raised to 0.2806.
     */
    public static double followSpeed(double ownerSpeed,double gap){return Math.max(0.2806,ownerSpeed*1.15+Math.max(0,gap-4)*0.06);}
    public double requiredFollowSpeed(){
        ServerPlayer player=owner();
        if(player==null)return 0.2806;
        if(previousOwnerTick!=now()){ownerMotion=previousOwnerPosition==null?player.getDeltaMovement().length():previousOwnerPosition.distanceTo(player.position())/Math.max(1,now()-previousOwnerTick);previousOwnerPosition=player.position();previousOwnerTick=now();}
        return followSpeed(Math.max(ownerMotion,player.getDeltaMovement().length()),raven.distanceTo(player));
    }
    public void moveForHunter(Vec3 target){move(target);}
    private void move(Vec3 target){
        if(!raven.courierController().prepareExpeditionTravel())return;
        raven.setLandingInProgress(false);
        raven.setFollowingTamedOwnerRoute(true);
        double distance = raven.position().distanceTo(target);
        cruising = distance > 6;
        // The leg is 8 blocks, or three ticks of follow speed if larger when following; a target
        // 20 blocks away with leg 8 gives a waypoint 40% of the way.
        double leg = ownerFollowFlight()?Math.max(8,requiredFollowSpeed()*3):8;
        Vec3 next = distance > leg ? raven.position().lerp(target, leg / distance) : target;
        // Owner following uses the faster 1.65 factor beyond 6 blocks, other flights only beyond
        // 24.
        if(ownerFollowFlight())route.followMovingOwner(next,distance>6?1.65:1.2);else route.follow(next,distance>24?1.65:1.2);
    }
    /**
     * home_seat is written only while waiting at home, the one case with a permanent call.
     */
    public void save(ValueOutput out){out.putBoolean("cage_recall_paused",cageRecallPaused);out.putInt("owner_hurt_tick",ownerHurtTick);out.putString("state",state.name());out.putBoolean("left_home",leftHome);out.putBoolean("waiting_home",waitingAtHome);if(waitingAtHome&&calledPerch!=null)out.store("home_seat",BlockPos.CODEC,calledPerch);out.putLong("started",started);out.putLong("handled_death",handledDeath);out.putLong("death_tick",deathTick);if(home!=null)out.putString("home",home.toString());if(deathPos!=null)out.store("death_pos",BlockPos.CODEC,deathPos);out.putString("death_dimension",deathDimension);}
    /**
     * An unknown state falls back to OFF, a missing or malformed home id leaves home null, and a
     * null home or a profession other than cargo or hunting forces OFF; a restored home seat
     * regains its permanent call.
     */
    public void load(ValueInput in){try{state=State.valueOf(in.getStringOr("state","OFF"));}catch(IllegalArgumentException e){state=State.OFF;}try{home=UUID.fromString(in.getStringOr("home",""));}catch(IllegalArgumentException e){home=null;}cageRecallPaused=in.getBooleanOr("cage_recall_paused",false);ownerHurtTick=in.getIntOr("owner_hurt_tick",-1);leftHome=in.getBooleanOr("left_home",false);waitingAtHome=in.getBooleanOr("waiting_home",false);if(waitingAtHome){calledPerch=in.read("home_seat",BlockPos.CODEC).orElse(null);callUntil=Long.MAX_VALUE;}started=in.getLongOr("started",0);handledDeath=in.getLongOr("handled_death",-1);deathTick=in.getLongOr("death_tick",-1);deathPos=in.read("death_pos",BlockPos.CODEC).orElse(null);deathDimension=in.getStringOr("death_dimension","");if(home==null||(raven.getProfession()!= RavenProfession.CARGO&&raven.getProfession()!= RavenProfession.HUNTING))state=State.OFF;}
}
