// Stand-in for Minecraft's RecipeManager: not the real class.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's recipes. load() reads every data/<namespace>/recipe/<path>.json on the class path
 * (directories and jars), decodes each through the codec of the RecipeSerializer its "type" names
 * and groups them by RecipeType. A file that does not decode is logged and left out.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private static final String PREFIX = "data/";
    private static final String FOLDER = "/recipe/";

    private RecipeMap recipes = RecipeMap.EMPTY;

    public RecipeManager() {
    }

    /** Reads the recipe files through the thread's context class loader (else this class's loader). */
    public void load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        load(loader != null ? loader : RecipeManager.class.getClassLoader());
    }

    /** Replaces the loaded recipes with those found through the given class loader. */
    public void load(ClassLoader loader) {
        // Keyed by resource name and sorted, so recipes load in name order; where two roots hold
        // the same name the first root found wins, while Minecraft lets a higher data pack
        // override a lower one.
        Map<String, String> files = new TreeMap<>();
        for (URL root : roots(loader)) {
            collect(root, files);
        }
        List<RecipeHolder<?>> holders = new ArrayList<>();
        files.forEach((resource, text) -> {
            String inData = resource.substring(PREFIX.length());
            int slash = inData.indexOf('/');
            String namespace = inData.substring(0, slash);
            String path = inData.substring(slash + FOLDER.length(), inData.length() - ".json".length());
            ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath(namespace, path));
            try {
                holders.add(new RecipeHolder<>(key, decode(key, JsonParser.parseString(text).getAsJsonObject())));
            } catch (RuntimeException e) {
                // A broken or unknown recipe is left out, the rest still load.
                LOGGER.error("Skipping recipe {}: {}", key.identifier(), e.getMessage());
            }
        });
        this.recipes = RecipeMap.create(holders);
    }

    private static Recipe<?> decode(ResourceKey<Recipe<?>> key, JsonObject json) {
        JsonElement type = json.get("type");
        if (type == null) {
            throw new IllegalArgumentException("Recipe " + key.identifier() + " has no type");
        }
        Identifier typeId = Identifier.parse(type.getAsString());
        if (!BuiltInRegistries.RECIPE_SERIALIZER.containsKey(typeId)) {
            throw new IllegalArgumentException("Recipe " + key.identifier() + " has an unknown type " + typeId);
        }
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(typeId);
        return decodeWith(serializer.codec(), json);
    }

    private static <T extends Recipe<?>> T decodeWith(MapCodec<T> codec, JsonObject json) {
        CompoundTag fields = JsonOps.INSTANCE.toTag(json).asCompound().orElseThrow();
        return codec.decodeFrom(fields);
    }

    private static Set<URL> roots(ClassLoader loader) {
        Set<URL> roots = new LinkedHashSet<>();
        try {
            for (String name : List.of("data", "data/")) {
                Enumeration<URL> found = loader.getResources(name);
                while (found.hasMoreElements()) {
                    roots.add(found.nextElement());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return roots;
    }

    /** Adds each recipe file under the data folder at root (a directory or a jar entry) to files. */
    private static void collect(URL root, Map<String, String> files) {
        try {
            if (root.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) root.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && isRecipe(entry.getName())) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                files.putIfAbsent(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            } else if (root.getProtocol().equals("file")) {
                Path data = Paths.get(root.toURI());
                if (!Files.isDirectory(data)) {
                    return;
                }
                try (Stream<Path> walk = Files.walk(data)) {
                    for (Path file : walk.filter(Files::isRegularFile).toList()) {
                        String name = PREFIX + data.relativize(file).toString().replace('\\', '/');
                        if (isRecipe(name)) {
                            files.putIfAbsent(name, Files.readString(file, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** data/<namespace>/recipe/<path>.json */
    private static boolean isRecipe(String name) {
        if (!name.startsWith(PREFIX) || !name.endsWith(".json")) {
            return false;
        }
        int slash = name.indexOf('/', PREFIX.length());
        return slash > PREFIX.length() && name.startsWith(FOLDER, slash);
    }
}
