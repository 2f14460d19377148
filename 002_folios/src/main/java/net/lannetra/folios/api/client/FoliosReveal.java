package net.lannetra.folios.api.client;

import net.lannetra.folios.api.client.page.FoliosPainter;
import net.minecraft.resources.Identifier;

/**
 * The animated appearance of an entry, described as a plain function rather than a rendering
 * routine: {@link #look} says how shown a letter is. A reveal may also paint through the
 * {@link FoliosPainter} it is handed, over the page or around an area of it.
 */
@FunctionalInterface
public interface FoliosReveal {
    /**
     * How shown a letter is: an opacity, an offset in pixels, a tint, and how far it is still
     * drawn as runes.
     */
    record Look(float opacity, float dx, float dy, int tint, float runes) {
        public static final Look SHOWN = new Look(1f, 0f, 0f);
        public static final Look HIDDEN = new Look(0f, 0f, 0f);

        /**
         * No tint and no runes.
         */
        public Look(float opacity, float dx, float dy) {
            this(opacity, dx, dy, 0, 0f);
        }
    }

    /**
     * How a letter looks at this point of the reveal.
     */
    Look look(float progress, float x, float y);

    /**
     * Paints over the page; does nothing by default.
     */
    default void overlay(FoliosPainter painter, float progress, float seconds, float pageX) {
    }

    /**
     * Paints around an area of the page; does nothing by default.
     */
    default void around(FoliosPainter painter, float progress, float seconds, float x, float y, float width,
                        float height, float spreadX, float spreadY) {
    }

    /**
     * One effect plus the timing it is given on a page.
     */
    record Use(Identifier effect, float seconds, boolean once, boolean unread) {
        public static final Use NONE = new Use(FoliosReveals.NONE, 0f, false, false);

        /**
         * Neither once nor unread.
         */
        public Use(Identifier effect, float seconds) {
            this(effect, seconds, false, false);
        }

        /**
         * Not limited to unread entries.
         */
        public Use(Identifier effect, float seconds, boolean once) {
            this(effect, seconds, once, false);
        }
    }

    /**
     * The local progress of an element placed at {@code start} in {@code [0, 1]}, when the starts
     * are spread over the first {@code length} of the overall progress.
     */
    static float stagger(float t, float start, float length) {
        // Clamping start keeps every begin within [0, length].
        float begin = Math.max(0, Math.min(1, start)) * length;
        float reach = 1 - length;
        // Every element runs for the same span 1 - length, so one with start 1 ends exactly at t =
        // 1. For example, start 0.5 and length 0.4 begin at 0.2 and give 0.5 at t = 0.5. When
        // length is 1 or more there is no span left, and the element jumps from 0 to 1 at its
        // begin.
        return reach <= 0 ? (t >= begin ? 1 : 0) : Math.max(0, Math.min(1, (t - begin) / reach));
    }

    /**
     * Cubic ease-out over {@code [0, 1]}.
     */
    static float easeOut(float t) {
        float u = 1 - Math.max(0, Math.min(1, t));
        // For example, t = 0.5 gives 0.875.
        return 1 - u * u * u;
    }

    /**
     * A deterministic value in {@code [0, 1]} hashed from an integer.
     */
    static float noise(int i) {
        int v = i * 668265261;
        // The unsigned shifts fold high bits down, so the 16 low bits kept below depend on the
        // whole product.
        v ^= v >>> 15;
        v *= 739982445;
        v ^= v >>> 12;
        // Dividing by 65535 makes both 0 and 1 reachable.
        return (v & 0xFFFF) / 65535f;
    }

    /**
     * Smoothstep over {@code [0, 1]}.
     */
    static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
