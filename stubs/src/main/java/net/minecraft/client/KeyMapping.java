// Stand-in for Minecraft's KeyMapping: not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** A named action bound to a key; counts presses until they are consumed. */
public class KeyMapping {
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new ConcurrentHashMap<>();
    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category, int order) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        List<KeyMapping> mappings = BY_KEY.get(key);
        if (mappings == null) return;
        for (KeyMapping mapping : mappings) mapping.clickCount++;
    }

    /** Takes one counted press, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A group of key mappings in the controls list. */
    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (CATEGORIES) {
                if (CATEGORIES.contains(category)) throw new IllegalArgumentException("Category " + id + " already registered");
                CATEGORIES.add(category);
            }
            return category;
        }
    }
}
