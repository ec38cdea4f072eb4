/*
 * Checks whether a player may summon their tamed raven to a cage or perch block and, if so, gives
 * the raven that position as its call target. Both public overloads lead to one method that
 * checks, in order, the player's reach, block ownership and lock state, tower membership, raven
 * ownership and whether the raven is free. Early rejections return false silently. Later ones go
 * through feedback, which shows a translated, blue action-bar message. Success is judged by
 * reading back the raven's stored call request after setting it.
 */
package com.quavizo.ravenstower.tower;

import com.quavizo.ravenstower.block.entity.RavenCageBlockEntity;
import com.quavizo.ravenstower.block.entity.RavenPerchBlockEntity;
import com.quavizo.ravenstower.entity.CourierRavenEntity;
import com.quavizo.ravenstower.entity.TamedRavenEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class RavenWorkplaceCall {
   private RavenWorkplaceCall() {
   }

   /**
    * Shorthand that always reports failures to the player.
    */
   public static boolean request(ServerPlayer player, BlockPos pos, boolean cageCall) {
      return request(player, pos, cageCall, true);
   }

   public static boolean request(
      ServerPlayer player,
      BlockPos pos,
      boolean cageCall,
      boolean reportFailure
   ) {
      ServerLevel level = player.level();
      // The distance is squared, so 64.0 means 8 blocks from the block centre; a player 9 blocks
      // away gives 81 and is rejected with no message.
      if (
         player.isAlive()
            && level.hasChunkAt(pos)
            && !(player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0)
      ) {
         BlockEntity be = level.getBlockEntity(pos);
         // A cage must be owned and not tower-locked, and a perch must be owned and not a
         // reception perch; any other block entity, or none, denies the call.
         boolean allowed = cageCall
            ? be instanceof RavenCageBlockEntity cage ? cage.isOwner(player) && !cage.isTowerLocked() : false
            : be instanceof RavenPerchBlockEntity perch ? perch.isOwner(player) && !perch.isReception() : false;
         if (!allowed) {
            return false;
         } else {
            RavenTowerSavedData data = RavenTowerSavedData.get(level.getServer());
            RavenTowerRecord tower = data.findActiveTowerContaining(level.dimension(), pos);
            UUID id = cageCall
               ? RavenCageSavedData.get(level.getServer()).getAssignedRaven(level, pos)
               : RavenPerchSavedData.get(level.getServer()).getAssignedRaven(level, pos);
            RavenDeskRavenEntry entry = id == null ? null : data.getRavenEntry(id);
            // Needs an active tower holding the block, which the player may use, and an assigned
            // raven recorded as alive, listed in that tower and owned by the player; otherwise
            // false is returned with no message.
            if (tower != null && tower.canUseTower(player.getUUID()) && entry != null && !entry.dead() && tower.containsRaven(id)
               && entry.ownerId().equals(player.getUUID())) {
               Entity entity = level.getEntity(id);
               // The level lookup finds only loaded entities, so a raven in an unloaded area is
               // reported as unloaded.
               if (!(entity instanceof TamedRavenEntity raven) || !raven.isAlive()) {
                  return feedback(player, "unloaded", false, reportFailure);
               } else if (raven instanceof CourierRavenEntity courier && courier.courier().active()) {
                  return feedback(player, "busy", false, reportFailure);
               } else if (!raven.isLeashed() && !raven.isInRevenge() && !raven.hasTowerAlarm()) {
                  RavenCageBlockEntity containing = raven.getCageContaining();
                  // A raven already inside the target cage skips both door checks.
                  boolean locallyContained = cageCall && containing != null && containing.getBlockPos().equals(pos);
                  // Both the target cage and any cage currently holding the raven must be open
                  boolean open = (!cageCall || locallyContained || ((RavenCageBlockEntity)be).isDoorFullyOpen())
                     && (containing == null || locallyContained || containing.isDoorFullyOpen());
                  if (!open) {
                     return feedback(player, "closed", false, reportFailure);
                  } else {
                     if (cageCall) {
                        raven.requestCageCall(pos);
                     } else {
                        raven.requestPerchCall(pos);
                     }

                     // The request call may leave the stored target unchanged, so comparing it
                     // with pos shows whether the call took; a mismatch is reported as busy.
                     boolean accepted = pos.equals(cageCall ? raven.getRequestedCageCall() : raven.getRequestedPerchCall());
                     return feedback(player, accepted ? "accepted" : "busy", accepted, reportFailure);
                  }
               } else {
                  return feedback(player, "busy", false, reportFailure);
               }
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   private static boolean feedback(ServerPlayer player, String key, boolean result, boolean reportFailure) {
      // Success messages are always sent; failure messages only when reportFailure is true.
      if (result || reportFailure) {
         player.sendSystemMessage(Component.translatable("message.ravens_tower.call." + key).withStyle(ChatFormatting.BLUE), true);
      }

      return result;
   }
}
