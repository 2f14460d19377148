package net.lannetra.folios.internal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.paint.WorldPainter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The cover's emblem: a diamond in a darkened accent colour with an icon
 * fitted inside, drawn under world lighting.
 */
public final class CoverEmblem {

    /** The share of the diamond's diagonal the icon is fitted into. */
    private static final float ICON_SHARE = 0.75F;

    /** The depth of an item icon relative to its size. */
    private static final float DEPTH = 0.04F;

    private CoverEmblem() {
    }

    /**
     * Draws the diamond and the icon on the plane. The icon is either a
     * texture quad or an item model.
     */
    public static void draw(PoseStack poseStack, SubmitNodeCollector collector,
                            int light, FoliosIcon icon, float side, float scale, int accent) {
        // The diamond: the accent colour darkened toward black.
        float half = side / (float) Math.sqrt(2);
        // The accent is forced opaque before being mixed with black at 0.55.
        int edge = FoliosPalette.mix(0xFF000000 | accent, 0xFF000000, 0.55F);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WorldPainter.WHITE), (pose, vertexConsumer) -> {
            // Every vertex samples the texture's centre, so the vertex colour gives the fill; z
            // 0.005 lifts it off the cover plane.
            vertex(vertexConsumer, pose, 0, -half, 0.005F, 0.5F, 0.5F, edge, light);
            vertex(vertexConsumer, pose, half, 0, 0.005F, 0.5F, 0.5F, edge, light);
            vertex(vertexConsumer, pose, 0, half, 0.005F, 0.5F, 0.5F, edge, light);
            vertex(vertexConsumer, pose, -half, 0, 0.005F, 0.5F, 0.5F, edge, light);
        });

        // The icon's size: a share of the diamond's diagonal, scaled.
        float span = side * (float) Math.sqrt(2) * ICON_SHARE * scale;
        if (icon.texture() != null) {
            float halfSpan = span / 2;
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(icon.texture()), (pose, vertexConsumer) -> {
                // Colour -1 is opaque white, leaving the texture's colours as they are; z 0.01
                // keeps the icon in front of the diamond.
                vertex(vertexConsumer, pose, -halfSpan, -halfSpan, 0.01F, 0, 1, -1, light);
                vertex(vertexConsumer, pose, halfSpan, -halfSpan, 0.01F, 1, 1, -1, light);
                vertex(vertexConsumer, pose, halfSpan, halfSpan, 0.01F, 1, 0, -1, light);
                vertex(vertexConsumer, pose, -halfSpan, halfSpan, 0.01F, 0, 0, -1, light);
            });
        } else if (icon.stack() != null) {
            // Items that change over time advance once per second of wall-clock time.
            ItemStack item = icon.stack().at(Util.getMillis() / 1000F);
            if (item.isEmpty()) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            ItemStackRenderState emblem = new ItemStackRenderState();
            minecraft.getItemModelResolver().updateForTopItem(emblem, item,
                    ItemDisplayContext.GUI, minecraft.level, null, 0);
            // Pushed and popped so the caller's pose comes back unchanged.
            poseStack.pushPose();
            // Flattened and lifted so the model sits just in front of the diamond.
            poseStack.translate(0, 0, 0.01F + span * DEPTH / 2);
            poseStack.scale(span, span, span * DEPTH);
            emblem.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int colour, int light) {
        buffer.addVertex(pose, x, y, z).setColor(colour).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, 1);
    }
}
