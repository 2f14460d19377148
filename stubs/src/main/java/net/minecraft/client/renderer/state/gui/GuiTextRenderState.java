// Stand-in for Minecraft's GuiTextRenderState: a run of text drawn in the GUI.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** The text at (x, y) under {@code pose}, in {@code color} (ARGB) over {@code backgroundColor} (0 for none). */
public class GuiTextRenderState {
    public final Font font;
    public final FormattedCharSequence text;
    public final Matrix3x2f pose;
    public final int x;
    public final int y;
    public final int color;
    public final int backgroundColor;
    public final boolean dropShadow;
    public final @Nullable ScreenRectangle scissor;

    public GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2f pose, int x, int y, int color,
                              int backgroundColor, boolean dropShadow, @Nullable ScreenRectangle scissor) {
        this.font = font;
        this.text = text;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.dropShadow = dropShadow;
        this.scissor = scissor;
    }

    /** The characters of the text, without styles. */
    public String string() {
        StringBuilder string = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            string.appendCodePoint(codePoint);
            return true;
        });
        return string.toString();
    }

    @Override
    public String toString() {
        return "text '" + string() + "' at " + x + "," + y + " color " + Integer.toHexString(color);
    }
}
