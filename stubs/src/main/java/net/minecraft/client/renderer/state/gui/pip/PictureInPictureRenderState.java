// Stand-in for Minecraft's PictureInPictureRenderState: a GUI region rendered separately, then blitted in.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** The region (x0, y0)-(x1, y1), drawn at {@code scale}. */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    @Nullable ScreenRectangle scissorArea();

    @Nullable ScreenRectangle bounds();

    default Matrix3x2f pose() {
        return new Matrix3x2f();
    }
}
