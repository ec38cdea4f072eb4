/*
 * Shows an archive container's notes as a paged grid of tiles grouped by origin, with the selected
 * note's heading, text and signature on a scrollable paper panel. Tiles are laid out again from
 * the menu's slots on every background pass and click, so they follow the slot contents. An
 * integer modal state reruns init through rebuildWidgets, which hides the normal buttons and adds
 * confirm and cancel buttons. containerTick opens or closes the add dialog as the menu's incoming
 * stack fills or empties. Add answers go to the server as inventory button clicks, and deletions
 * go as a payload with the slot index and note id.
 */
package com.quavizo.ravenstower.client.screen;

import com.quavizo.ravenstower.menu.RavenArchiveMenu;
import com.quavizo.ravenstower.message.RavenNote;
import com.quavizo.ravenstower.network.RavenArchiveDeletePayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public final class RavenArchiveScreen extends AbstractContainerScreen<RavenArchiveMenu> {
    /**
     * One grid cell: a slot index, a position relative to leftPos/topPos, and a group label that
     * is non-empty only on a group's first tile on a page, so that tile draws the header.
     */
    private record Tile(int index, int x, int y, String group) {}

    private final List<List<Tile>> pages = new ArrayList<>();
    private int page;
    private int selected = -1;
    private int scroll;
    /**
     * 0 means no dialog, 1 means confirm adding the incoming note, and 2 means confirm deleting
     * deleteIndex.
     */
    private int modal;
    private int deleteIndex = -1;
    /**
     * Ticks after an add answer during which the add dialog may not reopen, giving the server time
     * to empty the incoming stack.
     */
    private int awaitingTicks;
    /**
     * Copies compared against the live slot, so a changed slot drops the selection or blocks the
     * delete.
     */
    private ItemStack selectedSnapshot = ItemStack.EMPTY;
    private ItemStack deleteSnapshot = ItemStack.EMPTY;
    private int px, py, pw, ph, listX, listW, arrowsY, buttonsY;
    /**
     * Four columns with three 3-pixel gaps share listW, and the result is clamped to 18..32. For
     * example, listW 93 gives (93-9)/4 = 21.
     */
    private int cellSize() { return Math.max(18, Math.min(32, (listW - 9) / 4)); }
    private static final float NOTE_SCALE = .75f;
    private RavenNoteGui.FrameButton previous, next, delete;

    public RavenArchiveScreen(RavenArchiveMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, panelWidth(), panelHeight());
    }

    /**
     * Takes the smallest of 315, 90% of (scaled height - 38), and the height matching the
     * 1461x1077 background at 90% of the scaled width. For a 480x270 window that is min(315, 208,
     * 318) = 208, and panelWidth then gives min(282, 432) = 282.
     */
    private static int panelHeight() {
        return Math.min(315, Math.min((int) ((Minecraft.getInstance().getWindow().getGuiScaledHeight() - 38) * .9),
                (int) (Minecraft.getInstance().getWindow().getGuiScaledWidth() * .9 * 1077 / 1461)));
    }

    private static int panelWidth() {
        return Math.min((int) (panelHeight() * 1461f / 1077f), (int) (Minecraft.getInstance().getWindow().getGuiScaledWidth() * .9));
    }

    @Override
    protected void init() {
        // rebuildWidgets reruns this method, so every position and widget below is rebuilt
        // whenever the modal state changes.
        super.init();
        ph = (int) (imageHeight * .75);
        pw = Math.min((int) (imageWidth * .46), Math.round(ph * 610f / 780f));
        px = leftPos + (int) (imageWidth * .92) - pw;
        py = topPos + (int) (imageHeight * .12);
        listX = (int)(imageWidth*.08)+10; listW = (int)(imageWidth*.33); arrowsY=topPos+(int)(imageHeight*.72)-15; buttonsY=arrowsY+24;
        menu.positionHotbar(width / 2 - 88 - leftPos, height - 19 - topPos);
        previous = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + listX, arrowsY, 24, 18, Component.literal("<"), () -> page = Math.max(0, page - 1)));
        next = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + listX + listW - 24, arrowsY, 24, 18, Component.literal(">"),
                () -> page = Math.min(pages.size() - 1, page + 1)));
        int bw = (listW - 5) / 2;
        RavenNoteGui.FrameButton exit = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + listX, buttonsY, bw, 16, Component.translatable("gui.ravens_tower.archive.exit"), this::onClose));
        delete = addRenderableWidget(new RavenNoteGui.FrameButton(leftPos + listX + bw + 5, buttonsY, bw, 16, Component.translatable("gui.ravens_tower.archive.delete"), () -> {
            // Only a slot that still holds a note can be marked for deletion.
            if (selected >= 0 && !menu.note(selected).isEmpty()) {
                deleteIndex = selected;
                deleteSnapshot = menu.note(selected).copy();
                modal = 2;
                rebuildWidgets();
            }
        }));
        exit.labelScale = .85f;
        delete.labelScale = .85f;
        // While a dialog is open, every widget created above is hidden and disabled, leaving only
        // confirm and cancel usable.
        if (modal != 0) {
            for (var w : children()) if (w instanceof AbstractWidget wi) {wi.visible=false; wi.active=false;}
            int x=RavenNoteGui.modalX(width); int w=RavenNoteGui.modalWidth(width); int by=(height-140)/2+93;
            int bwb=Math.round((w-50)/2f*.8f); int bx=x+(w-(bwb*2+6))/2;
            var confirm=addRenderableWidget(Button.builder(Component.translatable("gui.ravens_tower.note.confirm"),b->{
                // Confirming an add sends a button click and blocks reopening for 20 ticks. A
                // delete is sent only if the slot still matches the snapshot, using the snapshot's
                // id. The dialog closes in every case.
                if(modal==1){send(RavenArchiveMenu.CONFIRM_ADD); awaitingTicks=20;} else if(deleteIndex>=0 && ItemStack.isSameItemSameComponents(deleteSnapshot,menu.note(deleteIndex))&&minecraft.getConnection()!=null) minecraft.getConnection().send(new RavenArchiveDeletePayload(menu.containerId,deleteIndex,RavenNote.id(deleteSnapshot)).toVanillaServerbound()); modal=0; rebuildWidgets();
            }).bounds(bx,by,bwb,16).build());
            // Adding is blocked while the archive holds CAPACITY notes.
            confirm.active = modal != 1 || menu.count() < RavenArchiveMenu.CAPACITY;
            addRenderableWidget(Button.builder(Component.translatable("gui.ravens_tower.note.cancel"),b->{ if(modal==1){send(RavenArchiveMenu.CANCEL_ADD); awaitingTicks=20;} modal=0; rebuildWidgets();}).bounds(bx+bwb+6,by,bwb,16).build());
        }
    }

    private void send(int button) { if(minecraft.gameMode!=null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId,button); }

    /**
     * Every note with a blank origin falls into one shared group named by the translated
     * unknown-origin label.
     */
    private String group(ItemStack note) { String origin = RavenNote.origin(note); return origin.isBlank() ? Component.translatable("gui.ravens_tower.archive.unknown_origin").getString() : origin; }

    /**
     * Rebuilds the pages from scratch. Groups are ordered by their first slot, and tiles go four
     * per row with a 13-pixel header before each group's first row. A page ends after 8 tiles or
     * when the next tile would pass the arrow row, and a split group repeats its header on the new
     * page. For example, with cell 21 and a group of 5 notes, four tiles sit at start+13, the
     * fifth at start+39, and the next group begins at start+70.
     */
    private void layout() {
        pages.clear(); List<Tile> current=new ArrayList<>(); pages.add(current);
        Map<String,List<Integer>> groups=new LinkedHashMap<>();
        for(int i=0;i<RavenArchiveMenu.CAPACITY;i++) if(!menu.note(i).isEmpty()) groups.computeIfAbsent(group(menu.note(i)),k->new ArrayList<>()).add(i);
        int cell=cellSize(); int start=(int)(imageHeight*.25), y=start, limit=arrowsY-topPos-7;
        for(var entry:groups.entrySet()){
            int col=0; boolean first=true;
            for(int index:entry.getValue()){
                int needed=cell+(first?13:0);
                if(current.size()>=8 || y+needed>limit){current=new ArrayList<>(); pages.add(current); y=start; col=0; first=true;}
                if(first)y+=13;
                current.add(new Tile(index,listX+col*(cell+3),y,first?entry.getKey():""));
                first=false; if(++col==4){col=0; y+=cell+5;}
            }
            if(col>0)y+=cell+5;
            y+=5;
        }
        // Clamps the page index after notes disappear; pages always holds at least one list, which
        // may be empty.
        page=Math.max(0,Math.min(page,pages.size()-1));
        previous.active=page>0; next.active=page+1<pages.size();
        delete.active=selected>=0 && !menu.note(selected).isEmpty();
    }

    @Override protected void containerTick(){
        super.containerTick();
        // Drops the selection and resets the scroll as soon as the selected slot stops matching
        // its snapshot.
        if(selected>=0&&!ItemStack.isSameItemSameComponents(selectedSnapshot,menu.note(selected))){selected=-1;selectedSnapshot=ItemStack.EMPTY;scroll=0;}
        if(awaitingTicks>0)awaitingTicks--;
        if(menu.incoming().isEmpty())awaitingTicks=0;
        // The add dialog opens only with no other dialog open and no pending wait. The wait is
        // cleared early once incoming is empty, and the dialog closes if the note vanishes.
        if(!menu.incoming().isEmpty()&&modal==0&&awaitingTicks==0){modal=1;rebuildWidgets();}
        if(modal==1&&menu.incoming().isEmpty()){modal=0;rebuildWidgets();}
    }

    private boolean dropNote(double x,double y){
        // Puts a carried note into the INPUT slot when no dialog is open, the archive has room and
        // the pointer is inside the panel margins. It runs on both press and release, so a note
        // can be dropped by clicking or at the end of a drag.
        if(modal!=0||!RavenNote.isNote(menu.getCarried())||menu.count()>=RavenArchiveMenu.CAPACITY||x<leftPos+24||x>leftPos+imageWidth-24||y<topPos+55||y>topPos+imageHeight-67)return false;
        if(minecraft.gameMode!=null)minecraft.gameMode.handleContainerInput(menu.containerId,RavenArchiveMenu.INPUT,0,ContainerInput.PICKUP,minecraft.player); return true;
    }

    @Override public boolean mouseClicked(MouseButtonEvent event,boolean dbl){
        // While a dialog is open, only visible widgets receive the click, and every click is
        // consumed.
        if(modal!=0){for(var child:children())if(child instanceof AbstractWidget widget&&widget.visible&&widget.mouseClicked(event,dbl))return true; return true;}
        if(dropNote(event.x(),event.y()))return true;
        // Tiles are laid out again before hit testing so the click matches the current slots.
        // Selection is skipped while a stack is carried.
        layout();
        int cell=cellSize(); if(menu.getCarried().isEmpty())for(var tile:pages.get(page)) if(event.x()>=leftPos+tile.x&&event.x()<leftPos+tile.x+cell&&event.y()>=topPos+tile.y&&event.y()<topPos+tile.y+cell){selected=tile.index;selectedSnapshot=menu.note(selected).copy();scroll=0;return true;}
        return super.mouseClicked(event,dbl);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event){ return dropNote(event.x(),event.y()) || super.mouseReleased(event); }

    /**
     * Scrolling over the note panel moves three lines per notch, and upward input lowers the
     * offset. The upper bound is applied when the text is drawn.
     */
    @Override public boolean mouseScrolled(double mx,double my,double sx,double sy){if(modal!=0)return true;if(mx>=px&&mx<=px+pw&&my>=py&&my<=py+ph){scroll=Math.max(0,scroll-(int)Math.signum(sy)*3);return true;}return super.mouseScrolled(mx,my,sx,sy);}
    /**
     * Closing first dismisses an open dialog, and cancelling the add dialog notifies the server.
     * The screen itself closes only when no dialog is open.
     */
    @Override public void onClose(){ if(modal!=0){if(modal==1){send(RavenArchiveMenu.CANCEL_ADD);awaitingTicks=20;}modal=0;rebuildWidgets();return;} super.onClose(); }
    @Override public boolean keyPressed(KeyEvent event){if(event.isEscape()){onClose();return true;}return super.keyPressed(event);}
    protected void extractLabels(GuiGraphicsExtractor graphics,int mouseX,int mouseY){}
    protected void extractSlots(GuiGraphicsExtractor graphics,int mouseX,int mouseY){}

    @Override public void extractBackground(GuiGraphicsExtractor g,int mx,int my,float partialTick){
        super.extractBackground(g,mx,my,partialTick); RavenNoteGui.image(g,"archiv_background",leftPos,topPos,imageWidth,imageHeight,1461,1077);
        int tx=leftPos+listX, ty=topPos+(int)(imageHeight*.12), tw=listW; RavenNoteGui.image(g,"raven_cage_namecage",tx,ty,tw,25,616,110);
        String heading=title.getString(); if(heading.length()>26) heading=heading.substring(0,25)+"\u2026";
        // scale is used only to centre the heading vertically in the 25-pixel bar.
        float scale=Math.min(1f,(tw-28f)/Math.max(1,font.width(heading)));
        RavenNoteGui.fittedText(g,Component.literal(heading),tx+14,ty+Math.round((25f-font.lineHeight*scale)/2f),tw-28,RavenNoteGui.TEXT);
        layout();
        int cell=cellSize();
        for(var tile:pages.get(page)){
            if(!tile.group.isEmpty())g.text(font,Component.literal(font.plainSubstrByWidth(tile.group,listW-8)).withStyle(ChatFormatting.BOLD),leftPos+listX,topPos+tile.y-12,RavenNoteGui.TEXT,false);
            if(selected==tile.index)g.fill(leftPos+tile.x+4,topPos+tile.y+4,leftPos+tile.x+cell-4,topPos+tile.y+cell-4,0xFF465D6C);
            RavenNoteGui.image(g,"archiv_note_small",leftPos+tile.x,topPos+tile.y,cell,cell,122,124);
            g.item(menu.note(tile.index),leftPos+tile.x+(cell-16)/2,topPos+tile.y+(cell-16)/2);
            if(modal==0&&mx>=leftPos+tile.x&&mx<leftPos+tile.x+cell&&my>=topPos+tile.y&&my<topPos+tile.y+cell){String h=RavenNote.heading(menu.note(tile.index)); g.setTooltipForNextFrame(font,font.split(Component.literal(h.isBlank()?Component.translatable("gui.ravens_tower.note.untitled").getString():h),Math.min(180,width-30)),mx,my);}
        }
        g.centeredText(font,(page+1)+" / "+pages.size(),leftPos+listX+listW/2,arrowsY+5,RavenNoteGui.TEXT);
        if(selected>=0&&!menu.note(selected).isEmpty()){
            // Text is drawn at NOTE_SCALE, so the wrap width and height are the 78% area divided
            // by that scale. For example, ph 156 gives textH 162.
            ItemStack note=menu.note(selected); RavenNoteGui.framedPaper(g,px,py,pw,ph); int textX=px+Math.round(pw*.11f), textY=py+Math.round(ph*.08f), textW=(int)(pw*.78f/NOTE_SCALE), textH=(int)(ph*.78f/NOTE_SCALE);
            // The heading and a blank line come only when a heading exists, and the blank line and
            // signature come only when a signature exists.
            List<FormattedCharSequence> lines=new ArrayList<>(); if(!RavenNote.heading(note).isBlank())lines.addAll(font.split(Component.literal(RavenNote.heading(note)).withStyle(ChatFormatting.BOLD),textW)); if(!RavenNote.heading(note).isBlank())lines.add(FormattedCharSequence.EMPTY); lines.addAll(font.split(Component.literal(RavenNote.text(note)),textW)); String signature=RavenNote.signature(note); if(!signature.isBlank()){lines.add(FormattedCharSequence.EMPTY);lines.add(RavenNoteGui.signature(signature).getVisualOrderText());}
            // Lines are 10 units apart with 14 reserved, so textH 162 shows 14 lines. The scroll
            // is clamped so the last screen of text stays full, and the scissor uses the on-screen
            // scaled size.
            int visible=Math.max(1,(textH-14)/10); scroll=Math.min(scroll,Math.max(0,lines.size()-visible)); g.enableScissor(textX,textY,textX+Math.round(textW*NOTE_SCALE),textY+Math.round(textH*NOTE_SCALE)); g.pose().pushMatrix(); g.pose().translate(textX,textY); g.pose().scale(NOTE_SCALE,NOTE_SCALE); for(int i=scroll;i<lines.size()&&i<scroll+visible;i++)g.text(font,lines.get(i),0,(i-scroll)*10,0xFF352A1D,false); g.pose().popMatrix(); g.disableScissor();
        }
        RavenNoteGui.image(g,"archiv_show_note",px,py,pw,ph,610,780);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partialTick){
        // A dialog gets a new stratum above the screen, and the visible widgets are drawn again
        // after it so its buttons stay on top. The add message becomes the full notice at
        // capacity.
        super.extractRenderState(g,mx,my,partialTick); if(modal==0)return; g.nextStratum(); Component msg=modal==1?(menu.count()>=RavenArchiveMenu.CAPACITY?Component.translatable("gui.ravens_tower.archive.full"):Component.translatable("gui.ravens_tower.archive.add_question",group(menu.incoming()))):Component.translatable("gui.ravens_tower.archive.delete_question");
        RavenNoteGui.centeredModal(g,width,height,msg); for(var child:children())if(child instanceof AbstractWidget widget&&widget.visible)widget.extractRenderState(g,mx,my,partialTick);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor g){ RavenNoteGui.hotbarBackground(g,width,height); }
}
