// Stand-in for Fabric Loader's loader: not the real class.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Finds the mods on the classpath (every fabric.mod.json), and runs their entry points: all
 * "main" ones (ModInitializer.onInitialize), then all "client" ones
 * (ClientModInitializer.onInitializeClient). The mixins the mods list are applied by MixinAgent,
 * which must be on the JVM's command line (-javaagent:stubs/target/host-standin-1.0.0.jar).
 * Only its GameBootstrap refers to game classes, so the agent can use it before any game class loads.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** The host's own parts, which count as loaded mods. */
    private static final Set<String> HOST_MODS = Set.of("minecraft", "java", "fabricloader", "fabric-api", "geckolib");

    private List<ModMetadata> mods;
    private boolean launched;

    private FabricLoaderImpl() {
    }

    /** One mod as its fabric.mod.json describes it. */
    public record ModMetadata(String id, String version, List<String> mainEntrypoints,
            List<String> clientEntrypoints, List<String> mixinConfigs, URL source) {
    }

    @Override
    public boolean isModLoaded(String id) {
        if (HOST_MODS.contains(id)) return true;
        for (ModMetadata mod : getMods()) {
            if (mod.id().equals(id)) return true;
        }
        return false;
    }

    /** The mods found on the classpath, in classpath order. */
    public synchronized List<ModMetadata> getMods() {
        if (mods == null) mods = Collections.unmodifiableList(readMods());
        return mods;
    }

    /**
     * Runs every main entry point, then every client entry point, once per JVM; later calls do
     * nothing. Fails if a mod lists mixins and the mixin agent is not running.
     */
    public synchronized void launch() {
        if (launched) return;
        for (ModMetadata mod : getMods()) {
            if (!mod.mixinConfigs().isEmpty() && !MixinAgent.isActive()) {
                throw new IllegalStateException("Mod " + mod.id() + " has mixins but the mixin agent is not running:"
                        + " start the JVM with -javaagent:stubs/target/host-standin-1.0.0.jar");
            }
        }
        launched = true;
        GameBootstrap.run();
        for (ModMetadata mod : getMods()) {
            for (String name : mod.mainEntrypoints()) create(name, ModInitializer.class).onInitialize();
        }
        for (ModMetadata mod : getMods()) {
            for (String name : mod.clientEntrypoints()) create(name, ClientModInitializer.class).onInitializeClient();
        }
    }

    /** The game's own registrations (vanilla blocks and items) come before any mod's. */
    private static final class GameBootstrap {
        static void run() {
            Objects.requireNonNull(Blocks.AIR);
            Items.bootstrap();
        }
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className, true, FabricLoaderImpl.class.getClassLoader());
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entry point " + className, e);
        }
    }

    private static List<ModMetadata> readMods() {
        List<ModMetadata> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                    found.add(new ModMetadata(
                            json.get("id").getAsString(),
                            json.has("version") ? json.get("version").getAsString() : "",
                            names(entrypoints.get("main"), "value"),
                            names(entrypoints.get("client"), "value"),
                            names(json.get("mixins"), "config"),
                            url));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return found;
    }

    /** A list of strings, or of objects whose given key holds the string. */
    private static List<String> names(JsonElement element, String key) {
        List<String> names = new ArrayList<>();
        if (element == null || !element.isJsonArray()) return names;
        JsonArray array = element.getAsJsonArray();
        for (JsonElement entry : array) {
            if (entry.isJsonPrimitive()) names.add(entry.getAsString());
            else if (entry.isJsonObject() && entry.getAsJsonObject().has(key)) names.add(entry.getAsJsonObject().get(key).getAsString());
        }
        return names;
    }
}
