// Stand-in for Minecraft's TextColor: an RGB text colour, possibly named after a legacy formatting.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * fromLegacyFormat builds a new instance on each call, where Minecraft returns one cached per
 * formatting, so compare colours with equals, not ==.
 */
public final class TextColor {
    private final int value;
    private final @Nullable String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting.getColor();
        return color != null ? new TextColor(color, formatting.getName()) : null;
    }

    /** The colour as 0xRRGGBB. */
    public int getValue() {
        return value;
    }

    /** The legacy name, or {@code #RRGGBB}. */
    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value && java.util.Objects.equals(color.name, name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
