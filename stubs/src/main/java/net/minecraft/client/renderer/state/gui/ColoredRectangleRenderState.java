// Stand-in for Minecraft's ColoredRectangleRenderState: a filled rectangle, plain or a vertical gradient.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** The rectangle (x0, y0)-(x1, y1) under {@code pose}, {@code topColor} at the top fading to {@code bottomColor} (ARGB). */
public record ColoredRectangleRenderState(Matrix3x2f pose, int x0, int y0, int x1, int y1, int topColor, int bottomColor,
                                          @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
        implements GuiElementRenderState {
}
