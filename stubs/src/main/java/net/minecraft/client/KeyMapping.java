// Stand-in for Minecraft's KeyMapping: a named key binding, with its pressed state and count of presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Every mapping made is known by name, latest first; {@link #set} and {@link #click} reach every mapping bound to a key. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** The mapping with the given name, or null. */
    public static @Nullable KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    /** Presses or releases every mapping bound to {@code key}; a press counts as a click. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (!mapping.key.equals(key)) continue;
            // Counts a click here; in Minecraft set only changes the down state, and click is
            // called separately.
            if (down && !mapping.down) mapping.clickCount++;
            mapping.down = down;
        }
    }

    /** Counts a click on every mapping bound to {@code key}. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : all()) if (mapping.key.equals(key)) mapping.clickCount++;
    }

    /** Releases every mapping. */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) mapping.release();
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** The bound key's name, as kept in options files. */
    public String saveString() {
        return key.getName();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Whether the key event is of the bound key. */
    public boolean matches(KeyEvent event) {
        return switch (key.getType()) {
            case KEYSYM -> event.key() != InputConstants.UNKNOWN.getValue() && key.getValue() == event.key();
            // Matches the scancode even when the event has a known key; Minecraft matches it only
            // when the key is unknown.
            case SCANCODE -> key.getValue() == event.scancode();
            case MOUSE -> false;
        };
    }

    /** Whether the mouse button is the bound key. */
    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Takes one press counted since the last call, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        down = false;
    }

    @Override
    public String toString() {
        return name + " -> " + key;
    }

    /** The group a mapping is listed under in the controls screen. */
    public enum Category {
        MOVEMENT,
        MISC,
        MULTIPLAYER,
        GAMEPLAY,
        INVENTORY
    }
}
