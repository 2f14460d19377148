package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Passes an item's submissions on to the world's collector as a page item: tinted by the painter's
 * colour, and lit as the page it lies on rather than as it faces the camera.
 */
final class PageItemCollector implements SubmitNodeCollector {
    private final SubmitNodeCollector collector;
    private final int argb;
    private final Matrix3f light;

    /**
     * @param collector where the submissions go.
     * @param argb      the tint multiplied into every colour, {@code -1} for none.
     * @param light     turns each normal as given into the normal the item is lit with.
     */
    PageItemCollector(SubmitNodeCollector collector, int argb, Matrix3f light) {
        this.collector = collector;
        this.argb = argb;
        this.light = light;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        collector.submitCustomGeometry(pose, type, (last, consumer) -> renderer.render(last, new Relit(consumer)));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode,
                           int light, int color, int backgroundColor, int outlineColor) {
        collector.submitText(pose, x, y, text, dropShadow, mode, light, tint(color), backgroundColor, outlineColor);
    }

    /** A colour with the tint multiplied in, channel by channel. */
    private int tint(int color) {
        if (argb == -1) return color;
        int alpha = (color >>> 24) * (argb >>> 24) / 255;
        int red = ((color >> 16) & 0xFF) * ((argb >> 16) & 0xFF) / 255;
        int green = ((color >> 8) & 0xFF) * ((argb >> 8) & 0xFF) / 255;
        int blue = (color & 0xFF) * (argb & 0xFF) / 255;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /** Tints the colours and turns the normals of the vertices written through it. */
    private final class Relit implements VertexConsumer {
        private final VertexConsumer consumer;
        private final Vector3f normal = new Vector3f();

        Relit(VertexConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            consumer.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            consumer.setColor(tint(color));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            consumer.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            consumer.setOverlay(overlay);
            return this;
        }

        @Override
        public VertexConsumer setLight(int packed) {
            consumer.setLight(packed);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            light.transform(normal.set(x, y, z));
            if (normal.lengthSquared() > 0.0F) normal.normalize();
            consumer.setNormal(normal.x, normal.y, normal.z);
            return this;
        }
    }
}
