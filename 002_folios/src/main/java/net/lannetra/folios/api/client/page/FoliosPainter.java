package net.lannetra.folios.api.client.page;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The surface a page element draws onto, in page coordinates
 */
public interface FoliosPainter {

    /**
     * The font the page's words are measured and drawn with.
     *
     * @return the font.
     */
    Font font();

    /**
     * The colors the guide prints with.
     *
     * @return the palette.
     */
    FoliosPalette palette();

    /**
     * The page's width.
     *
     * @return the page width in pixels.
     */
    default int pageWidth() {
        // Painters for larger pages must override this and pageHeight. Otherwise contentRight and
        // contentBottom report minimum-page edges.
        return FoliosLayout.PAGE_WIDTH;
    }

    /**
     * The page's height.
     *
     * @return the page height in pixels.
     */
    default int pageHeight() {
        return FoliosLayout.PAGE_HEIGHT;
    }

    /**
     * The rightmost content x - the mirrored gutter's edge.
     *
     * @return the right content edge.
     */
    default int contentRight() {
        // 124 at the default width.
        return pageWidth() - FoliosLayout.MARGIN;
    }

    /**
     * The lowest y content reaches: the page height less the foot.
     *
     * @return the bottom content boundary.
     */
    default int contentBottom() {
        // 157 at the default height.
        return pageHeight() - FoliosLayout.FOOT;
    }

    /**
     * The animation clock
     *
     * @return the animation clock in seconds.
     */
    float time();

    /**
     * The animation clock held to steps of {@code interval} seconds, landing on the middle of each step
     *
     * @param interval the step size in seconds.
     * @return the stepped clock.
     */
    default float time(final float interval) {
        // The interval must be nonzero; zero yields NaN. With a step of 0.5 and a clock at 1.3,
        // floor(2.6) = 2, so the result is 2.5 * 0.5 = 1.25.
        return ((float) Math.floor(time() / interval) + 0.5f) * interval;
    }

    /**
     * Whether the surface draws flat
     *
     * @return {@code true} for a flat surface.
     */
    boolean flat();

    /**
     * Fills a rectangle from {@code x0, y0} to {@code x1, y1}
     *
     * @param x0 left edge.
     * @param y0 top edge.
     * @param x1 right edge.
     * @param y1 bottom edge.
     * @param color the fill color as ARGB.
     */
    void fill(int x0, int y0, int x1, int y1, int color);

    /**
     * Draws an ordered run at {@code x, y}, left-aligned
     *
     * @param text the ordered sequence to render.
     * @param x the left edge of the drawn run.
     * @param y the top edge of the drawn run.
     * @param color the text color as ARGB.
     */
    void text(FormattedCharSequence text, int x, int y, int color);

    /**
     * Draws text at {@code x, y}, left-aligned
     *
     * @param text content to render.
     * @param x the left edge of the drawn run.
     * @param y the top edge of the drawn run.
     * @param color the text color as ARGB.
     */
    default void text(final Component text, final int x, final int y, final int color) {
        // Converts to visual order so bidirectional text draws in display order.
        text(text.getVisualOrderText(), x, y, color);
    }

    /**
     * Draws text at {@code centerX, y}, centered on the point
     *
     * @param text content to render.
     * @param centerX the horizontal center of the drawn run.
     * @param y the top edge of the drawn run.
     * @param color the text color as ARGB.
     */
    default void centeredText(final Component text, final int centerX, final int y, final int color) {
        final FormattedCharSequence sequence = text.getVisualOrderText();
        // Integer halving puts a run of odd width half a pixel left. A 41-pixel run starts 20
        // pixels left of center.
        text(sequence, centerX - font().width(sequence) / 2, y, color);
    }

    /**
     * Draws a region of a texture into a rectangle
     *
     * @param texture the texture to sample.
     * @param x left edge.
     * @param y top edge.
     * @param width the rectangle's width.
     * @param height the rectangle's height.
     * @param u0 the u texture coordinate at the left edge.
     * @param v0 the v texture coordinate at the top edge.
     * @param u1 the u texture coordinate at the right edge.
     * @param v1 the v texture coordinate at the bottom edge.
     * @param argb the tint color as ARGB.
     */
    void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb);

    /**
     * Draws an item at {@code x, y}
     *
     * @param stack stack to draw.
     * @param x the left edge of the drawn icon.
     * @param y the top edge of the drawn icon.
     */
    void item(ItemStack stack, int x, int y);

    /**
     * Draws an item at {@code x, y} with a color; by default the item is drawn only when the color's alpha is at
     * least half
     *
     * @param stack stack to draw.
     * @param x the left edge of the drawn icon.
     * @param y the top edge of the drawn icon.
     * @param argb the color as ARGB.
     */
    default void item(final ItemStack stack, final int x, final int y, final int argb) {
        // The unsigned shift reads alpha as 0 to 255, so high alphas are not taken as negative.
        // Below 128 the item is skipped, and the color is otherwise not applied.
        if (argb >>> 24 >= 128) item(stack, x, y);
    }

    /**
     * Draws an item in a quieter form; by default the same as {@link #item(ItemStack, int, int)}
     *
     * @param stack item to draw.
     * @param x the left edge of the drawn icon.
     * @param y the top edge of the drawn icon.
     */
    default void quietItem(final ItemStack stack, final int x, final int y) {
        // Overrides may draw a quieter form; this default is identical to a plain item.
        item(stack, x, y);
    }

    /**
     * Draws an item's silhouette in a flat color at {@code x, y}; by default draws nothing
     *
     * @param stack the stack to silhouette.
     * @param x the left edge of the drawn icon.
     * @param y the top edge of the drawn icon.
     * @param color the color to draw the silhouette in.
     */
    default void silhouette(final ItemStack stack, final int x, final int y, final int color) {}

    /**
     * Draws a scene viewport
     *
     * @param viewport the viewport to draw.
     * @param x the left edge of the drawn scene.
     * @param y the top edge of the drawn scene.
     * @param width the drawn width.
     * @param height the drawn height.
     */
    void scene(SceneViewport viewport, int x, int y, int width, int height);

    /**
     * Draws a scene cropped horizontally; by default the crop is ignored
     *
     * @param viewport the viewport to draw.
     * @param x the left edge of the drawn scene.
     * @param y the top edge of the drawn scene.
     * @param width the drawn width.
     * @param height the drawn height.
     * @param u0 left edge of the cropped u range.
     * @param u1 right edge.
     */
    default void scene(final SceneViewport viewport, final int x, final int y, final int width, final int height,
                       final float u0, final float u1) {
        // The default ignores the crop and draws the whole scene.
        scene(viewport, x, y, width, height);
    }

    /**
     * Draws a scene with both axes cropped and a color; by default it draws only when the color's alpha is at least
     * half and the vertical range is not cropped
     *
     * @param viewport the viewport to draw.
     * @param x the left edge of the drawn scene.
     * @param y the top edge of the drawn scene.
     * @param width the drawn width.
     * @param height the drawn height.
     * @param u0 left edge of the cropped u range.
     * @param v0 top edge of the cropped v range.
     * @param u1 right edge.
     * @param v1 bottom edge.
     * @param argb the color as ARGB.
     */
    default void scene(final SceneViewport viewport, final int x, final int y, final int width, final int height,
                       final float u0, final float v0, final float u1, final float v1, final int argb) {
        // Any vertical crop skips the draw entirely rather than drawing uncropped. The horizontal
        // crop passes on, and the color only gates the draw.
        if (argb >>> 24 >= 128 && v0 <= 0f && v1 >= 1f) scene(viewport, x, y, width, height, u0, u1);
    }

    /**
     * Confines the draws to a rectangle while the action runs; by default it does not clip
     *
     * @param x left edge.
     * @param y top edge.
     * @param width the rectangle's width.
     * @param height the rectangle's height.
     * @param action the draws to make.
     */
    default void clip(final int x, final int y, final int width, final int height, final Runnable action) {
        // Without clipping, the action still runs exactly once.
        action.run();
    }

    /**
     * Saves the current transform.
     */
    void push();

    /** Restores the transform {@link #push} saved. */
    void pop();

    /**
     * Moves the drawn origin.
     *
     * @param x horizontal translation in pixels.
     * @param y vertical translation in pixels.
     */
    void translate(float x, float y);

    /**
     * Scales the drawn parts about the current origin.
     *
     * @param factor scale multiplier; 1 is identity.
     */
    void scale(float factor);

    /**
     * Reports whether the pointer rests inside a rectangle
     *
     * @param x left edge of the rectangle.
     * @param y top edge of the rectangle.
     * @param width width of the rectangle.
     * @param height height of the rectangle.
     * @return {@code true} if the pointer is inside the rectangle.
     */
    boolean hovered(int x, int y, int width, int height);

    /**
     * Makes a rectangle a link to a target.
     *
     * @param x left edge of the rectangle.
     * @param y top edge of the rectangle.
     * @param width width of the rectangle.
     * @param height height of the rectangle.
     * @param url the link target.
     * @return the surface's result for the region.
     */
    boolean link(int x, int y, int width, int height, String url);

    /**
     * Makes a rectangle an action that runs a click handler, with optional details.
     *
     * @param x left edge of the rectangle.
     * @param y top edge of the rectangle.
     * @param width width of the rectangle.
     * @param height height of the rectangle.
     * @param details details for the action, or {@code null}.
     * @param onClick runnable to execute.
     * @return the surface's result for the region.
     */
    boolean action(int x, int y, int width, int height, @Nullable Component details, Runnable onClick);

    /**
     * Receives drag movement.
     */
    @FunctionalInterface
    interface Drag {

        /**
         * Applies a drag movement.
         *
         * @param dx horizontal movement.
         * @param dy vertical movement.
         */
        void moved(float dx, float dy);
    }

    /**
     * Makes a rectangle a drag region.
     *
     * @param x left edge.
     * @param y top edge.
     * @param width the rectangle's width.
     * @param height the rectangle's height.
     * @param onDrag the drag receiver.
     * @return the surface's result for the region.
     */
    boolean drag(int x, int y, int width, int height, Drag onDrag);

    /**
     * Receives scroll amounts.
     */
    @FunctionalInterface
    interface Scroll {

        /**
         * Applies a scroll amount.
         *
         * @param clicks the scroll amount.
         */
        void scrolled(double clicks);
    }

    /**
     * Makes a rectangle a scroll region.
     *
     * @param x left edge.
     * @param y top edge.
     * @param width the rectangle's width.
     * @param height the rectangle's height.
     * @param onScroll the scroll receiver.
     * @return the surface's result for the region.
     */
    boolean scroll(int x, int y, int width, int height, Scroll onScroll);

    /**
     * Shows a tooltip line.
     *
     * @param text tooltip line.
     */
    void tooltip(Component text);

    /**
     * Shows tooltip lines.
     *
     * @param lines tooltip lines.
     */
    void tooltip(List<Component> lines);

    /**
     * Shows an item's tooltip.
     *
     * @param stack the item whose tooltip to show.
     */
    void tooltip(ItemStack stack);
}
