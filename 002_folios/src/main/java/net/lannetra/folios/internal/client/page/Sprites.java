/*
 * Draws the book's GUI sprites at any size, choosing the scaling each sprite declares. The first
 * draw of a sprite reads its pixel size and scaling into a concurrent cache, and the result stays
 * there until clear is called. Tiled sprites repeat the whole image, nine-slice sprites are cut
 * into a three-by-three grid of corners, edges and centre, and everything else is stretched. Every
 * path ends in part, which turns a source pixel rectangle into texture coordinates and hands it to
 * the painter. A sprite that is missing or unreadable falls back to a whole-image stretch, so
 * drawing never fails.
 */
package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The book's GUI sprites, drawn from their own textures.
 *
 * Each sprite's size is read from its PNG header and its scaling
 * (stretch, tile or nine-slice) from the {@code .mcmeta} beside it.
 * Both are cached until {@link #clear()} is called.
 */
public final class Sprites {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private Sprites() {
    }

    /**
     * One sprite's size and scaling.
     */
    private record Info(int width, int height, String type, int left, int top, int right, int bottom, boolean stretchInner, boolean emptyCenter) {
        /**
         * The 1x1 size keeps part's divisions by width and height non-zero, and the coordinates
         * then run from 0 to 1 over the whole texture.
         */
        static final Info MISSING = new Info(1, 1, "stretch", 0, 0, 0, 0, true, false);
    }

    /**
     * The path keeps its .png suffix because read appends .mcmeta to it to find the metadata, for
     * example textures/gui/sprites/book/bar/border.png.mcmeta.
     */
    private static Identifier sprite(String name) {
        return Folios.rl("textures/gui/sprites/book/" + name + ".png");
    }

    public static final Identifier BAR_BORDER = sprite("bar/border");
    public static final Identifier BAR_GROOVE = sprite("bar/groove");
    public static final Identifier BAR_GILDED_BORDER = sprite("bar/gilded_border");
    public static final Identifier BAR_GILDED_GROOVE = sprite("bar/gilded_groove");
    public static final Identifier BAR_FILL = sprite("bar/fill");
    public static final Identifier BAR_GLINT = sprite("bar/glint");
    public static final Identifier BAR_TICK = sprite("bar/tick");
    public static final Identifier BAR_TICK_LINE = sprite("bar/tick_line");
    public static final Identifier BAR_SLIM_BORDER = sprite("bar/slim_border");
    public static final Identifier BAR_SLIM_GROOVE = sprite("bar/slim_groove");
    public static final Identifier BAR_SLIM_FILL = sprite("bar/slim_fill");
    public static final Identifier CLASP_BORDER = sprite("clasp/border");
    public static final Identifier CLASP_FACE = sprite("clasp/face");
    public static final Identifier PANEL_BORDER = sprite("panel/border");
    public static final Identifier PANEL_FACE = sprite("panel/face");
    public static final Identifier SLOT_BORDER = sprite("slot/border");
    public static final Identifier SLOT_WELL = sprite("slot/well");
    public static final Identifier PAGER_OUTLINE = sprite("pager/outline");
    public static final Identifier PAGER_FACE = sprite("pager/face");
    public static final Identifier PAGER_MARKER = sprite("pager/marker");
    public static final Identifier PAGER_SQUARE = sprite("pager/square");
    public static final Identifier PAGER_DOT = sprite("pager/dot");
    public static final Identifier ARROW = sprite("arrow");
    public static final Identifier SCROLL_TRACK = sprite("scrollbar/track");
    public static final Identifier SCROLL_THUMB = sprite("scrollbar/thumb");
    public static final Identifier SCROLL_GRIP = sprite("scrollbar/grip");
    public static final Identifier LOCKED_SEAL = sprite("locked/seal");
    public static final Identifier LOCKED_SEAL_SHINE = sprite("locked/seal_shine");
    public static final Identifier LOCKED_SEAL_GLOW = sprite("locked/seal_glow");
    public static final Identifier LOCKED_ORNAMENT = sprite("locked/ornament");
    public static final Identifier LOCKED_ORNAMENT_SHINE = sprite("locked/ornament_shine");
    public static final Identifier LOCKED_RULE_LEFT = sprite("locked/rule_left");
    public static final Identifier LOCKED_RULE_RIGHT = sprite("locked/rule_right");
    public static final Identifier LOCKED_RIM = sprite("locked/rim");
    public static final Identifier LOCKED_BACKDROP = sprite("locked/backdrop");
    public static final Identifier LOCKED_FRAME_FILL = sprite("locked/frame_fill");
    public static final Identifier LOCKED_FRAME_LINE = sprite("locked/frame_line");
    public static final Identifier LOCKED_NOTCH_FILL = sprite("locked/notch_fill");
    public static final Identifier LOCKED_NOTCH_LINE = sprite("locked/notch_line");
    public static final Identifier LOCKED_HOLLOW = sprite("locked/hollow");
    public static final Identifier LOCKED_HOLLOW_SHINE = sprite("locked/hollow_shine");
    public static final Identifier LOCKED_TICK = sprite("locked/tick");

    /**
     * Fallback results such as MISSING are cached as well, so a missing sprite is warned about
     * once and not read again on every frame until clear.
     */
    private static final Map<Identifier, Info> INFO = new ConcurrentHashMap<>();

    /**
     * Forgets every cached sprite size and scaling, so they are read
     * again on next use.
     */
    public static void clear() {
        // The next draw of each sprite reads it again, so changed textures or metadata take
        // effect.
        INFO.clear();
    }

    /**
     * Draws the sprite at its own size.
     */
    public static void draw(FoliosPainter painter, Identifier sprite, int x, int y, int argb) {
        // A missing sprite is drawn at 1x1 here, because that is MISSING's size.
        Info info = INFO.computeIfAbsent(sprite, Sprites::read);
        draw(painter, sprite, x, y, info.width(), info.height(), argb);
    }

    /**
     * Draws the sprite at the given size by its own scaling: tiled,
     * nine-sliced, or otherwise stretched whole. Nothing is drawn for
     * an empty size.
     */
    public static void draw(FoliosPainter painter, Identifier sprite, int x, int y, int width, int height, int argb) {
        // Returning before the cache lookup means an empty draw never reads the sprite.
        if (width <= 0 || height <= 0) return;
        Info info = INFO.computeIfAbsent(sprite, Sprites::read);
        // The type comes from the metadata, and a type of stretch or any name not listed here
        // takes the default branch.
        switch (info.type()) {
            // The whole image is the tile unit; a 16x16 sprite drawn 40x20 gives columns of 16, 16
            // and 8 and rows of 16 and 4, with the last ones cropped.
            case "tile" -> tile(painter, sprite, info, 0, 0, info.width(), info.height(), x, y, width, height, argb);
            case "nine_slice" -> nine(painter, sprite, info, x, y, width, height, argb);
            default -> part(painter, sprite, info, 0, 0, info.width(), info.height(), x, y, width, height, argb);
        }
    }

    /**
     * A target smaller than the borders shrinks them, with left and top taking priority: with
     * left=right=4 and width 6, left stays 4, right becomes 2 and the middle column is 0 wide and
     * skipped.
     */
    private static void nine(FoliosPainter painter, Identifier sprite, Info info, int x, int y, int width, int height, int argb) {
        int left = Math.min(info.left(), width);
        int right = Math.min(info.right(), Math.max(0, width - left));
        int top = Math.min(info.top(), height);
        int bottom = Math.min(info.bottom(), Math.max(0, height - top));
        // These are source sizes, and they are zero or negative when the borders cover the whole
        // image; such cells are skipped below.
        int midW = info.width() - info.left() - info.right();
        int midH = info.height() - info.top() - info.bottom();
        // Each entry holds the source start, source size, target start and target size for one
        // column; rows hold the same for the vertical axis.
        int[][] columns = {
                new int[]{0, info.left(), x, left},
                new int[]{info.left(), midW, x + left, width - left - right},
                new int[]{info.width() - info.right(), info.right(), x + width - right, right}};
        int[][] rows = {
                new int[]{0, info.top(), y, top},
                new int[]{info.top(), midH, y + top, height - top - bottom},
                new int[]{info.height() - info.bottom(), info.bottom(), y + height - bottom, bottom}};
        for (int[] column : columns) {
            for (int[] row : rows) {
                // Skipping cells with an empty source also keeps tile from stepping by zero, which
                // would never end its loop.
                if (column[3] <= 0 || row[3] <= 0 || column[1] <= 0 || row[1] <= 0) continue;
                // The centre is left out only when read found its source pixels fully transparent.
                if (column == columns[1] && row == rows[1] && info.emptyCenter()) continue;
                // Inner means an edge or the centre; corners are never inner and are always drawn
                // by part.
                boolean inner = column == columns[1] || row == rows[1];
                // stretch_inner defaults to false in read, so edges and centre are tiled unless
                // the metadata asks for stretching.
                if (!inner || info.stretchInner()) {
                    part(painter, sprite, info, column[0], row[0], column[1], row[1], column[2], row[2], column[3], row[3], argb);
                } else {
                    tile(painter, sprite, info, column[0], row[0], column[1], row[1], column[2], row[2], column[3], row[3], argb);
                }
            }
        }
    }

    /**
     * Walks the target in steps of the source size, and w and h must be positive.
     */
    private static void tile(FoliosPainter painter, Identifier sprite, Info info, int u, int v, int w, int h, int x, int y, int width, int height, int argb) {
        for (int across = 0; across < width; across += w) {
            for (int down = 0; down < height; down += h) {
                // The last tile takes its source from the top-left of the region, so it is cropped
                // rather than squeezed.
                int cw = Math.min(w, width - across);
                int ch = Math.min(h, height - down);
                part(painter, sprite, info, u, v, cw, ch, x + across, y + down, cw, ch, argb);
            }
        }
    }

    /**
     * Coordinates are fractions of the whole texture; with a 32-wide image, u=4 and w=24 map to
     * 0.125 and 0.875.
     */
    private static void part(FoliosPainter painter, Identifier sprite, Info info, int u, int v, int w, int h, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) return;
        painter.texture(sprite, x, y, width, height,
                (float) u / info.width(), (float) v / info.height(),
                (float) (u + w) / info.width(), (float) (v + h) / info.height(), argb);
    }

    /**
     * The size from the image's header and the scaling from the
     * {@code .mcmeta} beside it; whatever can't be read falls back
     * to stretching the whole sprite.
     */
    private static Info read(Identifier sprite) {
        // This runs inside computeIfAbsent, so it must not touch INFO itself.
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Optional<Resource> png = resources.getResource(sprite);
        if (png.isEmpty()) {
            Folios.LOGGER.warn("The book sprite {} is missing", sprite);
            return Info.MISSING;
        }
        int width, height;
        try (InputStream stream = png.get().open(); DataInputStream data = new DataInputStream(stream)) {
            // PNG signature, IHDR length and tag come first, then width and height
            data.skipNBytes(16);
            // DataInputStream reads big-endian, which matches the order PNG stores its header
            // integers in.
            width = data.readInt();
            height = data.readInt();
        } catch (IOException e) {
            Folios.LOGGER.warn("Couldn't read the book sprite {}: {}", sprite, e.getMessage());
            return Info.MISSING;
        }
        // The metadata sits beside the image in the same namespace, under the image path plus
        // .mcmeta.
        Optional<Resource> meta = resources.getResource(sprite.withPath(sprite.getPath() + ".mcmeta"));
        // Without metadata the sprite keeps its real size and is stretched.
        if (meta.isEmpty()) return new Info(width, height, "stretch", 0, 0, 0, 0, true, false);
        try (Reader reader = new InputStreamReader(meta.get().open(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Only gui.scaling is read, and metadata without a gui object stretches.
            JsonObject scaling = json.has("gui") ? json.getAsJsonObject("gui").getAsJsonObject("scaling") : null;
            if (scaling == null) return new Info(width, height, "stretch", 0, 0, 0, 0, true, false);
            String type = scaling.get("type").getAsString();
            // Other types keep their name with zero borders; tile is then tiled by draw, and
            // unknown names are stretched.
            if (!type.equals("nine_slice")) return new Info(width, height, type, 0, 0, 0, 0, true, false);
            JsonElement border = scaling.get("border");
            int left, top, right, bottom;
            // The border is either one number for all four sides, so 3 gives 3 each, or an object
            // naming each side.
            if (border.isJsonPrimitive()) {
                left = top = right = bottom = border.getAsInt();
            } else {
                JsonObject sides = border.getAsJsonObject();
                left = sides.get("left").getAsInt();
                top = sides.get("top").getAsInt();
                right = sides.get("right").getAsInt();
                bottom = sides.get("bottom").getAsInt();
            }
            boolean stretch = scaling.has("stretch_inner") && scaling.get("stretch_inner").getAsBoolean();
            // The centre's source bounds run from the left and top borders to the far borders; a
            // 16x16 image with border 4 checks pixels 4 to 11 on each axis.
            return new Info(width, height, type, left, top, right, bottom, stretch, emptyCenter(png.get(), left, top, width - right, height - bottom));
        } catch (Exception e) {
            Folios.LOGGER.warn("Couldn't read the scaling of the book sprite {}: {}", sprite, e.getMessage());
            return new Info(width, height, "stretch", 0, 0, 0, 0, true, false);
        }
    }

    /**
     * Whether every pixel inside the given bounds is fully transparent,
     * so a nine-slice can skip drawing its centre. An empty region or
     * an unreadable image counts as not empty.
     */
    private static boolean emptyCenter(Resource png, int x0, int y0, int x1, int y1) {
        // The image is opened and decoded a second time here, and only for nine-slice sprites,
        // once per cache entry.
        try (InputStream stream = png.open()) {
            BufferedImage image = ImageIO.read(stream);
            // ImageIO returns null when no reader recognises the data.
            if (image == null) return false;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    // getRGB returns ARGB, so the top byte is alpha, and any non-zero alpha means
                    // the centre must be drawn.
                    if (image.getRGB(x, y) >>> 24 != 0) return false;
                }
            }
            // An empty region skips both loops and lands here; with border 8 on a 16-wide image,
            // x0 and x1 are both 8, so the answer is false.
            return x1 > x0 && y1 > y0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opaque white: draws the sprite with its own colours unchanged.
     */
    public static final int AS_IS = 0xFFFFFFFF;
}
