/*
 * Server-side menu behind a writing desk that turns a submitted title and body into a note item
 * and drops it in front of the desk. The client constructor passes no desk, so on that side
 * `stillValid` checks only the viewer and `finish` always refuses. On the server, `finish`
 * validates the request, asks `RavenNote.create` for the stack, tags it with the tower that
 * contains the desk, and spawns it as an item entity. Only after that spawn succeeds does it set
 * `finished` and close the menu, so each menu yields at most one note.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.block.RavenFurnitureBlock;
import com.quavizo.ravenstower.block.entity.RavenFurnitureBlockEntity;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.tower.RavenTowerSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class RavenWritingMenu extends AbstractContainerMenu {
    private final RavenFurnitureBlockEntity desk;
    private final Player viewer;
    /**
     * Set only after a successful spawn, so a repeated or duplicated finish request returns false
     * instead of dropping a second note.
     */
    private boolean finished;

    public RavenWritingMenu(int id, Inventory inventory) {
        // With a null desk, `finish` always returns false.
        this(id, inventory, null);
    }

    public RavenWritingMenu(int id, Inventory inventory, RavenFurnitureBlockEntity desk) {
        super(ModMenus.RAVEN_WRITING.get(), id);
        this.desk = desk;
        this.viewer = inventory.player;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the player who opened the menu may keep it. When a desk is attached, its asset must
        // be "writing_desk" and the desk's own validity check must pass.
        return player == viewer
                && (desk == null || desk.asset().equals("writing_desk") && desk.stillValid(player));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Returns true only when a note entity was spawned. Every false return leaves `finished` unset
     * and the menu open, so the player can try again.
     */
    public boolean finish(ServerPlayer player, String title, String body, boolean sign) {
        if (finished
                || desk == null
                || player.containerMenu != this
                || !stillValid(player)
                || body.length() > RavenNote.MAX_CHARACTERS
                || title.length() > 60) {
            return false;
        }

        var level = player.level();
        var pos = desk.getBlockPos();
        // Null when the desk is not inside an active tower; the note then records empty origin
        // fields.
        var tower = RavenTowerSavedData.get(level.getServer())
                .findActiveTowerContaining(level.dimension(), pos);
        var note = RavenNote.create(title, body, sign, player, tower);
        // `create` returns an empty stack when the sanitized body is blank or over a limit.
        if (note.isEmpty()) {
            return false;
        }

        // The drop goes to the side opposite FACING. For a step X of 1, the item starts at x +
        // 1.25, one block above the desk's base.
        var outward = desk.getBlockState().getValue(RavenFurnitureBlock.FACING).getOpposite();
        var billet = new ItemEntity(
                level,
                pos.getX() + 0.5 + outward.getStepX() * 0.75,
                pos.getY() + 1.0,
                pos.getZ() + 0.5 + outward.getStepZ() * 0.75,
                note);
        billet.setDeltaMovement(outward.getStepX() * 0.05, 0.08, outward.getStepZ() * 0.05);
        billet.setDefaultPickUpDelay();
        // Spawning can be refused, for example by the `addFreshEntity` hook in
        // ServerLevelEventsMixin; the menu then stays unfinished.
        if (!level.addFreshEntity(billet)) {
            return false;
        }

        finished = true;
        player.closeContainer();
        return true;
    }
}
