// Stand-in for Minecraft's ScreenRectangle: a rectangle in GUI coordinates.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Keeps its corner as two plain ints, where Minecraft's record keeps a ScreenPosition; building it
 * from four ints and reading left(), top(), right() and bottom() work alike in both.
 */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** The part both rectangles cover, or null when they do not overlap. */
    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int x0 = Math.max(left, other.left);
        int y0 = Math.max(top, other.top);
        int x1 = Math.min(right(), other.right());
        int y1 = Math.min(bottom(), other.bottom());
        return x0 < x1 && y0 < y1 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** The smallest rectangle holding this one's corners moved by {@code pose}. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), top, new Vector2f());
        Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), bottom(), new Vector2f());
        float x0 = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        float y0 = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        float x1 = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float y1 = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        int left = (int) Math.floor(x0);
        int top = (int) Math.floor(y0);
        return new ScreenRectangle(left, top, (int) Math.ceil(x1) - left, (int) Math.ceil(y1) - top);
    }
}
