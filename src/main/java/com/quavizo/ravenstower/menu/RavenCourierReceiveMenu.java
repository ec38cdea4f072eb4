/*
 * Menu for a courier raven's inventory: six item slots, of which only the first capacity() are
 * active, plus the viewer's hotbar. Four synced values hold the visible capacity, the courier
 * stage ordinal, a cargo flag and an outbound-expedition flag. Of these, only the capacity is
 * refreshed on each broadcast. Button 0 sends the raven home and closes the menu, and only when
 * the stage is one of the two waiting stages.
 */
package com.quavizo.ravenstower.menu;

import com.quavizo.ravenstower.courier.CourierStage;
import com.quavizo.ravenstower.courier.RavenCourierAccess;
import com.quavizo.ravenstower.courier.RavenCourierInventory;
import com.quavizo.ravenstower.entity.CourierRavenEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class RavenCourierReceiveMenu extends AbstractContainerMenu {
    private final CourierRavenEntity raven; private final Player viewer; private final SimpleContainerData data=new SimpleContainerData(4);
    public RavenCourierReceiveMenu(int id, Inventory inv){this(id,inv,null);}
    /**
     * Without a raven, as on the client, a blank six-slot container stands in and the slot checks
     * fall back to item-type rules.
     */
    public RavenCourierReceiveMenu(int id, Inventory inv, CourierRavenEntity raven){super(ModMenus.RAVEN_COURIER_RECEIVE.get(),id); this.raven=raven; viewer=inv.player; Container items=raven==null?new SimpleContainer(6):raven.courier().inventory;
        // Slots form a 3-column grid 26 px apart; slot 4 lands at x 112+26=138, y 65+26=91.
        for(int i=0;i<6;i++){final int s=i; addSlot(new Slot(items,i,112+(i%3)*26,65+(i/3)*26){
            // Cargo slots hold full stacks of 64, and other inventories hold one item per slot.
            @Override public boolean isActive(){return s<capacity();} @Override public boolean isHighlightable(){return false;} @Override public int getMaxStackSize(){return isCargo()?64:1;}
            // The server side asks the raven's inventory whether slot s accepts the stack, after
            // checking that the viewer may open this raven.
            @Override public boolean mayPlace(ItemStack stack){return s<capacity()&&(raven==null?(isCargo()?RavenCourierInventory.allowedCargo(stack):RavenCourierInventory.allowed(stack)):RavenCourierAccess.canOpen(raven,viewer)&&raven.courier().inventory.accepts(s,stack));}
            @Override public boolean mayPickup(Player p){return raven==null||RavenCourierAccess.canOpen(raven,p);} });}
        for(int col=0;col<9;col++) addSlot(new Slot(inv,col,32+col*20,148));
        // The stage, cargo and expedition values are set once here; the expedition flag is 1 only
        // while an expedition is active and not yet returning.
        data.set(0,raven==null?1:raven.courier().inventory.visibleCapacity()); data.set(1,raven==null?0:raven.courier().stage.ordinal()); data.set(2,raven!=null&&raven.courier().inventory.isCargo()?1:0); data.set(3,raven!=null&&raven.expedition().active()&&!raven.expedition().returning()?1:0); addDataSlots(data); }
    @Override public void broadcastChanges(){ if(raven!=null) data.set(0,raven.courier().inventory.visibleCapacity()); super.broadcastChanges(); }
    /**
     * Replacement hotbar slots keep the menu index of the slot they replace and are not
     * highlighted.
     */
    public void positionHotbar(int x,int y){for(int c=0;c<9;c++){Slot old=slots.get(6+c); Slot replacement=new Slot(old.container,old.getContainerSlot(),x+c*20,y){@Override public boolean isHighlightable(){return false;}}; replacement.index=old.index; slots.set(6+c,replacement);}}
    public boolean expeditionInventory(){return data.get(3)==1;}
    public boolean isCargo(){return data.get(2)==1;} public int capacity(){return data.get(0);} public boolean canReturn(){return data.get(1)==CourierStage.WAITING_TOWER.ordinal()||data.get(1)==CourierStage.WAITING_MOBILE.ordinal();}
    @Override public boolean stillValid(Player p){return p==viewer&&(raven==null||(p.isAlive()&&p.level()==raven.level()&&RavenCourierAccess.canOpen(raven,p)));}
    /**
     * Any button other than 0 is refused with false, as is a press from a player who no longer has
     * this menu open or a press outside a waiting stage.
     */
    @Override public boolean clickMenuButton(Player p,int button){if(button!=0||raven==null||p.containerMenu!=this||!stillValid(p)||!canReturn())return false; raven.courierController().returnHome(); ((ServerPlayer)p).closeContainer(); return true;}
    /**
     * Hotbar stacks only fill the active slots 0 to capacity()-1; with a capacity of 2, slots 2 to
     * 5 are never filled this way.
     */
    @Override public ItemStack quickMoveStack(Player p,int i){if(!stillValid(p)||i<0||i>=slots.size())return ItemStack.EMPTY;Slot s=slots.get(i); if(!s.hasItem()||!s.mayPickup(p))return ItemStack.EMPTY; ItemStack st=s.getItem(),old=st.copy(); if(i<6){if(!moveItemStackTo(st,6,slots.size(),true))return ItemStack.EMPTY;} else if(!moveItemStackTo(st,0,capacity(),false))return ItemStack.EMPTY; if(st.isEmpty())s.setByPlayer(ItemStack.EMPTY); else s.setChanged(); s.onTake(p,st); return old;}
}
