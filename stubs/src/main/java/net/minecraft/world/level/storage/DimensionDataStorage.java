// Stand-in for Minecraft's DimensionDataStorage: not the real class.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// SavedData by type. computeIfAbsent reads a saved file through the type's codec, or makes a
/// fresh one; save() writes each dirty one to <folder>/<namespace>/<path>.dat under "data".
public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null) {
            data = read(type);
            if (data != null)
                cache.put(type, data);
        }
        return (T) data;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type, data);
        }
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path path = file(type.id());
        if (folder == null || !Files.isRegularFile(path))
            return null;
        try {
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            if (root == null)
                return null;
            // Old saves get no data-fixer pass before decoding here, unlike Minecraft, which first
            // upgrades the tag through the type's data-fix type.
            return root.read("data", type.codec()).orElse(null);
        } catch (IOException e) {
            // A read failure throws here, while Minecraft's storage logs the error and gives no
            // data.
            throw new UncheckedIOException("Cannot read saved data " + path, e);
        }
    }

    /// Writes every dirty SavedData through its codec and marks it clean.
    public synchronized void save() {
        if (folder == null)
            return;
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet())
            if (e.getValue().isDirty())
                write(e.getKey(), e.getValue());
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path path = file(type.id());
        // No data version is written beside "data", unlike Minecraft's saved files.
        CompoundTag root = new CompoundTag();
        root.store("data", type.codec(), (T) data);
        try {
            Files.createDirectories(path.getParent());
            NbtIo.writeCompressed(root, path);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot write saved data " + path, ex);
        }
        data.setDirty(false);
    }
}
