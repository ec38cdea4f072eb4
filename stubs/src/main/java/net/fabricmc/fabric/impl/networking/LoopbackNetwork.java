// Stand-in for Fabric API's networking internals and the game's connection: not the real code.
package net.fabricmc.fabric.impl.networking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

/**
 * One process holds the integrated server and the client. A packet sent either way is handed to
 * the other side at once; a custom payload is first encoded with its registered StreamCodec into a
 * fresh buffer and decoded from it, so the other side only sees what the codec carries.
 * The client is the local player (Minecraft.getInstance().player); a server player whose UUID is
 * not the local player's has no client here, and what is sent to it goes nowhere.
 */
public final class LoopbackNetwork {
    public static final PayloadTypes CLIENTBOUND = new PayloadTypes("clientbound");
    public static final PayloadTypes SERVERBOUND = new PayloadTypes("serverbound");

    private static final Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new HashMap<>();
    private static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS = new HashMap<>();

    private LoopbackNetwork() {
    }

    /** The payload types of one direction with their codecs. */
    public static final class PayloadTypes implements PayloadTypeRegistry {
        private final String direction;
        private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

        private PayloadTypes(String direction) {
            this.direction = direction;
        }

        @Override
        public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            if (codecs.putIfAbsent(type.id(), codec) != null) {
                throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + direction);
            }
        }

        boolean contains(Identifier id) {
            return codecs.containsKey(id);
        }

        /** The ids of the registered payload types. */
        public synchronized java.util.Set<Identifier> ids() {
            return java.util.Set.copyOf(codecs.keySet());
        }

        /** Encodes the payload into a fresh buffer and decodes a new payload from it. */
        @SuppressWarnings("unchecked")
        CustomPacketPayload roundTrip(CustomPacketPayload payload) {
            Identifier id = payload.type().id();
            StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
            if (codec == null) throw new IllegalStateException("Payload type " + id + " is not registered " + direction);
            ByteBuf raw = Unpooled.buffer();
            try {
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(raw);
                codec.encode(buffer, payload);
                CustomPacketPayload decoded = codec.decode(buffer);
                if (raw.readableBytes() > 0) {
                    throw new IllegalStateException("Payload " + id + " left " + raw.readableBytes() + " bytes unread");
                }
                return decoded;
            } finally {
                raw.release();
            }
        }
    }

    public static <T extends CustomPacketPayload> boolean registerServerReceiver(CustomPacketPayload.Type<T> type,
            ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        if (!SERVERBOUND.contains(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " has no serverbound codec registered");
        }
        synchronized (SERVER_RECEIVERS) {
            return SERVER_RECEIVERS.putIfAbsent(type.id(), handler) == null;
        }
    }

    public static <T extends CustomPacketPayload> boolean registerClientReceiver(CustomPacketPayload.Type<T> type,
            ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        if (!CLIENTBOUND.contains(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " has no clientbound codec registered");
        }
        synchronized (CLIENT_RECEIVERS) {
            return CLIENT_RECEIVERS.putIfAbsent(type.id(), handler) == null;
        }
    }

    // ---- server -> client ---------------------------------------------------------------------

    /** ServerGamePacketListenerImpl.send: delivers to the local client if it is this player's. */
    public static void sendToClient(ServerPlayer target, Packet<?> packet) {
        LocalPlayer local = localPlayerOf(target);
        if (local == null) return;
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            CustomPacketPayload payload = CLIENTBOUND.roundTrip(custom.payload());
            ClientPlayNetworking.PlayPayloadHandler<?> handler;
            synchronized (CLIENT_RECEIVERS) {
                handler = CLIENT_RECEIVERS.get(payload.type().id());
            }
            if (handler != null) receiveOnClient(handler, payload, Minecraft.getInstance(), local);
        }
        // Other packets (block entity data) carry nothing the client here keeps.
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receiveOnClient(ClientPlayNetworking.PlayPayloadHandler<T> handler,
            CustomPacketPayload payload, Minecraft client, LocalPlayer player) {
        handler.receive((T) payload, new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return player;
            }
        });
    }

    // ---- client -> server ---------------------------------------------------------------------

    /** ClientPacketListener.send: hands the packet to the local player's server side. */
    public static void sendToServer(Packet<?> packet) {
        ServerPlayer player = serverPlayerOfClient();
        if (player == null) return;
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            CustomPacketPayload payload = SERVERBOUND.roundTrip(custom.payload());
            ServerPlayNetworking.PlayPayloadHandler<?> handler;
            synchronized (SERVER_RECEIVERS) {
                handler = SERVER_RECEIVERS.get(payload.type().id());
            }
            if (handler != null) receiveOnServer(handler, payload, player);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receiveOnServer(ServerPlayNetworking.PlayPayloadHandler<T> handler,
            CustomPacketPayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        handler.receive((T) payload, new ServerPlayNetworking.Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public ServerPlayer player() {
                return player;
            }
        });
    }

    /** The client pressed a menu button: runs on the server menu if it is still the open one. */
    public static void clickMenuButton(int containerId, int buttonId) {
        ServerPlayer player = serverPlayerOfClient();
        if (player == null) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId || player.isSpectator() || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }

    /** The client clicked a slot: runs on the server menu if it is still the open one. */
    public static void clickSlot(int containerId, int slotId, int button, ContainerInput input) {
        ServerPlayer player = serverPlayerOfClient();
        if (player == null) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId || player.isSpectator() || !menu.stillValid(player)) return;
        boolean slotInRange = slotId >= 0 && slotId < menu.slots.size();
        if (!slotInRange && slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && slotId != -1) return;
        menu.clicked(slotId, button, input, player);
        menu.broadcastChanges();
    }

    // ---- menus ----------------------------------------------------------------------------------

    /**
     * ServerPlayer.openMenu, after it made the server menu its containerMenu: the client builds its
     * copy from the menu type and opens the screen bound to it, then the server menu sends all it has.
     */
    public static void openMenu(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        LocalPlayer local = localPlayerOf(player);
        if (local != null) {
            AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, local.getInventory());
            local.containerMenu = clientMenu;
            MenuScreens.openScreen(clientMenu, title);
        }
        initMenu(player, menu);
    }

    /** Binds a server menu to the client's copy of it (the copy with the same container id). */
    public static void initMenu(ServerPlayer player, AbstractContainerMenu menu) {
        menu.setSynchronizer(new LoopbackSynchronizer(player));
    }

    /** ServerPlayer.closeContainer: the client closes its copy of the menu and its screen. */
    public static void closeMenu(ServerPlayer player, AbstractContainerMenu menu) {
        LocalPlayer local = localPlayerOf(player);
        if (local == null) return;
        AbstractContainerMenu open = local.containerMenu;
        if (open == null || open == local.inventoryMenu || open.containerId != menu.containerId) return;
        MenuScreens.closeScreen(open);
        open.removed(local);
        local.containerMenu = local.inventoryMenu;
    }

    /** The client closed its menu (its screen was closed): the server player closes the same one. */
    public static void closedByClient(int containerId) {
        ServerPlayer player = serverPlayerOfClient();
        if (player != null && player.containerMenu.containerId == containerId && player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
    }

    private record LoopbackSynchronizer(ServerPlayer player) implements ContainerSynchronizer {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            AbstractContainerMenu copy = clientMenu(player, menu);
            if (copy == null) return;
            copy.initializeContents(0, items, carried);
            for (int i = 0; i < data.length; i++) copy.setData(i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            AbstractContainerMenu copy = clientMenu(player, menu);
            if (copy != null) copy.setItem(slot, 0, stack);
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            AbstractContainerMenu copy = clientMenu(player, menu);
            if (copy != null) copy.setCarried(stack);
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            AbstractContainerMenu copy = clientMenu(player, menu);
            if (copy != null) copy.setData(id, value);
        }
    }

    private static AbstractContainerMenu clientMenu(ServerPlayer player, AbstractContainerMenu serverMenu) {
        LocalPlayer local = localPlayerOf(player);
        if (local == null) return null;
        if (serverMenu.containerId == 0) return local.inventoryMenu;
        AbstractContainerMenu open = local.containerMenu;
        return open != null && open.containerId == serverMenu.containerId ? open : null;
    }

    // ---- who is who -----------------------------------------------------------------------------

    private static LocalPlayer localPlayerOf(ServerPlayer player) {
        LocalPlayer local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player.getUUID()) ? local : null;
    }

    private static ServerPlayer serverPlayerOfClient() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer local = client.player;
        MinecraftServer server = client.getSingleplayerServer();
        if (local == null || server == null) return null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(local.getUUID())) return player;
        }
        return null;
    }
}
