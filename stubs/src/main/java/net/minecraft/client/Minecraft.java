// Stand-in for Minecraft's Minecraft (the client): not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.HitResult;

/**
 * The client, headless: the local player and the level it is in, the connection to the
 * integrated server, the shown screen, and the client tick. Input comes from the host's methods
 * (pressKey, clickMouse); frames are extracted on request and draw no pixels.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Gui gui = new Gui();
    public final Font font = new Font(null);
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480, 2);
    private final AtlasManager atlasManager = new AtlasManager();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private final LevelExtractor levelExtractor = new LevelExtractor();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private int fps;
    private int framesThisSecond;
    private long secondStart = System.nanoTime();

    protected Minecraft() {
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ---- what the mod reads -------------------------------------------------------------------

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public Window getWindow() {
        return window;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public LevelExtractor levelExtractor() {
        return levelExtractor;
    }

    /** Frames extracted in the last full second of real time. */
    public int getFps() {
        return fps;
    }

    /** A single-player game is paused while a pausing screen is shown. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /** Shows the screen (null: none); the old one is told it was removed, the new one is built. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        gui.setScreen(screen);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    // ---- the host's side ----------------------------------------------------------------------

    /**
     * Starts a single-player game: the server starts, the client joins its overworld as a local
     * player of the profile, then the profile logs in on the server (so what the server sends at
     * login reaches this client). Returns the server's player.
     */
    public ServerPlayer startSingleplayer(IntegratedServer server, GameProfile profile) {
        server.start();
        ClientLevel clientLevel = new ClientLevel(server.overworld());
        joinWorld(server, clientLevel, new LocalPlayer(clientLevel, profile));
        ServerPlayer serverPlayer = server.getPlayerList().placeNewPlayer(profile);
        followServerPlayer();
        return serverPlayer;
    }

    /** Joins the integrated server's world as the given player, in the given client level. */
    public void joinWorld(IntegratedServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.connection = new ClientPacketListener();
        this.gameMode = new MultiPlayerGameMode();
    }

    /** Leaves the world: the disconnect hook runs, then the client forgets player, level and screen. */
    public void disconnect() {
        ClientPacketListener old = connection;
        if (old != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        setScreenAndShow(null);
        connection = null;
        gameMode = null;
        player = null;
        level = null;
        hitResult = null;
        singleplayerServer = null;
    }

    /**
     * The local player takes the server player's place (its level, position and rotation): the
     * host moves players on the server.
     */
    private void followServerPlayer() {
        if (player == null || singleplayerServer == null) return;
        ServerPlayer serverPlayer = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer == null) return;
        if (level == null || level.source() != serverPlayer.level()) {
            ClientLevel clientLevel = new ClientLevel(serverPlayer.level());
            LocalPlayer moved = new LocalPlayer(clientLevel, player.getGameProfile());
            level = clientLevel;
            player = moved;
        }
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(),
                serverPlayer.getXRot());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
    }

    /** One client tick: the local player follows the server's, the shown screen ticks, then the end-of-tick listeners run. */
    public void tick() {
        followServerPlayer();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A key press: the shown screen takes it, or with no screen it counts for the key mappings. */
    public void pressKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(key));
        }
    }

    /** A mouse click (press and release) at a place on the shown screen. */
    public boolean clickMouse(double x, double y, int button) {
        Screen screen = gui.screen();
        if (screen == null) return false;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        boolean taken = screen.mouseClicked(event, false);
        if (gui.screen() == screen) screen.mouseReleased(event);
        return taken;
    }

    /** Extracts one frame: the level's outline, the overlay, then the shown screen. */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        levelExtractor.extractFrame();
        if (player != null) gui.hud().extractRenderState(graphics, DeltaTracker.ONE);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 1f);
        countFrame();
        return graphics;
    }

    private void countFrame() {
        framesThisSecond++;
        long now = System.nanoTime();
        if (now - secondStart >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }
}
