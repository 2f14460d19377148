package net.lannetra.folios.api.client.page;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// The painting vocabulary a guide page draws with.
///
/// Coordinates are canvas-local; the implementation handles the mapping.
public interface GuidePainter {
    /// The font text is measured and drawn with.
    Font font();

    /// The palette this page paints with.
    GuidePalette palette();

    /// The page canvas width/height every coordinate is relative to; by default
    /// the authored 136x180.
    default int pageWidth() {
        return GuideLayout.PAGE_WIDTH;
    }

    default int pageHeight() {
        return GuideLayout.PAGE_HEIGHT;
    }

    /// The content band's right and bottom edges, derived from the page size:
    /// a [GuideLayout#MARGIN] short of the width and a [GuideLayout#FOOT] short
    /// of the height.
    default int contentRight() {
        return pageWidth() - GuideLayout.MARGIN;
    }

    default int contentBottom() {
        return pageHeight() - GuideLayout.FOOT;
    }

    /// The time in seconds that scenes animate on.
    float time();

    /// True when scene art should be painted flat, face-on.
    boolean flat();

    void fill(int x1, int y1, int x2, int y2, int color);

    void text(FormattedCharSequence line, int x, int y, int color);

    default void text(Component text, int x, int y, int argb) {
        text(text.getVisualOrderText(), x, y, argb);
    }

    /// Text centred at `centerX`, measured with the painter's own font.
    default void centeredText(Component text, int centerX, int y, int argb) {
        FormattedCharSequence line = text.getVisualOrderText();
        text(line, centerX - font().width(line) / 2, y, argb);
    }

    void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int tint);

    void item(ItemStack stack, int x, int y);

    /// Item with a colour; by default drawn opaque when its alpha is at least
    /// half, and skipped otherwise.
    default void item(ItemStack stack, int x, int y, int argb) {
        if ((argb >>> 24) >= 128) item(stack, x, y);
    }

    /// Draws a viewport's frame into the given rect.
    void scene(SceneViewport viewport, int x, int y, int width, int height);

    /// Draws the horizontal UV window `u0..u1` of the frame; by default the
    /// whole frame.
    default void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float u1) {
        scene(viewport, x, y, width, height);
    }

    /// Draws the UV window `u0..u1`, `v0..v1` of the frame with a colour. By
    /// default it only draws when the vertical window covers the full frame and
    /// the alpha is at least half.
    default void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        if ((argb >>> 24) >= 128 && v0 <= 0f && v1 >= 1f) scene(viewport, x, y, width, height, u0, u1);
    }

    /// Saves and restores the transform state.
    void push();

    void pop();

    void translate(float dx, float dy);

    void scale(float factor);

    /// Whether the pointer is over the given page-local rect.
    boolean hovered(int x, int y, int width, int height);

    /// Claims the `x,y,width,height` slot as a link to `target` and reports
    /// whether the pointer is over it.
    boolean link(int x, int y, int width, int height, String target);

    /// Claims the slot as a button that runs `pressed`, with an optional tooltip.
    boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable pressed);

    boolean drag(int x, int y, int width, int height, Drag drag);

    boolean scroll(int x, int y, int width, int height, Scroll scroll);

    @FunctionalInterface
    interface Drag {
        /// Relative gesture movement.
        void moved(float dx, float dy);
    }

    @FunctionalInterface
    interface Scroll {
        /// Wheel movement.
        void scrolled(double direction);
    }

    void tooltip(Component line);

    void tooltip(List<Component> lines);

    /// An item's tooltip.
    void tooltip(ItemStack stack);
}
