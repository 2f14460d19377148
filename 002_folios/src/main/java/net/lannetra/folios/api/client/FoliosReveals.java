package net.lannetra.folios.api.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The reveal effects shipped with Folios, and the registry addons extend.
 *
 * @see FoliosReveal
 */
public final class FoliosReveals {
    /** No reveal: everything is shown at once. */
    public static final Identifier NONE = Folios.rl("none");

    /** Words rise into place from below. The default. */
    public static final Identifier RISE = Folios.rl("rise");

    /** Words fade in, with no movement. */
    public static final Identifier FADE = Folios.rl("fade");

    /** Words resolve line by line, top to bottom, as if still being written. */
    public static final Identifier INK = Folios.rl("ink");

    /** The reveal wipes outward from the centre of the spread to the page edges. */
    public static final Identifier SWEEP = Folios.rl("sweep");

    /** Words fly in from scattered directions. */
    public static final Identifier SCATTER = Folios.rl("scatter");

    /** Words burn in, top first, with flames and sparks. */
    public static final Identifier BURN = Folios.rl("burn");

    /** Words resolve in off a shimmer of cipher. */
    public static final Identifier RUNES = Folios.rl("runes");

    /** The default reveal: rise, over {@link #DEFAULT_SECONDS}. */
    public static final FoliosReveal.Use DEFAULT = new FoliosReveal.Use(RISE, FoliosReveals.DEFAULT_SECONDS);

    /** How long a default reveal takes, in seconds. */
    public static final float DEFAULT_SECONDS = 0.45f;

    /**
     * ConcurrentHashMap rejects null keys and values, so register and get throw
     * NullPointerException on a null id or reveal.
     */
    private static final Map<Identifier, FoliosReveal> EFFECTS = new ConcurrentHashMap<>();

    private FoliosReveals() {
    }

    /**
     * Registers a reveal effect under {@code id}. A later registration for the same id replaces the
     * earlier one.
     */
    public static void register(Identifier id, FoliosReveal reveal) {
        EFFECTS.put(id, reveal);
    }

    /** The reveal effect registered under {@code id}, or {@code null}. */
    public static @Nullable FoliosReveal get(Identifier id) {
        return EFFECTS.get(id);
    }

    static {
        // This block runs when the class initialises, and any call to register first triggers
        // that. The built-ins are therefore always in place before an addon's registration, so an
        // addon can replace them and is never overwritten by them.
        register(NONE, (p, x, y) -> FoliosReveal.Look.SHOWN);

        register(FADE, (p, x, y) -> new FoliosReveal.Look(FoliosReveal.smooth(p), 0f, 0f));

        register(RISE, (p, x, y) -> {
            // Staggered down the page so the words fall in lines rather than one solid block.
            float local = FoliosReveal.stagger(p, y / FoliosLayout.PAGE_HEIGHT, 0.55f);
            return new FoliosReveal.Look(FoliosReveal.smooth(local), 0f, (1f - FoliosReveal.easeOut(local)) * 6f);
        });

        // Top to bottom, line by line, behind a moving edge.
        register(INK, (p, x, y) -> {
            // The edge runs from -0.2 at p = 0 to 1.0 at p = 1. The argument to smooth is 0 for
            // the top line at p = 0 and reaches 1 for the bottom line at p = 1, so each line ramps
            // across a band 0.2 of the page tall.
            float edge = p * 1.2f - 0.2f;
            return new FoliosReveal.Look(FoliosReveal.smooth((edge - y / FoliosLayout.PAGE_HEIGHT) / 0.2f + 1f), 0f, 0f);
        });

        // Distance from the spread centre: x = PAGE_WIDTH gives 0, and x = 0 or 2 * PAGE_WIDTH
        // gives 1.
        register(SWEEP, (p, x, y) -> {
            // Wipes out from the centre of the spread toward the page edges.
            float local = FoliosReveal.stagger(p, Math.abs(x - FoliosLayout.PAGE_WIDTH) / FoliosLayout.PAGE_WIDTH, 0.6f);
            return new FoliosReveal.Look(FoliosReveal.smooth(local), 0f, 0f);
        });

        register(SCATTER, (p, x, y) -> {
            // Each glyph gets a fixed direction and delay from a hash of its position.
            int h = Math.round(x) * 73856093 ^ Math.round(y) * 19349663;
            // The hash can overflow to a negative int. The mask and the unsigned shift keep both
            // pieces non-negative: bits 0-9 give the heading over 0..2π, and bits 10-17 give the
            // delay over 0..1.
            float heading = (h & 1023) / 1023f * (float) (Math.PI * 2);
            float local = FoliosReveal.stagger(p, (h >>> 10 & 255) / 255f, 0.45f);
            float away = (1f - FoliosReveal.easeOut(local)) * 10f;
            return new FoliosReveal.Look(FoliosReveal.smooth(local),
                    (float) Math.cos(heading) * away, (float) Math.sin(heading) * away);
        });

        register(BURN, new Burn());
        register(RUNES, new Runes());
    }

    // ---------------------------------------------------------------------
    // Bundled effects

    private static final class Burn implements FoliosReveal {
        /**
         * Plain RGB with no alpha; look adds the alpha byte.
         */
        private static final int HOT = 0xFFF2B8;
        private static final int EMBER = 0xFF7A1A;
        private static final int CHAR = 0x3A2410;

        /** How much of the reveal the stagger spreads the glyphs over. */
        private static final float SPREAD = 0.66f;

        /** The fraction of a glyph's life spent aflame. */
        private static final float AFLAME = 0.32f;

        private static float place(float x, float y) {
            // Taking x modulo the page width makes both pages burn the same way.
            float across = x % FoliosLayout.PAGE_WIDTH / FoliosLayout.PAGE_WIDTH;
            // Weighted 0.8 down the page and 0.2 across, capped at 1. For example, yn = 1 with
            // across = 0.5 gives 0.9.
            return Math.min(1f, y / FoliosLayout.PAGE_HEIGHT * 0.8f + across * 0.2f);
        }

        private static float own(float progress, float x, float y) {
            return FoliosReveal.stagger(progress, place(x, y), SPREAD);
        }

        @Override
        public Look look(float progress, float x, float y) {
            float t = own(progress, x, y);
            if (t <= 0f) return Look.HIDDEN;

            float shown = FoliosReveal.smooth(t / 0.12f);
            // Goes from hot to ember over the first 0.1 of t, then from ember to char over the
            // next 0.3.
            int colour = t < 0.1f
                    ? mix(HOT, EMBER, t / 0.1f)
                    : mix(EMBER, CHAR, FoliosReveal.smooth((t - 0.1f) / 0.3f));
            float strength = 1f - FoliosReveal.smooth((t - 0.45f) / 0.55f);

            // Tint alpha peaks at 0.92 * 255 ≈ 235 and sits in the top byte.
            return new Look(shown, 0f, 0f, (Math.round(strength * 0.92f * 255f) << 24) | colour, 0f);
        }

        @Override
        public void around(FoliosPainter painter, float progress, float seconds, float x, float y,
                           float width, float height, float spreadX, float spreadY) {
            float t = own(progress, spreadX, spreadY);
            // Flames are drawn only while t lies strictly inside (0, AFLAME).
            if (t <= 0f || t >= AFLAME) return;

            // Heat is 1 as the glyph catches and falls to 0 at AFLAME.
            float heat = 1f - t / AFLAME;
            int bottom = Math.round(y + height - 1);
            for (int column = 0; column < width; column += 2) {
                float cx = x + column;
                float flicker = 0.55f + 0.45f * (float) Math.sin(seconds * 13f + spreadX * 0.7f + column * 1.9f);
                // For example, height 8, heat 1 and flicker 1 give 2 + 3.6 = 5.6, which rounds to
                // 6.
                int tall = Math.round(heat * flicker * (2f + height * 0.45f));
                if (tall <= 0) continue;

                int top = Math.round(y) - tall;
                int x0 = Math.round(cx);
                // The last 2-pixel column is clipped to the glyph's right edge.
                int x1 = Math.min(Math.round(x + width), x0 + 2);
                painter.fill(x0, top, x1, Math.round(y) + 1, (Math.round(heat * 230f) << 24) | 0xE0521C);
                // Integer division truncates, so tall 6 gives core 3. The 1-pixel inner strand
                // appears only when core exceeds 2.
                int core = tall * 3 / 5;
                if (core > 0) {
                    painter.fill(x0, Math.round(y) - core, x1, Math.round(y) + 1,
                            (Math.round(heat * 240f) << 24) | 0xFFA23A);
                }
                if (core > 2) {
                    painter.fill(x0, Math.round(y) - core / 2, x0 + 1, Math.round(y) + 1,
                            (Math.round(heat * 255f) << 24) | 0xFFE58A);
                }
            }
            painter.fill(Math.round(x), bottom, Math.round(x + width), bottom + 1,
                    (Math.round(heat * 160f) << 24) | 0xFF8A1E);
        }

        private static int mix(int a, int b, float t) {
            // Clamping t keeps every channel within its endpoints, so no channel can spill into
            // its neighbour.
            t = Math.max(0f, Math.min(1f, t));
            int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
            int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
            int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
            return r << 16 | g << 8 | bl;
        }

        @Override
        public void overlay(FoliosPainter painter, float progress, float seconds, float pageX) {
            int width = FoliosLayout.PAGE_WIDTH, height = FoliosLayout.PAGE_HEIGHT;
            float length = 1f - SPREAD; // the part of the reveal each glyph's own burn takes

            // Sparks rise from around the height of the burning front.
            float hottest = (progress - length * AFLAME * 0.5f) / SPREAD / 0.8f * height;
            float spread = length * AFLAME / SPREAD / 0.8f * height + 10f;

            for (int spark = 0; spark < 24; spark++) {
                // The noise offset desynchronises the sparks; each one completes 1.4 cycles per
                // second.
                float cycle = seconds * 1.4f + FoliosReveal.noise(spark * 977);
                float age = cycle % 1f;
                // The cycle number changes each loop, so a spark reappears at a fresh position.
                int round = (int) cycle;

                float y = hottest + (FoliosReveal.noise(spark * 131 + round * 17) - 0.5f) * spread;
                if (y < 6f || y > height - 4) continue;

                float x = 10 + FoliosReveal.noise(spark * 31 + round * 7) * (width - 20);
                int px = Math.round(x + (float) Math.sin(seconds * 3f + spark) * 3f * age);
                int py = Math.round(y - age * 24f);
                if (py < 2) continue;

                // Every fourth spark is drawn as smoke.
                if (spark % 4 == 0) {
                    // Smoke puff.
                    int alpha = Math.round((float) Math.sin(age * Math.PI) * 50f);
                    painter.fill(px, py, px + 2 + Math.round(age * 2f), py + 2,
                            (alpha << 24) | 0x8C8780);
                } else {
                    int colour = age < 0.3f ? 0xFFE58A : age < 0.65f ? 0xFFA23A : 0xE0521C;
                    painter.fill(px, py, px + 1, py + 1, (Math.round((1f - age) * 255f) << 24) | colour);
                }
            }
        }
    }

    private static final class Runes implements FoliosReveal {
        private static final int GLOW = 0x7FD8FF;
        private static final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz";
        private static final FontDescription FONT =
                new FontDescription.Resource(Identifier.withDefaultNamespace("alt"));

        @Override
        public Look look(float progress, float x, float y) {
            // Weighted 0.6 by distance from the centre, 0.25 down the page and 0.15 noise, so the
            // total never exceeds 1.
            float place = Math.abs(x - FoliosLayout.PAGE_WIDTH) / FoliosLayout.PAGE_WIDTH * 0.6f + y / FoliosLayout.PAGE_HEIGHT * 0.25f
                    + FoliosReveal.noise(Math.round(x) * 73 + Math.round(y) * 1013) * 0.15f;
            float local = FoliosReveal.stagger(progress, place, 0.5f);
            if (local <= 0f) return Look.HIDDEN;

            // Glyphs show quickly, then their glow settles away.
            float settled = FoliosReveal.smooth(local);
            return new Look(FoliosReveal.smooth(local * 3f), 0f, 0f,
                    (Math.round((1f - settled) * 0.8f * 255f) << 24) | GLOW, 1f - settled);
        }

        @Override
        public void overlay(FoliosPainter painter, float progress, float seconds, float pageX) {
            int width = FoliosLayout.PAGE_WIDTH, height = FoliosLayout.PAGE_HEIGHT;
            // The argument runs from 0 at progress 0.55 to 1 at progress 1.
            float fade = 1f - FoliosReveal.smooth((progress - 0.55f) / 0.45f);
            if (fade <= 0f) return;

            // The shimmer sweep: a band of light that crosses the page as the reveal goes through.
            float reach = progress * 1.3f * width;
            for (int y = 0; y < height; y += 4) {
                float lean = (y + 2 - height / 2f) * 0.18f;
                // Centre is in page-local coordinates. The band moves left on the left page and
                // right on the right page, both starting from the spine.
                float centre = pageX < width ? width - reach + lean - pageX : width + reach + lean - pageX;
                int x = Math.round(centre);
                // The 6-pixel margin matches the widest band, which spans ±3 * 2 pixels.
                if (x < -6 || x >= width + 6) continue;
                // Overlapping bands, brightest at the centre.
                for (int band = 3; band >= 1; band--) {
                    int x0 = Math.max(0, x - band * 2), x1 = Math.min(width, x + band * 2);
                    if (x1 <= x0) continue;
                    painter.fill(x0, y, x1, Math.min(height, y + 4),
                            (Math.round(22f * fade) << 24) | (band == 1 ? 0xF0FCFF : GLOW));
                }
            }

            // Loose runes drifting up the page.
            for (int rune = 0; rune < 12; rune++) {
                float age = (seconds * 0.45f + FoliosReveal.noise(rune * 389)) % 1f;
                // Positions span both pages in spread coordinates and are then shifted by the page
                // offset.
                float x = 6 + FoliosReveal.noise(rune * 53) * (width * 2 - 20) - pageX;
                if (x < 2 || x > width - 8) continue;
                int px = Math.round(x + (float) Math.sin(seconds + rune) * 2f);
                int py = Math.round(height * 0.9f - age * height * 0.75f);
                float glow = (float) Math.sin(age * Math.PI) * fade;
                if (glow < 0.1f) continue;
                // The symbol changes twice a second. The modulo keeps the index in range if the
                // scaled noise reaches the length.
                char symbol = SYMBOLS.charAt((int) (FoliosReveal.noise(rune * 7 + (int) (seconds * 2)) * SYMBOLS.length())
                        % SYMBOLS.length());
                painter.text(Component.literal(String.valueOf(symbol))
                                .withStyle(s -> s.withFont(FONT)),
                        px, py, (Math.round(glow * 210f) << 24) | GLOW);
            }
        }
    }
}
