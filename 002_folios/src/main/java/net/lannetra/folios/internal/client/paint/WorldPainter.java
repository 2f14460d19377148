/*
 * Draws book pages into the 3D world by turning the painter's flat drawing calls into quads on the
 * current pose stack. Solid fills are queued in a float buffer and sent as one custom geometry
 * batch when end() runs, while text, textures, scenes and items are submitted right away. Each
 * call takes a slightly larger depth from next(), so later drawing sits in front of earlier
 * drawing. An optional Surface bends the page: coordinates are mapped onto it and quads are split
 * into strips at its step spacing. The constructor pushes a pose that end() pops, so every painter
 * must be ended once.
 */
package net.lannetra.folios.internal.client.paint;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.FoliosSession;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class WorldPainter extends AbstractPainter {
    public static final Identifier WHITE = Folios.rl("textures/book/white.png");

    /**
     * Depth added per drawn element by next(); it keeps stacked fills, text and pictures from
     * fighting for the same depth.
     */
    private static final float DEPTH = 0.004F;
    private static final float ITEM_LIFT = 0.45F;
    private static final float ITEM_DEPTH = 0.6F;
    /**
     * Items are lifted ITEM_LIFT in front of the current depth and then scaled by ITEM_DEPTH along
     * z.
     */
    public static final float HEIGHT = 1.8F;
    private static final float SURFACE_LIFT = 0.15F;

    private final PoseStack pose;
    private final SubmitNodeCollector collector;
    private final int light;
    private final @Nullable Surface surface;

    // four corners of x, y, z plus one packed color
    private final static int STRIDE = 4 * 3 + 1;
    /**
     * Queued fill quads, STRIDE floats each, doubled when full and drained by flush().
     */
    private float[] shapes = new float[32 * STRIDE];
    private int shapeCount;
    private final Vector3f scratch = new Vector3f();
    private final Vector3f along = new Vector3f();
    private final Vector3f out = new Vector3f();

    /**
     * Starts above zero so content sits in front of paper, which is always drawn at z 0.
     */
    private float depth = 0.02F;
    /**
     * Highest front depth of any item drawn so far; above() uses it to put overlays over items.
     */
    private float itemTop;
    /**
     * When set by lightAs, every vertex gets this fixed normal instead of the pose-transformed +Z.
     */
    private @Nullable Vector3f normal;
    private boolean printing;

    public WorldPainter(PoseStack pose, SubmitNodeCollector collector, int light, FoliosPalette palette, FoliosSession session, Navigator navigator, float elapsed, float pointerX, float pointerY, List<Hit> hits) {
        this(pose, collector, light, palette, session, navigator, elapsed, pointerX, pointerY, hits, null);
    }

    public WorldPainter(PoseStack pose, SubmitNodeCollector collector, int light, FoliosPalette palette, FoliosSession session, Navigator navigator, float elapsed, float pointerX, float pointerY, List<Hit> hits, @Nullable Surface surface) {
        super(palette, session, navigator, elapsed, pointerX, pointerY, hits);
        this.pose = pose;
        this.collector = collector;
        this.light = light;
        this.surface = surface;
        // Balanced by the popPose in end().
        pose.pushPose();
    }

    public WorldPainter lightAs(Vector3f normal) {
        this.normal = new Vector3f(normal);
        return this;
    }

    public void printing(boolean printing) {
        this.printing = printing;
    }

    @Override
    public int pageWidth() {
        // Outside printing mode the page is a fixed 136 by 180 units.
        return printing ? super.pageWidth() : 136;
    }

    @Override
    public int pageHeight() {
        return printing ? super.pageHeight() : 180;
    }

    /**
     * Fills queued before this call are only submitted here, so skipping end() loses them and
     * leaves the pose stack one level deep.
     */
    public void end() {
        flush();
        pose.popPose();
    }

    @Override
    public boolean flat() {
        return false;
    }

    @Override
    public void above(Runnable draw) {
        final float before = depth;
        // Raises depth to at least the top of any item so far, then restores it; drawing after
        // this call is not kept in front.
        depth = Math.max(depth, itemTop);
        draw.run();
        depth = before;
    }

    private float next() {
        depth += DEPTH;
        return depth;
    }

    public interface Surface {
        void place(float px, float py, float depth, Vector3f out);

        void axes(float px, Vector3f tangent, Vector3f normal);

        float step();
    }

    /**
     * Static, so all painters share this buffer; it holds five ints per fill: x0, y0, x1, y1 and
     * colour.
     */
    private static int[] recorded = new int[4096];

    /**
     * -1 means not recording; zero or more is the next free slot in recorded while baked() runs
     * its draw.
     */
    private int recording = -1;

    /**
     * On a curved surface recording is skipped and the draw runs directly. Otherwise fills made by
     * draw are captured; if BakedFills supplies a prepared image for the site it is drawn as one
     * cutout in their place, or else the captured fills are replayed as queued quads. The finally
     * block resets recording even when draw throws.
     */
    public void baked(String site, Runnable draw) {
        if (surface != null) {
            draw.run();
            return;
        }

        this.recording = 0;
        final int count;
        try {
            draw.run();
        } finally {
            count = this.recording;
            this.recording = -1;
        }

        final BakedFills.Site baked = BakedFills.site(site, recorded, count, false);
        if (baked != null) {
            cutout(baked.id, baked.x0, baked.y0, baked.width, baked.height, 0, 0, 1, 1, -1);
            return;
        }
        for (int at = 0; at < count; at += 5) {
            shape(recorded[at], recorded[at + 1], recorded[at + 2], recorded[at + 3], next(), recorded[at + 4]);
        }
    }

    public void paper(float x0, float y0, float x1, float y1, int color) {
        // Paper sits at z 0, under everything that next() places.
        shape(x0, y0, x1, y1, 0, color);
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted rectangles and fully transparent colours draw nothing.
        if (x1 <= x0 || y1 <= y0 || argb >>> 24 == 0) return;
        final int alpha = argb >>> 24;
        // A fill that is not fully opaque is mixed with the opaque paper colour by alpha/255
        // (alpha 128 gives a weight of about 0.502). This puts a solid colour into the cutout
        // batch.
        final int color = alpha >= 255 ? argb : FoliosPalette.mix(palette.paper() | 0xFF000000, argb | 0xFF000000, alpha / 255f);

        if (this.recording >= 0) {
            if (recording + 5 > recorded.length) recorded = Arrays.copyOf(recorded, recorded.length * 2);
            recorded[recording++] = x0;
            recorded[recording++] = y0;
            recorded[recording++] = x1;
            recorded[recording++] = y1;
            recorded[recording++] = color;
            return;
        }

        // On a surface the page coordinates go through pageX/pageY before the surface places them.
        if (surface == null) shape(x0, y0, x1, y1, next(), color);
        else shape(pageX(x0), pageY(y0), pageX(x1), pageY(y1), next(), color);
    }

    /**
     * Queues one quad per strip from cuts(). Corners go top-left, top-right, bottom-right,
     * bottom-left (y1 before y0), followed by the colour's bits stored as a float.
     */
    private void shape(float x0, float y0, float x1, float y1, float z, int color) {
        final Matrix4f matrix = pose.last().pose();
        final float[] cuts = cuts(x0, x1);
        for (int strip = 0; strip + 1 < cuts.length; strip++) {
            final float left = cuts[strip];
            final float right = cuts[strip + 1];

            // Makes sure one more STRIDE-sized slot fits before the corners are written.
            if (shapes.length < (shapeCount + 1) * STRIDE) shapes = Arrays.copyOf(shapes, shapes.length * 2);
            int at = shapeCount * STRIDE;
            at = corner(matrix, left, y1, z, at);
            at = corner(matrix, right, y1, z, at);
            at = corner(matrix, right, y0, z, at);
            at = corner(matrix, left, y0, z, at);
            shapes[at] = Float.intBitsToFloat(color);
            shapeCount++;
        }
    }

    /**
     * Splits [x0, x1] at each multiple of the surface step strictly inside it, so each strip can
     * follow the curve. With step 10 and x0=3, x1=27: first=1, last=2, giving {3, 10, 20, 27}.
     * With x0=10, floor(1)+1=2, so 10 is not repeated. Flat pages, or x1 <= x0, return just the
     * two ends.
     */
    private float[] cuts(float x0, float x1) {
        if (surface == null || x1 <= x0) return new float[] { x0, x1 };
        final float step = surface.step();
        final int first = (int) Math.floor(x0 / step) + 1;
        final int last = (int) Math.ceil(x1 / step) - 1;

        final float[] cuts = new float[Math.max(0, last - first + 1) + 2];
        cuts[0] = x0;
        for (int index = first; index <= last; index++) {
            cuts[index - first + 1] = index * step;
        }
        cuts[cuts.length - 1] = x1;
        return cuts;
    }

    /**
     * Adds the fold line as an extra cut only when it lies strictly inside the span and is not
     * within 1e-3 of an existing cut, then sorts so strips stay in order.
     */
    private static float[] withCut(float[] cuts, float at) {
        if (at <= cuts[0] || at >= cuts[cuts.length - 1]) return cuts;
        for (float cut : cuts) {
            if (Math.abs(cut - at) < 1e-3f) return cuts;
        }
        float[] more = Arrays.copyOf(cuts, cuts.length + 1);
        more[more.length - 1] = at;
        Arrays.sort(more);
        return more;
    }

    /**
     * Positions are moved through the current pose when queued, so a later pose change does not
     * move quads already in the buffer.
     */
    private int corner(Matrix4f matrix, float x, float y, float z, int at) {
        if (surface != null) surface.place(x, y, z, scratch);
        else scratch.set(x, y, z);
        matrix.transformPosition(scratch);
        shapes[at] = scratch.x;
        shapes[at + 1] = scratch.y;
        shapes[at + 2] = scratch.z;
        return at + 3;
    }

    private void flush() {
        if (shapeCount == 0) return;
        // Copied and the counter cleared because the callback may run after this returns, and
        // later fills reuse shapes.
        final float[] drawn = Arrays.copyOf(shapes, shapeCount * STRIDE);
        final int count = shapeCount;
        shapeCount = 0;

        final int light = this.light;
        final Vector3f normal = this.normal;
        // Every queued quad is drawn with the plain white texture at its centre UV, so the vertex
        // colour alone gives the fill colour.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(WHITE), (last, consumer) -> {
            for (int shape = 0; shape < count; shape++) {
                int base = shape * STRIDE;
                int color = Float.floatToRawIntBits(drawn[base + 3 * 4]);
                for (int corner = 0; corner < 4; corner++) {
                    int at = base + corner * 3;
                    VertexConsumer vertex = consumer.addVertex(drawn[at], drawn[at + 1], drawn[at + 2])
                            .setColor(color).setUv(0.5F, 0.5F)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light);
                    if (normal != null) vertex.setNormal(normal.x, normal.y, normal.z);
                    else vertex.setNormal(last, 0.0F, 0.0F, 1.0F);
                }
            }
        });
    }

    /**
     * Moves the pose to the surface point and turns it so local x runs along the surface tangent,
     * y stays upward and z follows the surface normal. The JOML constructor takes columns, so
     * along and out become the first and third axes.
     */
    private void onSurface(Surface s, float sx, float sy, float depth) {
        s.place(sx, sy, depth, this.scratch);
        s.axes(sx, along, out);

        pose.translate(scratch.x, scratch.y, scratch.z);
        pose.mulPose(new Matrix4f(
                along.x, along.y, along.z, 0,
                0, 1, 0, 0,
                out.x, out.y, out.z, 0,
                0, 0, 0, 1
        ));
    }

    @Override
    public void text(FormattedCharSequence text, int x, int y, int argb) {
        // A colour with zero alpha is treated as fully opaque here, unlike fill(), which skips it.
        final int color = argb >>> 24 == 0 ? argb | 0xFF000000 : argb;
        final float z = next();

        final Surface s = this.surface;
        // On a flat page the whole string is submitted at once, pushed forward to this element's
        // depth.
        if (s == null) {
            pose.pushPose();
            pose.translate(0, 0, z);
            collector.submitText(pose, x, y, text, false, Font.DisplayMode.NORMAL, light, color, 0, 0);
            pose.popPose();
            return;
        }

        // On a surface each glyph is placed and turned separately at its own x so the line follows
        // the curve. Spaces only move the pen, and the array lets the lambda keep the running
        // advance.
        final float scale = pageScale();
        final float[] advance = { 0 };
        final float top = pageY(y);
        final float lifted = z + SURFACE_LIFT;
        text.accept((position, style, codepoint) -> {
            FormattedCharSequence glyph = FormattedCharSequence.codepoint(codepoint, style);
            float width = font.width(glyph);
            if (codepoint != ' ') {
                pose.pushPose();
                onSurface(s, pageX(x + advance[0]), top, lifted);
                pose.scale(scale, scale, 1);
                collector.submitText(pose, 0, 0, glyph, false, Font.DisplayMode.NORMAL, light, color, 0, 0);
                pose.popPose();
            }
            advance[0] += width;
            return true;
        });
    }

    @Override
    public void texture(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        picture(RenderTypes.entityTranslucent(texture), x, y, width, height, u0, v0, u1, v1, argb);
    }

    public void cutout(Identifier texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        // Alpha is forced to full for cutout drawing.
        picture(RenderTypes.entityCutout(texture), x, y, width, height, u0, v0, u1, v1, argb | 0xFF000000);
    }

    private void picture(RenderType type, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        final float z = next();
        float x0 = surface == null ? x : pageX(x);
        float y0 = surface == null ? y : pageY(y);
        float x1 = surface == null ? x + width : pageX(x + width);
        float y1 = surface == null ? y + height : pageY(y + height);
        picture(type, x0, y0, x1, y1, z, u0, v0, u1, v1, argb, 0f, 0, false);
    }

    public void paper(float x0, float y0, float x1, float y1, int color, Identifier texture) {
        picture(RenderTypes.entityCutout(texture), x0, y0, x1, y1, 0, 0, 0, 1, 1, color, 0f, 0, false);
    }

    public void paper(float x0, float y0, float x1, float y1, int color, Identifier texture, float fold, int shade, boolean spineRight) {
        picture(RenderTypes.entityCutout(texture), x0, y0, x1, y1, 0, 0, 0, 1, 1, color, fold, shade, spineRight);
    }

    /**
     * Unlike fills, these quads are submitted at once with their own texture. Each strip's u is
     * interpolated by its share of the width: for u0=0, u1=1 over x 0..100 with a cut at 40, the
     * strips get u 0..0.4 and 0.4..1. Each corner takes 6 floats: position, u, v and colour bits.
     */
    private void picture(RenderType type, float x0, float y0, float x1, float y1, float z, float u0, float v0, float u1, float v1, int argb, float fold, int shade, boolean spineRight) {

        final int light = this.light;
        final Vector3f normal = this.normal;
        final Matrix4f matrix = pose.last().pose();
        float[] cuts = cuts(x0, x1);
        // The fold line gets its own cut so the shading edge has vertices to land on.
        if (fold > 0) cuts = withCut(cuts, spineRight ? x1 - fold : x0 + fold);
        final int strips = cuts.length - 1;
        final float[] corners = new float[strips * 4 * 6];

        for (int strip = 0; strip < strips; strip++) {
            final float a = (cuts[strip] - x0) / (x1 - x0);
            final float b = (cuts[strip + 1] - x0) / (x1 - x0);
            final float left = cuts[strip];
            final float right = cuts[strip + 1];
            final float uLeft = u0 + (u1 - u0) * a;
            final float uRight = u0 + (u1 - u0) * b;
            final float[][] points = {
                    { left, y1, uLeft, v1 },
                    { right, y1, uRight, v1 },
                    { right, y0, uRight, v0 },
                    { left, y0, uLeft, v0 }
            };
            for (int corner = 0; corner < 4; corner++) {
                float[] point = points[corner];
                if (surface != null) surface.place(point[0], point[1], z, scratch);
                else scratch.set(point[0], point[1], z);
                matrix.transformPosition(scratch);
                int at = strip * 24 + corner * 6;
                corners[at] = scratch.x;
                corners[at + 1] = scratch.y;
                corners[at + 2] = scratch.z;
                corners[at + 3] = point[2];
                corners[at + 4] = point[3];
                int color = argb;
                // Corners within fold of the spine mix shade with argb by their distance over
                // fold, a weight of 0 at the spine that reaches 1 at the fold line; corners beyond
                // it keep argb.
                if (fold > 0) {
                    float fromSpine = spineRight ? x1 - point[0] : point[0] - x0;
                    if (fromSpine < fold) {
                        color = FoliosPalette.mix(shade, argb, Math.max(0, fromSpine) / fold);
                    }
                }
                corners[at + 5] = Float.intBitsToFloat(color);
            }
        }
        collector.submitCustomGeometry(pose, type, (last, consumer) -> {
            for (int at = 0; at < corners.length; at += 6) {
                VertexConsumer vertex = consumer.addVertex(corners[at], corners[at + 1], corners[at + 2])
                        .setColor(Float.floatToRawIntBits(corners[at + 5])).setUv(corners[at + 3], corners[at + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light);
                if (normal != null) vertex.setNormal(normal.x, normal.y, normal.z);
                else vertex.setNormal(last, 0.0F, 0.0F, 1.0F);
            }
        });
    }

    /**
     * The inverted current normal matrix undoes the pose rotation, then +Z is turned toward the
     * light normal, or left as +Z when none is set. Item shading then comes out the same however
     * the page is oriented.
     */
    private Matrix3f itemLight() {
        final Matrix3f toItem = new Matrix3f(pose.last().normal()).invert();
        final Vector3f lit = normal != null ? new Vector3f(normal).normalize() : new Vector3f(0, 0, 1);
        return new Matrix3f().rotation(
                new Quaternionf().rotationTo(new Vector3f(0, 0, 1), lit)
        ).mul(toItem);
    }

    @Override
    protected void drawItem(ItemStack stack, int x, int y, int argb) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ItemStackRenderState state = new ItemStackRenderState();
        minecraft.getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.GUI, minecraft.level, null, 0);

        // Items stand ITEM_LIFT in front of the page so they are not buried in the fills around
        // them.
        final float z = next() + ITEM_LIFT;
        pose.pushPose();
        if (surface == null) {
            // Centres the 16-unit item slot and flips y, since item models are y-up while page
            // coordinates run downward.
            pose.translate(x + 8, y + 8, z);
            pose.scale(16, -16, ITEM_DEPTH);
        } else {
            onSurface(surface, pageX(x + 8), pageY(y + 8), z + SURFACE_LIFT);
            float scale = pageScale();
            pose.scale(16 * scale, -16 * scale, ITEM_DEPTH);
        }
        state.submit(pose, new PageItemCollector(collector, argb, itemLight()), light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();

        // Records the item's front face so above() and the stack count can draw over it.
        itemTop = Math.max(itemTop, z + ITEM_DEPTH / 2);
        if (stack.getCount() > 1) {
            // The count text is right-aligned one unit past the slot, drawn in white at the item's
            // front depth, and the depth is restored afterwards.
            final String count = String.valueOf(stack.getCount());
            float before = depth;
            depth = z + ITEM_DEPTH / 2;
            text(FormattedCharSequence.forward(count, Style.EMPTY), x + 17 - font.width(count), y + 9, 0xFFFFFFFF);
            depth = before;
        }
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height) {
        // use() is called before the readiness check, so a viewport that is not ready yet is still
        // asked for.
        viewport.use();

        if (!viewport.isReady()) return;
        // v runs from 1 to 0, flipping the viewport image vertically; ~0 is opaque white, so the
        // colours are left as they are.
        picture(RenderTypes.entityTranslucent(viewport.texture()), x, y, width, height, 0, 1, 1, 0, ~0);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float u1) {
        viewport.use();

        if (!viewport.isReady()) return;
        picture(RenderTypes.entityTranslucent(viewport.texture()), x, y, width, height, u0, 1f, u1, 0, ~0);
    }

    @Override
    public void scene(SceneViewport viewport, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        viewport.use();

        if (!viewport.isReady()) return;
        // Both v values are mirrored as 1 - v, keeping the same vertical flip for a sub-region.
        picture(RenderTypes.entityTranslucent(viewport.texture()), x, y, width, height, u0, 1f - v0, u1, 1f - v1, argb);
    }

    // region Transforms
    @Override
    protected void pushed() {
        // On a surface the pose is left alone, because coordinates already reach the surface
        // through pageX/pageY; using both would move content twice.
        if (surface == null) pose.pushPose();
    }

    @Override
    protected void popped() {
        if (surface == null) pose.popPose();
    }

    @Override
    protected void translated(float x, float y) {
        if (surface == null) pose.translate(x, y, 0);
    }

    @Override
    protected void scaled(float factor) {
        if (surface == null) pose.scale(factor, factor, 1);
    }
    // endregion
}
