/*
 * Extends the tamed raven with profession work: courier deliveries, cargo expeditions, hunting
 * marks and expedition recovery, each held in its own helper that this entity saves, loads, ticks
 * on the server and tears down on destroying removal or death. While a courier job or expedition
 * is underway it swaps in a dedicated move control and lifts the tower flight boundary. A courier
 * job also suppresses tower alarms and holds the latest alarm until the job ends. Interaction
 * tries field armor first, then messenger body-armor swaps, then empty-hand courier access.
 */
package com.quavizo.ravenstower.entity;

import com.quavizo.ravenstower.armor.FieldArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorRules;
import com.quavizo.ravenstower.armor.MessengerArmorTier;
import com.quavizo.ravenstower.cargo.ExpeditionRecovery;
import com.quavizo.ravenstower.cargo.RavenCargoExpedition;
import com.quavizo.ravenstower.cargo.RavenCargoExpeditionGoal;
import com.quavizo.ravenstower.cargo.RavenExpeditionPresence;
import com.quavizo.ravenstower.cargo.RavenExpeditionReturns;
import com.quavizo.ravenstower.courier.CourierFlightControl;
import com.quavizo.ravenstower.courier.RavenCourierAccess;
import com.quavizo.ravenstower.courier.RavenCourierController;
import com.quavizo.ravenstower.courier.RavenCourierGoal;
import com.quavizo.ravenstower.courier.RavenCourierJob;
import com.quavizo.ravenstower.entity.ai.RavenTowerDefense;
import com.quavizo.ravenstower.hunter.HunterController;
import com.quavizo.ravenstower.tower.RavenTowerRecord;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class CourierRavenEntity extends TamedRavenEntity {
    /**
     * The hunter-mark values are synced entity data, so server-side changes reach client copies of
     * the raven.
     */
    private static final EntityDataAccessor<String> HUNTER_MARK_OWNER =
            SynchedEntityData.defineId(CourierRavenEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Integer> HUNTER_MARK_TARGET =
            SynchedEntityData.defineId(CourierRavenEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> HUNTER_MARK_MODE =
            SynchedEntityData.defineId(CourierRavenEntity.class, EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HUNTER_MARK_OWNER, "");
        // -1 and 0 are the target and mode values until updateHunterMark is first called.
        builder.define(HUNTER_MARK_TARGET, -1);
        builder.define(HUNTER_MARK_MODE, 0);
    }

    public String hunterMarkOwner() { return entityData.get(HUNTER_MARK_OWNER); }
    public int hunterMarkTarget() { return entityData.get(HUNTER_MARK_TARGET); }
    public int hunterMarkMode() { return entityData.get(HUNTER_MARK_MODE); }

    public void updateHunterMark(int target, int mode) {
        // The owner is written as its UUID string, or as an empty string when the raven has no
        // owner.
        entityData.set(HUNTER_MARK_OWNER, getRavenOwnerUUID() == null ? "" : getRavenOwnerUUID().toString());
        entityData.set(HUNTER_MARK_TARGET, target);
        entityData.set(HUNTER_MARK_MODE, mode);
    }

    /**
     * These helpers are instance field initializers, which run only after the superclass
     * constructor returns. Overridden methods that the superclass calls earlier see them as null,
     * which is why several overrides below null-check courier, expedition and controller.
     */
    private final ExpeditionRecovery recovery = new ExpeditionRecovery(this);
    public ExpeditionRecovery recovery() { return recovery; }
    /**
     * The capacity lambda rereads the profession on every call: CARGO uses
     * FieldArmorRules.cargoSlots, any other profession uses MessengerArmorRules.capacity, so a
     * later profession or armor change shows up without rebuilding the job.
     */
    private final RavenCourierJob courier =
            new RavenCourierJob(this::getProfession, () -> getProfession() == RavenProfession.CARGO
                    ? FieldArmorRules.cargoSlots(this) : MessengerArmorRules.capacity(this));

    private final RavenCourierController controller = new RavenCourierController(this);

    private final CourierFlightControl courierFlight = new CourierFlightControl(this);

    /**
     * Holds the most recent alarm given to beginTowerAlarm, so it can be reapplied once a courier
     * job no longer takes priority.
     */
    private RavenTowerDefense.Alarm deferredTowerAlarm;

    private final RavenCargoExpedition expedition = new RavenCargoExpedition(this);

    public RavenCargoExpedition expedition() { return expedition; }

    public CourierRavenEntity(EntityType<? extends TamedRavenEntity> type, Level level) {
        super(type, level);
    }

    @Override protected Component getTypeName() { return Component.translatable("entity.ravens_tower.tamed_raven"); }

    private final HunterController hunter = new HunterController(this);
    public HunterController hunter() { return hunter; }
    public RavenCourierJob courier() { return courier; }
    public RavenCourierController courierController() { return controller; }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Both goals use priority 0, the most urgent value in the goal selector.
        goalSelector.addGoal(0, new RavenCourierGoal(this));
        goalSelector.addGoal(0, new RavenCargoExpeditionGoal(this));
    }

    @Override
    public void enterFlying(boolean urgent) {
        super.enterFlying(urgent);
        // && binds tighter than ||, so this reads: courier != null && (courier active ||
        // expedition active or called) && controlled air state. For example, with no courier job,
        // a called expedition and a controlled air state, the test is true and courierFlight is
        // installed.
        if (courier != null && (courier.active() || expedition != null
                && (expedition.active() || expedition.called())) && isControlledAirState()) {
            moveControl = courierFlight;
        }
    }

    @Override
    public void enterIdleFlying() {
        super.enterIdleFlying();
        // Same test as in enterFlying, so idle flight during a job or expedition also uses
        // courierFlight.
        if (courier != null && (courier.active() || expedition != null
                && (expedition.active() || expedition.called())) && isControlledAirState()) {
            moveControl = courierFlight;
        }
    }

    @Override
    public RavenTowerRecord getTowerFlightBoundary() {
        // The ternary covers the whole || expression. A courier job, or an active or called
        // expedition, yields null and leaves the raven outside tower limits; otherwise the
        // inherited boundary applies.
        return hasCourierPriority() || expedition != null
                && (expedition.active() || expedition.called()) ? null : super.getTowerFlightBoundary();
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // These child names must match the ones read back in readAdditionalSaveData.
        courier.save(output.child("Courier"));
        controller.save(output.child("CourierTickets"));
        expedition.save(output.child("CargoExpedition"));
        hunter.save(output.child("Hunter"));
        recovery.save(output.child("ExpeditionRecovery"));
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // childOrEmpty supplies an empty input when a child tag is absent, so saves lacking one of
        // these sections still load.
        courier.load(input.childOrEmpty("Courier"));
        controller.load(input.childOrEmpty("CourierTickets"));
        expedition.load(input.childOrEmpty("CargoExpedition"));
        hunter.load(input.childOrEmpty("Hunter"));
        recovery.load(input.childOrEmpty("ExpeditionRecovery"));
    }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Field armor handling gets the first say; any non-null result ends the interaction.
        InteractionResult fieldInteraction =
                FieldArmorRules.interact(this, player, hand);
        if (fieldInteraction != null) {
            return fieldInteraction;
        }
        ItemStack held = player.getItemInHand(hand);
        // Precedence: messenger AND (held item is messenger armor OR sneaking with an empty hand
        // while body armor is worn). The second case takes the armor off.
        if (getProfession() == RavenProfession.MESSENGER
                && (MessengerArmorTier.of(held) != null || player.isShiftKeyDown() && held.isEmpty()
                && !getItemBySlot(EquipmentSlot.BODY).isEmpty())){
            // Only the owner may swap armor, and not while a courier job or expedition runs.
            if (!player.getUUID().equals(getRavenOwnerUUID()) || courier.active() || expedition.active()) {
                return InteractionResult.FAIL;
            }
            ItemStack old = getItemBySlot(EquipmentSlot.BODY).copy();
            MessengerArmorTier tier = MessengerArmorTier.of(held);
            // Taking armor off leaves 1 slot. Every courier inventory index from slots upward must
            // be empty: with 5 slots and a 3-slot tier, an item at index 3 or 4 blocks the swap.
            int slots = tier == null ? 1 : tier.slots;
            for (int i = slots; i < courier.inventory.getContainerSize(); i++) {
                if (!courier.inventory.getItem(i).isEmpty()) return InteractionResult.FAIL;
            }
            // The client returns SUCCESS without changing anything; only the server performs the
            // swap.
            if (!level().isClientSide()) {
                setItemSlot(EquipmentSlot.BODY, held.isEmpty() ? ItemStack.EMPTY
                        : held.copyWithCount(1));
                setDropChance(EquipmentSlot.BODY, 2.0f);
                if (!held.isEmpty() && !player.getAbilities().instabuild) held.shrink(1);
                // The previous armor goes back to the player, or is dropped in the world when the
                // inventory can't take it.
                if (!old.isEmpty() && !player.addItem(old)) {
                    player.drop(old, false, Prediction.SERVER_ONLY);
                }
            }
            return InteractionResult.SUCCESS;
        }

        // An empty hand with courier access allowed opens it, and the open runs only on the
        // server.
        if (player.getItemInHand(hand).isEmpty()
                && RavenCourierAccess.canOpen(this, player)){
            if (!level().isClientSide()) RavenCourierAccess.open(this, player, null);
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override public void hurtArmor(DamageSource damageSource, float damageAmount) {
        super.hurtArmor(damageSource, damageAmount);
        // Worn messenger armor takes extra wear on top of the inherited armor damage.
        if (getProfession() == RavenProfession.MESSENGER
                && MessengerArmorTier.of(getItemBySlot(EquipmentSlot.BODY)) != null) {
            doHurtEquipment(damageSource, damageAmount, EquipmentSlot.BODY);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on the server only and is skipped once the raven is removed. Maintenance runs in a
        // fixed order (expedition, hunter, recovery, controller), then the raven's presence record
        // is refreshed.
        if (level() instanceof ServerLevel && !isRemoved()) {
            expedition.maintenance();
            hunter.maintenance();
            recovery.tick();
            controller.maintenance();
            RavenExpeditionPresence
                    .get(((ServerLevel) level()).getServer()).update(this);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only removals that destroy the entity clear the presence and return records and release
        // the controller's reservation and chunks; other removal reasons leave all of them in
        // place.
        if (level() instanceof ServerLevel && reason.shouldDestroy() && controller != null) {
            RavenExpeditionPresence
                    .get(((ServerLevel) level()).getServer()).remove(getUUID());
            controller.releaseReservation();
            controller.releaseChunks();

            RavenExpeditionReturns
                    .get(((ServerLevel) level()).getServer()).remove(getUUID());
        }
        super.remove(reason);
    }

    // A hunting raven carries its passenger below itself and never lets it steer.
    @Override
    public LivingEntity getControllingPassenger() {
        return getProfession() == RavenProfession.HUNTING
                ? null : super.getControllingPassenger();
    }

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // The passenger sits 0.25 below the raven's own position.
        return getProfession() == RavenProfession.HUNTING
                ? position().add(0.0D, -0.25D, 0.0D)
                : super.getPassengerRidingPosition(passenger);
    }

    @Override public void die(DamageSource damageSource) {

        // Runs before super.die. It drops hunter cargo, releases the controller's reservation and
        // chunks, and spawns every non-empty courier inventory stack, emptying each slot as it
        // goes.
        if (level() instanceof ServerLevel) {
            hunter.dropCargo();
            controller.releaseReservation();
            controller.releaseChunks();
            for (int i = 0; i < courier.inventory.getContainerSize(); i++) {
                ItemStack s = courier.inventory.removeItemNoUpdate(i);
                if (!s.isEmpty()) spawnAtLocation((ServerLevel) level(), s);
            }
        }
        super.die(damageSource);
    }

    @Override public void beginRevenge(LivingEntity attacker) {
        // Messengers never fight back: the attacker becomes a flee threat and the inherited
        // revenge is skipped.
        if (getProfession() == RavenProfession.MESSENGER) {
            setFleeThreat(attacker);
            return;
        }
        super.beginRevenge(attacker);
    }

    private boolean hasCourierPriority() {
        return courier != null && courier.active();
    }

    @Override public void beginTowerAlarm(RavenTowerDefense.Alarm alarm) {
        // The alarm is stored before the priority check, so one arriving mid-job survives.
        // super.finishTowerAlarm clears only the inherited alarm, not this field.
        deferredTowerAlarm = alarm;
        if (hasCourierPriority()) {
            super.finishTowerAlarm();
            return;
        }
        super.beginTowerAlarm(alarm);
    }

    @Override public boolean hasTowerAlarm() {
        // While a courier job is active the alarm reads as absent, and the inherited alarm is
        // cleared again on each poll.
        if (hasCourierPriority()) {
            super.finishTowerAlarm();
            return false;
        }
        // Once the job ends, the deferred alarm is handed to the superclass again on every poll,
        // and the field is dropped as soon as the superclass reports no active alarm. For example:
        // an alarm arrives during a job, the job ends, and the next poll restarts the alarm and
        // returns true.
        if (deferredTowerAlarm != null) super.beginTowerAlarm(deferredTowerAlarm);
        boolean active = super.hasTowerAlarm();
        if (!active) deferredTowerAlarm = null;
        return active;
    }

    @Override public boolean canRespondToTowerAlarm() {
        return !hasCourierPriority() && super.canRespondToTowerAlarm();
    }

    @Override public void finishTowerAlarm() {
        // Clearing the deferred copy here stops hasTowerAlarm from restarting an alarm that has
        // finished.
        deferredTowerAlarm = null;
        super.finishTowerAlarm();
    }
}
