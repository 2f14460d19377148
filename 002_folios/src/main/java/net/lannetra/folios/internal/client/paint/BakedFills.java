package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A named list of rectangular fills baked into a single image, placed in the
 * screen atlas or registered as a texture of its own. A site is only baked
 * once its fill list has not changed for SETTLE_MILLIS.
 */
public final class BakedFills {
    private BakedFills() { }

    /** Nothing is baked while the fill list changed this recently. */
    private static final long SETTLE_MILLIS = 250;
    /** Largest side, in pixels, a baked image may have. */
    private static final int MAX_SIDE = 2048;

    private static final Map<String, Site> SITES = new HashMap<>();

    static final class Site {
        int[] fills = new int[0];
        /** When the fill list last changed. */
        long changedAt;
        boolean baked;
        Identifier id;
        /** Set when the baked image was placed into the screen atlas
         * instead of a texture of its own. */
        ScreenAtlas.@Nullable Region region;
        int x0, y0, width, height;
    }

    /**
     * The site for this name, baked if its fill list has settled. Null while
     * the list still changes or cannot be baked.
     */
    static @Nullable Site site(String id, int[] fills, int length, boolean pooled) {
        Site site = SITES.computeIfAbsent(id, i -> new Site());
        long now = System.currentTimeMillis();
        if (!Arrays.equals(site.fills, 0, site.fills.length, fills, 0, length)) {
            site.fills = Arrays.copyOf(fills, length);
            site.changedAt = now;
            release(site);
        }
        if (!site.baked && (now - site.changedAt < SETTLE_MILLIS || !bake(site, id, pooled))) return null;
        return site;
    }

    /** Forget every baked site and release its texture. */
    public static void clear() {
        SITES.values().forEach(BakedFills::release);
        SITES.clear();
    }

    private static void release(Site site) {
        if (site.baked && site.region == null) Minecraft.getInstance().getTextureManager().release(site.id);
        site.baked = false;
        site.region = null;
    }

    private static boolean bake(Site site, String id, boolean pooled) {
        int[] fills = site.fills;
        if (fills.length == 0) return false;
        int x0 = Integer.MAX_VALUE;
        int y0 = x0;
        int x1 = Integer.MIN_VALUE;
        int y1 = x1;
        for (int i = 0; i < fills.length; i += 5) {
            x0 = Math.min(x0, Math.min(fills[i], fills[i + 2]));
            y0 = Math.min(y0, Math.min(fills[i + 1], fills[i + 3]));
            x1 = Math.max(x1, Math.max(fills[i], fills[i + 2]));
            y1 = Math.max(y1, Math.max(fills[i + 1], fills[i + 3]));
        }
        int width = x1 - x0;
        int height = y1 - y0;
        if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) return false;

        // Source-over blending in premultiplied colour
        float[] rgb_r = new float[width * height];
        float[] rgb_g = new float[width * height];
        float[] rgb_b = new float[width * height];
        float[] alpha = new float[width * height];
        for (int i = 0; i < fills.length; i += 5) {
            int fx0 = Math.min(fills[i], fills[i + 2]) - x0;
            int fx1 = Math.max(fills[i], fills[i + 2]) - x0;
            int fy0 = Math.min(fills[i + 1], fills[i + 3]) - y0;
            int fy1 = Math.max(fills[i + 1], fills[i + 3]) - y0;
            int argb = fills[i + 4];
            float a = (argb >>> 24) / 255f;
            if (a <= 0) continue;
            float r = ((argb >> 16) & 0xff) / 255f * a;
            float g = ((argb >> 8) & 0xff) / 255f * a;
            float b = (argb & 0xff) / 255f * a;
            for (int y = fy0; y < fy1; y++) {
                int row = y * width;
                for (int x = fx0; x < fx1; x++) {
                    int p = row + x;
                    float inv = 1 - a;
                    rgb_r[p] = r + rgb_r[p] * inv;
                    rgb_g[p] = g + rgb_g[p] * inv;
                    rgb_b[p] = b + rgb_b[p] * inv;
                    alpha[p] = a + alpha[p] * inv;
                }
            }
        }

        NativeImage image = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = y * width + x;
                float a = alpha[p];
                int argb = 0;
                if (a > 0) {
                    int A = Math.round(a * 255);
                    int R = Math.min(255, Math.round(rgb_r[p] / a * 255));
                    int G = Math.min(255, Math.round(rgb_g[p] / a * 255));
                    int B = Math.min(255, Math.round(rgb_b[p] / a * 255));
                    argb = (A << 24) | (R << 16) | (G << 8) | B;
                }
                image.setPixel(x, y, argb);
            }

        // A pooled image goes into the shared screen atlas; otherwise, or
        // when the atlas does not take it, it gets a texture of its own.
        site.region = pooled ? ScreenAtlas.place(id, image) : null;
        if (site.region != null) {
            image.close();
        } else {
            site.id = Folios.rl("baked/" + id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"));
            Minecraft.getInstance().getTextureManager().register(site.id, new DynamicTexture(() -> "folios " + id, image));
        }
        site.x0 = x0;
        site.y0 = y0;
        site.width = width;
        site.height = height;
        site.baked = true;
        return true;
    }
}
