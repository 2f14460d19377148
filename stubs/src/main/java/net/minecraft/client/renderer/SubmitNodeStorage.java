// Stand-in for Minecraft's SubmitNodeStorage: a SubmitNodeCollector that keeps what is submitted until it is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Only custom geometry and text are stored, each in one flat list in submission order; Minecraft's
 * storage also accepts models, items and other kinds.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<CustomGeometry> customGeometry = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        customGeometry.add(new CustomGeometry(pose.last().copy(), type, renderer));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                           int light, int color, int backgroundColor, int outlineColor) {
        texts.add(new Text(pose.last().copy(), x, y, text, dropShadow, mode, light, color, backgroundColor, outlineColor));
    }

    /** The custom geometry submitted since the last {@link #clear()}. */
    public List<CustomGeometry> customGeometry() {
        return customGeometry;
    }

    /** The text submitted since the last {@link #clear()}. */
    public List<Text> texts() {
        return texts;
    }

    public void clear() {
        customGeometry.clear();
        texts.clear();
    }

    public record CustomGeometry(PoseStack.Pose pose, RenderType type, CustomGeometryRenderer renderer) {}

    public record Text(PoseStack.Pose pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                       int light, int color, int backgroundColor, int outlineColor) {}
}
