package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.lannetra.folios.api.client.page.FoliosAlign;
import net.lannetra.folios.internal.core.Folios;

import org.jspecify.annotations.Nullable;

/**
 * How a block calls for layout around itself, read off a {@code layout} object.
 * <p>
 * A field left out falls back to an outer layout's through {@link #or(ElementLayout)}.
 *
 * @param overflow      Overflow.FLOW / KEEP / FLIP / SCROLL / AUTO, or null if not set.
 * @param height        how tall the box reserves: pixels, a share of the page, or the content; null if not set.
 * @param minHeight     a floor under a content-sized box; null if not set.
 * @param alignment     Where the block's text lines sit between the margins; null if not set.
 * @param titleAlignment Where only its title sits; null if not set.
 * @param anchor        Where the block sits when there is room to move it; null if not set.
 */
public record ElementLayout(@Nullable Overflow overflow, @Nullable Height height, @Nullable Height minHeight,
          @Nullable FoliosAlign alignment, @Nullable FoliosAlign titleAlignment, @Nullable Anchor anchor) {
    public static final ElementLayout NONE = new ElementLayout(null, null, null, null, null, null);

    /** The least height of a block that gives no {@code min_height}. */
    public static final int MIN_HEIGHT = 30;

    /** How much height a block with a size reserves: an exact pixel figure, a share of the page's, or as much as the content needs. */
    public record Height(Kind kind, int pixels, float percent) {
        public enum Kind { FILL, FIT, FIXED, PERCENT }

        public Height(Kind kind, int pixels) {
            this(kind, pixels, 0.0F);
        }

        /** A height that is given, exactly or as a share of the page, not one the content finds. */
        public boolean sized() {
            return this.kind == Kind.FIXED || this.kind == Kind.PERCENT;
        }

        /** The pixels of it on a page that is {@code full} tall. */
        public int pixels(int full) {
            return this.kind == Kind.PERCENT ? Math.max(1, Math.round(full * this.percent / 100.0F)) : this.pixels;
        }
    }

    /** How much height a block reserves, and what it does once its content grows past that. */
    public enum Overflow {
        /** The mode when none is set. */
        FLOW,
        KEEP,
        FLIP,
        SCROLL,
        AUTO
    }

    /** Pins a block at where it sits when there is room to move it. */
    public enum Anchor {
        TOP, CENTER, BOTTOM
    }

    /** Reads a block's layout, {@link #NONE} if the source has none. {@code where} names the block for the warnings. */
    public static ElementLayout read(@Nullable JsonObject json, String where) {
        if (json == null) {
            return NONE;
        }
        Overflow overflow = null;
        Height height = null;
        Height minHeight = null;
        if (json.has("overflow")) {
            // Either a word for the mode, or an object with a mode, a height and a min_height.
            JsonElement value = json.get("overflow");
            JsonObject object = value.isJsonObject() ? value.getAsJsonObject() : null;
            String mode = object != null ? (object.has("mode") ? object.get("mode").getAsString() : null) : value.getAsString();
            if (mode != null) {
                overflow = switch (mode.toLowerCase(Locale.ROOT)) {
                    case "flow" -> Overflow.FLOW;
                    case "keep" -> Overflow.KEEP;
                    case "flip" -> Overflow.FLIP;
                    case "scroll" -> Overflow.SCROLL;
                    case "auto" -> Overflow.AUTO;
                    default -> {
                        Folios.LOGGER.warn("{} has \"overflow\": \"{}\", which is one of flow, keep, flip, scroll or auto",
                                where, mode);
                        yield null;
                    }
                };
            }
            if (object != null && object.has("height")) {
                height = height(object.get("height"), where);
            }
            if (object != null && object.has("min_height")) {
                minHeight = size(object.get("min_height"), "min_height", where);
            }
        }
        return new ElementLayout(
                overflow,
                height,
                minHeight,
                align(json, "alignment", where),
                align(json, "title_alignment", where),
                anchor(json, where));
    }

    /**
     * Parses an overflow {@code height}: a pixel figure, a share of the page, {@code fill} for the
     * band it fills, {@code fit} for what the content finds.
     */
    private static @Nullable Height height(JsonElement json, String where) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String named = json.getAsString().strip().toLowerCase(Locale.ROOT);
            if (named.equals("fill")) {
                return new Height(Height.Kind.FILL, 0);
            }
            if (named.equals("fit")) {
                return new Height(Height.Kind.FIT, 0);
            }
        }
        Height size = size(json, "height", where);
        if (size == null) {
            Folios.LOGGER.warn("{} has an overflow \"height\" of {}, which is a number of pixels, a share of the page (\"60%\"), \"fill\" or \"fit\"",
                    where, json);
        }
        return size;
    }

    /** Parses a pixel figure or a page share, null for what is neither. */
    private static @Nullable Height size(JsonElement json, String key, String where) {
        if (!json.isJsonPrimitive()) {
            return null;
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            return new Height(Height.Kind.FIXED, Math.max(0, json.getAsInt()));
        }
        String written = json.getAsString().strip();
        if (!written.endsWith("%")) {
            return null;
        }
        try {
            float percent = Float.parseFloat(written.substring(0, written.length() - 1).strip());
            if (percent < 1.0F || percent > 100.0F) {
                Folios.LOGGER.warn("{} has an overflow \"{}\" of {}, a share of the page from 1% to 100%",
                        where, key, written);
                percent = Math.max(1.0F, Math.min(100.0F, percent));
            }
            return new Height(Height.Kind.PERCENT, 0, percent);
        } catch (NumberFormatException error) {
            return null;
        }
    }

    private static @Nullable FoliosAlign align(JsonObject json, String key, String where) {
        if (!json.has(key)) {
            return null;
        }
        FoliosAlign align = FoliosAlign.named(json.get(key).getAsString());
        if (align == null) {
            Folios.LOGGER.warn("{} has \"{}\": \"{}\", which is one of left, center, right or justify",
                    where, key, json.get(key).getAsString());
        }
        return align;
    }

    private static @Nullable Anchor anchor(JsonObject json, String where) {
        if (!json.has("anchor") || !json.get("anchor").isJsonPrimitive()) {
            return null;
        }
        return switch (json.get("anchor").getAsString().toLowerCase(Locale.ROOT)) {
            case "top" -> Anchor.TOP;
            case "center", "centre" -> Anchor.CENTER;
            case "bottom" -> Anchor.BOTTOM;
            default -> null;
        };
    }

    /**
     * Fills the settings this layout leaves out with {@code outer}'s.
     */
    public ElementLayout or(ElementLayout outer) {
        return new ElementLayout(
                this.overflow != null ? this.overflow : outer.overflow,
                this.height != null ? this.height : outer.height,
                this.minHeight != null ? this.minHeight : outer.minHeight,
                this.alignment != null ? this.alignment : outer.alignment,
                this.titleAlignment != null ? this.titleAlignment : outer.titleAlignment,
                this.anchor != null ? this.anchor : outer.anchor);
    }

    /** The least height of the block: its {@code min_height}, or {@link #MIN_HEIGHT} without one. */
    public int leastHeight(int full) {
        return this.minHeight != null ? this.minHeight.pixels(full) : MIN_HEIGHT;
    }

    public Overflow overflowOrFlow() {
        return this.overflow != null ? this.overflow : Overflow.FLOW;
    }

    /**
     * The alignment of a block's title: its own if set, else the block's, except that a
     * justified block gives none.
     */
    public @Nullable FoliosAlign titleAlign() {
        return this.titleAlignment != null ? this.titleAlignment
                : this.alignment == FoliosAlign.JUSTIFY ? null : this.alignment;
    }
}
