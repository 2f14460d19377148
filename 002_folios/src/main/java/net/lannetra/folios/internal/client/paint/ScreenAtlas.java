package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lannetra.folios.internal.client.screen.BookCache;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.mixin.client.GuiGraphicsInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Packs gui textures into one big GPU atlas, so image draws in a frame share a single texture.
 *
 * <p>It is a shelf packer, images are placed in rows left to right, a new row starts below when
 * one fills up. An image is copied in once and kept, and later draws just read from the atlas.
 * Slots placed by key reserve a small growth allowance, so a later, slightly larger image under
 * the same key can reuse the slot. When the atlas is full, images stop getting a slot and the
 * caller draws them on their own. Textures bigger than {@link #MAX_SIDE}, and animated ones
 * (those whose {@code .mcmeta} has an animation block), are never packed.
 */
public final class ScreenAtlas {
    private static final int SIZE = 2048;
    /** Images larger than this on either side are never packed. */
    private static final int MAX_SIDE = 512;
    /** Copy of the edge pixels around each region, so linear samples cannot bleed. */
    private static final int PAD = 1;
    private static final Identifier ID = Folios.rl("atlas/screen");

    /** Every source asked about, packed (empty = drawn alone, cached). */
    private static final Map<Identifier, Optional<Region>> FILES = new HashMap<>();
    /** Slot reserved for each key, so a resized image under the same key reuses one slot. */
    private static final Map<String, Region> SLOTS = new HashMap<>();
    /** Animated sources seen, which are never packed. */
    private static final Set<Identifier> ANIMATED = new HashSet<>();

    private static @Nullable DynamicTexture texture;
    private static @Nullable Region white;
    private static int shelfX, shelfY, shelfHeight;

    private static boolean dirty;
    /** Bumps whenever the atlas contents change, so content caches learn to rebuild. */
    private static int revision;

    private ScreenAtlas() {}

    /** Where one image's pixels sit in the atlas, in texels. */
    record Region(int x, int y, int width, int height) {}

    /**
     * Draws a source image through the atlas.
     *
     * @return {@code false} when the image does not fit, is animated or fails to load, the caller
     *         then draws it on its own. Sample coordinates outside {@code [0, 1]} also fall back.
     */
    public static boolean blit(GuiGraphicsExtractor graphics, Identifier file,
                               int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1,
                               int color) {
        if (Math.min(u0, u1) < 0 || Math.max(u0, u1) > 1 || Math.min(v0, v1) < 0 || Math.max(v0, v1) > 1) {
            return false;
        }
        Region region = file(file);
        if (region == null) {
            if (ANIMATED.contains(file)) BookCache.markDynamic();
            return false;
        }
        draw(graphics, region, x0, y0, x1, y1, u0, v0, u1, v1, color);
        return true;
    }

    /**
     * Draws a solid rectangle through a white texel of the same atlas, so fills batch with the
     * images around them.
     */
    public static void fill(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (white == null) {
            white = allocate(1, 1);
            if (white == null) {
                graphics.fill(x0, y0, x1, y1, color);
                return;
            }
            texture().getPixels().fillRect(white.x - PAD, white.y - PAD, 1 + PAD * 2, 1 + PAD * 2, -1);
            dirty = true;
            revision++;
        }
        draw(graphics, white, Math.min(x0, x1), Math.min(y0, y1),
                Math.max(x0, x1), Math.max(y0, y1), 0, 0, 1, 1, color);
    }

    static void draw(GuiGraphicsExtractor graphics, Region region,
                     int x0, int y0, int x1, int y1, float u0, float v0, float u1, float v1, int color) {
        DynamicTexture texture = texture();
        if (dirty) {
            texture.upload();
            dirty = false;
        }
        float inverse = 1f / SIZE;
        ((GuiGraphicsInvoker) graphics).folios$blit(RenderPipelines.GUI_TEXTURED,
                texture.getTextureView(), texture.getSampler(),
                x0, y0, x1, y1,
                (region.x + u0 * region.width) * inverse, (region.x + u1 * region.width) * inverse,
                (region.y + v0 * region.height) * inverse, (region.y + v1 * region.height) * inverse,
                color);
    }

    /**
     * Copies an image into the slot kept for {@code key}, reserving a new, larger slot when the
     * current one is too small.
     */
    static @Nullable Region place(String key, NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Region slot = SLOTS.get(key);
        if (slot == null || slot.width < width || slot.height < height) {
            // The growth allowance lets a later, slightly larger copy reuse the same slot.
            slot = allocate(width + (width >> 2) + 4, height + (height >> 2) + 4);
            if (slot == null) return null;
            SLOTS.put(key, slot);
        }
        // Only the live area, capacity beyond it is stale until overwritten and never sampled.
        Region region = new Region(slot.x, slot.y, width, height);
        copy(image, region);
        return region;
    }

    public static int revision() {
        return revision;
    }

    public static void clear() {
        FILES.clear();
        ANIMATED.clear();
        revision++;
        SLOTS.clear();
        white = null;
        shelfX = shelfY = shelfHeight = 0;
        if (texture != null) {
            texture.getPixels().fillRect(0, 0, SIZE, SIZE, 0);
            dirty = true;
        }
    }

    private static @Nullable Region file(Identifier id) {
        Optional<Region> known = FILES.get(id);
        if (known != null) return known.orElse(null);

        Region region = null;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Optional<Resource> resource = resources.getResource(id);
        boolean animated = resource.isPresent() && animated(resources, id);
        if (animated) ANIMATED.add(id);
        if (resource.isPresent() && !animated) {
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                if (image.getWidth() <= MAX_SIDE && image.getHeight() <= MAX_SIDE) {
                    region = allocate(image.getWidth(), image.getHeight());
                    if (region != null) copy(image, region);
                }
            } catch (IOException ignored) {
                // Leaves region null, so the caller draws it on its own.
            }
        }
        FILES.put(id, Optional.ofNullable(region));
        return region;
    }

    /** A texture with an animation block changes frames, so it must never freeze inside the atlas. */
    private static boolean animated(ResourceManager resources, Identifier id) {
        Optional<Resource> meta = resources.getResource(id.withSuffix(".mcmeta"));
        if (meta.isEmpty()) return false;
        try (InputStream in = meta.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"animation\"");
        } catch (IOException e) {
            return true; // unreadable metadata, the safe side is drawing live
        }
    }

    private static @Nullable Region allocate(int width, int height) {
        int outerWidth = width + PAD * 2;
        int outerHeight = height + PAD * 2;
        if (outerWidth > SIZE || outerHeight > SIZE) return null;
        if (shelfX + outerWidth > SIZE) {
            shelfY += shelfHeight;
            shelfX = 0;
            shelfHeight = 0;
        }
        if (shelfY + outerHeight > SIZE) return null; // full, callers fall back to live draws
        Region region = new Region(shelfX + PAD, shelfY + PAD, width, height);
        shelfX += outerWidth;
        shelfHeight = Math.max(shelfHeight, outerHeight);
        return region;
    }

    /** Writes an image at a region, ringing the edge pixels out by {@link #PAD}, clamped. */
    private static void copy(NativeImage image, Region region) {
        NativeImage pixels = texture().getPixels();
        for (int y = -PAD; y < region.height + PAD; y++) {
            int sy = Math.clamp(y, 0, region.height - 1);
            for (int x = -PAD; x < region.width + PAD; x++) {
                int sx = Math.clamp(x, 0, region.width - 1);
                pixels.setPixel(region.x + x, region.y + y, image.getPixel(sx, sy));
            }
        }
        dirty = true;
        revision++;
    }

    private static DynamicTexture texture() {
        if (texture == null) {
            texture = new DynamicTexture(() -> "folios screen atlas", SIZE, SIZE, true);
            Minecraft.getInstance().getTextureManager().register(ID, texture);
        }
        return texture;
    }
}
