// Stand-in for Mojang's InputConstants: key codes, and keys named as in options files ("key.keyboard.b", "key.mouse.left").
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Creates one Key per type and code on demand, names it from the type's prefix and a built-in
 * table, and records every key it creates by name so that getKey(String) can find it again.
 */
public final class InputConstants {
    public static final int KEY_B = GLFW.GLFW_KEY_B;

    private static final Map<String, Key> BY_NAME = new HashMap<>();

    /** No key. */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /** The key of a key event: by key code, or by scancode when the key has no code. */
    public static Key getKey(KeyEvent event) {
        return event.key() == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    /** The key with the given name, or {@link #UNKNOWN}. */
    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            String rest = name.substring(type.prefix.length() + 1);
            for (int code = 0; code <= GLFW.GLFW_KEY_LAST; code++) {
                if (type.keyName(code).equals(rest)) return type.getOrCreate(code);
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(prefix + "." + keyName(value), this, value);
                keys.put(value, key);
                BY_NAME.put(key.getName(), key);
            }
            return key;
        }

        /** The part of a key's name after the type's prefix. */
        private String keyName(int code) {
            return switch (this) {
                case SCANCODE -> Integer.toString(code);
                case MOUSE -> switch (code) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
                    default -> Integer.toString(code + 1);
                };
                case KEYSYM -> keyboardName(code);
            };
        }
    }

    private static String keyboardName(int code) {
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) return String.valueOf((char) ('a' + code - GLFW.GLFW_KEY_A));
        if (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) return String.valueOf((char) ('0' + code - GLFW.GLFW_KEY_0));
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) return "f" + (code - GLFW.GLFW_KEY_F1 + 1);
        if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) return "keypad." + (code - GLFW.GLFW_KEY_KP_0);
        return switch (code) {
            case GLFW.GLFW_KEY_UNKNOWN -> "unknown";
            case GLFW.GLFW_KEY_SPACE -> "space";
            case GLFW.GLFW_KEY_APOSTROPHE -> "apostrophe";
            case GLFW.GLFW_KEY_COMMA -> "comma";
            case GLFW.GLFW_KEY_MINUS -> "minus";
            case GLFW.GLFW_KEY_PERIOD -> "period";
            case GLFW.GLFW_KEY_SLASH -> "slash";
            case GLFW.GLFW_KEY_SEMICOLON -> "semicolon";
            case GLFW.GLFW_KEY_EQUAL -> "equal";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "left.bracket";
            case GLFW.GLFW_KEY_BACKSLASH -> "backslash";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "right.bracket";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "grave.accent";
            case GLFW.GLFW_KEY_ESCAPE -> "escape";
            case GLFW.GLFW_KEY_ENTER -> "enter";
            case GLFW.GLFW_KEY_TAB -> "tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "backspace";
            case GLFW.GLFW_KEY_INSERT -> "insert";
            case GLFW.GLFW_KEY_DELETE -> "delete";
            case GLFW.GLFW_KEY_RIGHT -> "right";
            case GLFW.GLFW_KEY_LEFT -> "left";
            case GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_UP -> "up";
            case GLFW.GLFW_KEY_PAGE_UP -> "page.up";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "page.down";
            case GLFW.GLFW_KEY_HOME -> "home";
            case GLFW.GLFW_KEY_END -> "end";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "caps.lock";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
            case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "right.shift";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "right.control";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "right.alt";
            default -> Integer.toString(code);
        };
    }

    /** A key or mouse button, by type and code, with its name. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** How the key is shown: the translation of its name, or for a letter or digit the character itself. */
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            // Letters and digits show as their own character, upper-cased, whatever the keyboard
            // layout, whereas Minecraft asks GLFW for the layout's name of a printable key.
            String shown = type == Type.KEYSYM && last.length() == 1 ? last.toUpperCase(Locale.ROOT) : name;
            return Component.translatableWithFallback(name, shown);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
