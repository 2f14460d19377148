// Stand-in for Minecraft's FeatureRenderDispatcher: draws (here: runs the geometry writers and discards the vertices, and keeps the texts) what was submitted to a SubmitNodeStorage.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private List<SubmitNodeStorage.Text> drawnTexts = List.of();

    /** Runs every submitted geometry writer, keeps the texts, then empties the storage. */
    public void renderAllFeatures(SubmitNodeStorage storage) {
        drawnTexts = List.copyOf(storage.texts());
        Discard discard = new Discard();
        for (SubmitNodeStorage.CustomGeometry geometry : storage.customGeometry())
            geometry.renderer().render(geometry.pose(), discard);
        storage.clear();
    }

    /** The texts the last {@link #renderAllFeatures} drew. */
    public List<SubmitNodeStorage.Text> drawnTexts() {
        return drawnTexts;
    }

    /** Takes vertices and keeps nothing. */
    private static final class Discard implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
