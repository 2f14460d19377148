// Stand-in for Minecraft's BlitRenderState: a textured quad in the GUI.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** The quad (x0, y0)-(x1, y1) under {@code pose}, sampling u0..u1 across and v0..v1 down, tinted by {@code color} (ARGB). */
public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
                              int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color,
                              @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
        implements GuiElementRenderState {
}
