// Stand-in for Minecraft's ServerPlayer: not the real class.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.impl.networking.LoopbackNetwork;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;

/// The server's player. The host's actions on blocks and items are in gameMode
/// (ServerPlayerGameMode); interactOn and attack act on entities.
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public void tick() {
        super.tick();
        if (isAlive() && !isSpectator())
            for (Entity touched : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0)))
                if (!touched.isRemoved())
                    touched.playerTouch(this);
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this))
            closeContainer();
    }

    /// Moves the player itself, without Entity's teleport; into another world it leaves its level's
    /// list, joins the other's and then fires AFTER_PLAYER_CHANGE_WORLD (a mixin target).
    @Override
    public ServerPlayer teleport(TeleportTransition transition) {
        if (isRemoved())
            return null;
        ServerLevel origin = level();
        ServerLevel destination = transition.newLevel();
        if (origin != destination) {
            stopRiding();
            origin.removeEntityFromList(this);
            destination.addFreshEntity(this);
        }
        setPos(transition.position());
        if (origin != destination)
            ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, origin, destination);
        return this;
    }

    // ---- menus

    /// Asks the provider for the server menu, makes it the open menu and opens the client side.
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null)
            return OptionalInt.empty();
        if (containerMenu != inventoryMenu)
            closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null)
            return OptionalInt.empty();
        containerMenu = menu;
        LoopbackNetwork.openMenu(this, menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        LoopbackNetwork.closeMenu(this, menu);
        menu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- messages and stats

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    // ---- the host's entity actions

    /// Uses the hand on an entity (the entity's own interaction, e.g. a mob's mobInteract).
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator())
            return InteractionResult.PASS;
        return entity.interact(this, hand);
    }

    /// Hits the entity with the attack damage of the player (1 by default).
    public void attack(Entity target) {
        if (!target.isAttackable() || isSpectator())
            return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurtServer(level(), new DamageSource("player", this, this), damage))
            setLastHurtMob(target);
    }
}
