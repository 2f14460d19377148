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
 * The whole drawing surface a page has.
 *
 * <p>Coordinates are local to the page's top-left; the implementation supplies the origin, scale and
 * scissor the current render needs.
 */
public interface GuidePainter {

    Font font();

    GuidePalette palette();

    /** Time in seconds, for animation without a per-page ticker. */
    float time();

    /** Whether to draw flat pixels. */
    boolean flat();

    void fill(int x1, int y1, int x2, int y2, int argb);

    /** Text with its top-left at ({@code x},{@code y}). */
    void text(FormattedCharSequence text, int x, int y, int argb);

    default void text(Component text, int x, int y, int argb) {
        text(text.getVisualOrderText(), x, y, argb);
    }

    /** Text centered on {@code centerX}. */
    default void centeredText(Component text, int centerX, int y, int argb) {
        FormattedCharSequence line = text.getVisualOrderText();
        text(line, centerX - font().width(line) / 2, y, argb);
    }

    /**
     * An image. The region is UV within the texture; a whole image is {@code u0=v0=0, u1=v1=1}.
     */
    void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int tint);

    /** One item, no decorations. */
    void item(ItemStack stack, int x, int y);

    /** As {@link #item}, but draws nothing below {@code argb}'s alpha 128 so a faded-out page leaves no ghosts. */
    default void item(ItemStack stack, int x, int y, int argb) {
        if (argb >>> 24 >= 128) item(stack, x, y);
    }

    /** A live 3D frame from a scene, sized in page pixels. */
    void scene(SceneViewport viewport, int x, int y, int width, int height);

    /** A horizontal range {@code u0..u1} of the viewport's color; by default draws the whole viewport. */
    default void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float u1) {
        scene(viewport, x, y, width, height);
    }

    /**
     * As {@link #scene(SceneViewport, int, int, int, int, float, float)} with UV {@code (u0,v0)..(u1,v1)}; by
     * default draws only when the tint's alpha is at least 128 and the full height is covered.
     */
    default void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int tint) {
        if (tint >>> 24 >= 128 && v0 <= 0 && v1 >= 1) scene(viewport, x, y, width, height, u0, u1);
    }

    /** Starts a transform ended by {@link #pop()}. */
    void push();

    void pop();

    /** Offsets everything until the matching {@link #pop()}. */
    void translate(float dx, float dy);

    /** Scales everything from its origin until the matching {@link #pop()}. */
    void scale(float factor);

    /** Whether the pointer is over an area. */
    boolean hovered(int x, int y, int width, int height);

    /** A link over an area; returns whether the pointer was over the area. */
    boolean link(int x, int y, int width, int height, String url);

    /** Runs {@code onClick} when an area is clicked. */
    boolean action(int x, int y, int width, int height, @Nullable Component tooltip, Runnable onClick);

    /** Runs {@code onDrag} with the pointer's motion while held over an area. */
    boolean drag(int x, int y, int width, int height, Drag onDrag);

    /** Wheel over an area. */
    boolean scroll(int x, int y, int width, int height, Scroll onScroll);

    /** A tooltip for the area the pointer rests on. */
    void tooltip(Component text);

    void tooltip(List<Component> lines);

    /** An item's tooltip. */
    void tooltip(ItemStack stack);

    @FunctionalInterface
    interface Drag {
        void moved(float mouseX, float mouseY);
    }

    @FunctionalInterface
    interface Scroll {
        void scrolled(double amount);
    }
}
