// Stand-in for Minecraft's Player: not the real class.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/// A player: profile, inventory (hands and armour slots live in it), abilities, game mode, the
/// open menu, and the messages it was sent (kept so they can be read back).
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected GameType gameType = GameType.SURVIVAL;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> overlayMessages = new ArrayList<>();
    private float foodExhaustion;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /// Sets the game mode and the abilities that go with it.
    public void setGameMode(GameType type) {
        this.gameType = type;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    /// A player waits 80 ticks in a portal, or one in creative.
    @Override
    protected int getPortalWaitTime() {
        return isCreative() ? 1 : 80;
    }

    public boolean preventsBlockDrops() {
        return abilities.instabuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean canHarmPlayer(Player other) {
        // Always true in this stub; Minecraft's Player returns false for a teammate when their
        // team forbids friendly fire.
        return true;
    }

    public float getDestroySpeed(BlockState state) {
        // Fixed at 1 in this stub; Minecraft's Player works it out from the held tool, its
        // enchantments, effects, water and whether the player stands on the ground.
        return 1.0F;
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable)
            foodExhaustion += amount;
    }

    // ---- hands and armour are inventory slots

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET -> inventory.getItem(Inventory.SLOT_ARMOR_START);
            case LEGS -> inventory.getItem(Inventory.SLOT_ARMOR_START + 1);
            case CHEST -> inventory.getItem(Inventory.SLOT_ARMOR_START + 2);
            case HEAD -> inventory.getItem(Inventory.SLOT_ARMOR_START + 3);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET -> inventory.setItem(Inventory.SLOT_ARMOR_START, stack);
            case LEGS -> inventory.setItem(Inventory.SLOT_ARMOR_START + 1, stack);
            case CHEST -> inventory.setItem(Inventory.SLOT_ARMOR_START + 2, stack);
            case HEAD -> inventory.setItem(Inventory.SLOT_ARMOR_START + 3, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /// Adds the stack to the inventory; true when all of it went in.
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /// Throws the stack from the player's eyes (server only); gives back the item entity.
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty())
            return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        Vec3 look = getLookAngle();
        item.setDeltaMovement(throwRandomly ? new Vec3(getRandom().nextDouble() * 0.5 - 0.25, 0.2,
                getRandom().nextDouble() * 0.5 - 0.25) : look.scale(0.3).add(0, 0.1, 0));
        if (!level().isClientSide())
            level().addFreshEntity(item);
        return item;
    }

    // ---- menus

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    // ---- saving: the inventory, the selected slot and the game mode

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Each stack goes under its slot index as a child key here, while Minecraft's Player
        // writes the inventory as a list of slot-tagged stacks.
        ValueOutput items = output.child("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty())
                items.store(Integer.toString(i), ItemStack.CODEC, stack);
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putString("GameMode", gameType.name());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        ValueInput items = input.childOrEmpty("Inventory");
        inventory.clearContent();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            int slot = i;
            items.read(Integer.toString(i), ItemStack.CODEC).ifPresent(stack -> inventory.setItem(slot, stack));
        }
        inventory.setSelectedSlot(Math.max(0, Math.min(8, input.getIntOr("SelectedItemSlot", 0))));
        try {
            setGameMode(GameType.valueOf(input.getStringOr("GameMode", "SURVIVAL")));
        } catch (IllegalArgumentException e) {
            setGameMode(GameType.SURVIVAL);
        }
    }

    // ---- messages

    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? overlayMessages : messages).add(message);
    }

    /**
     * The stub only keeps messages in these lists so that receivedMessages and
     * receivedOverlayMessages can read them back; Minecraft's Player keeps no such record.
     */
    public void sendOverlayMessage(Component message) {
        overlayMessages.add(message);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /// The chat messages the player was sent, oldest first.
    public List<Component> receivedMessages() {
        return messages;
    }

    /// The overlay (action bar) messages the player was sent, oldest first.
    public List<Component> receivedOverlayMessages() {
        return overlayMessages;
    }
}
