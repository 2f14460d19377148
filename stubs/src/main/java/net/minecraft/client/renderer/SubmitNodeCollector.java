// Stand-in for Minecraft's SubmitNodeCollector: receives the things to draw this frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    /** Submits geometry written by code, drawn later with the pose as it is now. */
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    /** Submits a line of text at a position in the pose's space. */
    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                    int light, int color, int backgroundColor, int outlineColor);

    /** Writes custom geometry's vertices once it is drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
