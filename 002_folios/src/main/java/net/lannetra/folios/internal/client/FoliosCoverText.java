/*
 * Letters a guide book's cover item model from baked layout numbers. extractArgument takes the
 * book id from the stack, and submit looks that book up. It then derives a gilt colour from the
 * book's cover colour and asks CoverMarkers to lay out the title, subtitle and rule letterings.
 * Each lettering is drawn either as shaded rule quads or as centred text rows, and an optional
 * emblem is drawn last. Layout values are in sixteenths of a block and are scaled by 1/16 before
 * drawing. The Unbaked record reads these values from model JSON, filling in defaults, and bakes
 * them into this renderer.
 */
package net.lannetra.folios.internal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.paint.WorldPainter;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Special model renderer that letters a guide book's cover: title, subtitle, rules and
 * the cover emblem, placed by the optional markers.
 */
public record FoliosCoverText(float x, float titleY, float subtitleY, float z, float width, @Nullable Identifier markers) implements SpecialModelRenderer<Identifier> {

    public static final Identifier TYPE = Folios.rl("guide_cover_text");

    @Override
    public void submit(@Nullable Identifier id, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
        // A null argument, or an id that FoliosLibrary.book does not resolve, draws nothing at
        // all, not even the emblem.
        FoliosBook book = id != null ? FoliosLibrary.book(id) : null;
        if (book == null) return;
        Font font = Minecraft.getInstance().font;
        // Gilt is a gold tone mixed slightly toward the cover colour.
        int cover = 0xFF000000 | book.cover();
        int gilt = FoliosPalette.mix(0xFFE8C66A, cover, 0.15F);
        // Without a markers id, the layout and emblem placement use CoverMarkers.Markers.NONE.
        CoverMarkers.Markers marked = markers != null ? CoverMarkers.of(markers) : CoverMarkers.Markers.NONE;
        // The title and subtitle lines share x and width but take their preset sizes from
        // FoliosBook.CoverText. The layout returns letterings that each carry a kind, a line and a
        // depth.
        for (CoverMarkers.Lettering lettering : CoverMarkers.layout(book, marked,
                new FoliosBook.CoverText.Line(x, titleY, FoliosBook.CoverText.TITLE.size(), width),
                new FoliosBook.CoverText.Line(x, subtitleY, FoliosBook.CoverText.SUBTITLE.size(), width), z)) {
            // Rules are built as geometry in plate and gilt tones. Every other kind is drawn as
            // text in the colour that CoverMarkers.color picks from gilt and cover.
            if (lettering.kind() == CoverMarkers.Kind.RULE) {
                rule(pose, collector, lettering, gilt, cover, light);
                continue;
            }
            lines(pose, collector, font, lettering, CoverMarkers.color(lettering.kind(), gilt, cover), light);
        }

        // The cover emblem, drawn where the markers place it.
        FoliosIcon icon = FoliosLibrary.coverIcon(id);
        CoverMarkers.Marked gem = marked.icon();
        // The emblem needs both a marked icon position and a non-empty cover icon for this book.
        if (gem != null && !icon.isEmpty()) {
            float unit = 1.0F / 16.0F;
            pose.pushPose();
            // Translating in block units and then scaling by 1/16 lets CoverEmblem draw in the
            // same sixteenth coordinates as the markers. The push/pop pair keeps this transform
            // from reaching later submissions.
            pose.translate(gem.line().x() * unit, gem.line().y() * unit, gem.z() * unit);
            pose.scale(unit, unit, unit);
            CoverEmblem.draw(
                    pose, collector, light, icon, CoverMarkers.side(gem), FoliosLibrary.coverIconSize(id), book.accent());
            pose.popPose();
        }
    }

    /**
     * Draws a rule: shaded segments across the line, blending from plate to gilt, then a
     * diamond stud at its centre. Nearly unlit segments are skipped.
     */
    private void rule(PoseStack pose, SubmitNodeCollector collector, CoverMarkers.Lettering lettering, int gilt, int cover, int light) {
        // The plate tone is the cover colour pulled partway toward opaque black, giving the dark
        // end of the rule's blend.
        int plate = FoliosPalette.mix(cover, 0xFF000000, 0.55F);
        FoliosBook.CoverText.Line line = lettering.line();
        float unit = 1.0F / 16.0F;
        // As read here, every entry but the last is a segment of start x, end x and shade. The
        // last entry holds only the stud's half size, in its first value.
        float[][] runs = CoverMarkers.rule(line);
        // thick is a half thickness, so a line size of 4 gives a band from -2 to 2 around the
        // line's y.
        float thick = line.size() / 2.0F;
        float stud = runs[runs.length - 1][0];
        pose.pushPose();
        // The extra 0.005 depth places the rule slightly off the lettering plane at z, so the two
        // surfaces do not share a depth.
        pose.translate(line.x() * unit, line.y() * unit, (lettering.z() + 0.005F) * unit);
        pose.scale(unit, unit, unit);
        // Every vertex samples the plain white texture at UV 0.5, so the vertex colour alone sets
        // each segment's tone.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(WorldPainter.WHITE), (last, consumer) -> {
            for (int index = 0; index < runs.length - 1; index++) {
                float[] run = runs[index];
                // A segment whose shade is below 0.05 is left out instead of being drawn almost
                // entirely in plate colour.
                if (run[2] < 0.05F) continue;
                int color = FoliosPalette.mix(plate, gilt, run[2]);
                quad(consumer, last, run[0], -thick, run[1], -thick, run[1], thick, run[0], thick, color, light);
            }
            // The stud is a diamond with its four corners on the axes, each at distance stud from
            // the line's centre.
            quad(consumer, last, 0.0F, -stud, stud, 0.0F, 0.0F, stud, -stud, 0.0F, gilt, light);
        });
        pose.popPose();
    }

    private static void quad(
            VertexConsumer consumer,
            PoseStack.Pose last,
            float ax,
            float ay,
            float bx,
            float by,
            float cx,
            float cy,
            float dx,
            float dy,
            int color,
            int light) {
        // The corners are emitted in the order given, all at local z 0 with a +z normal. Depth
        // comes only from the pose.
        for (float[] p : new float[][] {{ax, ay}, {bx, by}, {cx, cy}, {dx, dy}}) {
            consumer.addVertex(last, p[0], p[1], 0.0F)
                    .setColor(color)
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }

    /** Submits one lettering's rows as text centred on its line. */
    private void lines(PoseStack pose, SubmitNodeCollector collector, Font font, CoverMarkers.Lettering lettering, int color, int light) {
        FoliosBook.CoverText.Line line = lettering.line();
        float unit = 1.0F / 16.0F;
        // CoverMarkers.rows supplies the wrapped rows, the scale for fitting them and the y offset
        // of the first row.
        CoverMarkers.Rows rows = CoverMarkers.rows(font, lettering);
        pose.pushPose();
        pose.translate(line.x() * unit, line.y() * unit, lettering.z() * unit);
        float scale = rows.scale() * unit;
        // The negative y scale flips the font's downward-growing y axis to match the model's
        // upward y.
        pose.scale(scale, -scale, scale);
        for (int index = 0; index < rows.lines().size(); index++) {
            FormattedCharSequence row = rows.lines().get(index);
            collector.submitText(
                    pose,
                    -font.width(row) / 2.0F,
                    rows.top() + index * 9,
                    row,
                    false,
                    Font.DisplayMode.POLYGON_OFFSET,
                    light,
                    color,
                    0,
                    0);
        }
        pose.popPose();
    }

    /** The bounds spanned by the subtitle and title lines. */
    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        float unit = 1.0F / 16.0F;
        // The bounds run from the subtitle y to the title y, across the full width, at depth z.
        // With the defaults this is x 3.75 to 12.25 and y 4.25 to 11.5, all divided by 16.
        output.accept(new Vector3f((x - width / 2.0F) * unit, subtitleY * unit, z * unit));
        output.accept(new Vector3f((x + width / 2.0F) * unit, titleY * unit, z * unit));
    }

    @Override
    public @Nullable Identifier extractArgument(ItemStack stack) {
        // Whatever id the stack yields becomes submit's argument, and a null result draws nothing.
        return FoliosBooks.bookOf(stack);
    }

    /** The unbaked form read from the model JSON. */
    public record Unbaked(
            float x, float titleY, float subtitleY, float z, float width, Optional<Identifier> markers) implements SpecialModelRenderer.Unbaked<Identifier> {
        /**
         * Every field is optional, so an empty JSON object bakes the default placement. An absent
         * markers field becomes an empty Optional.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
                instance.group(
                                Codec.FLOAT
                                        .optionalFieldOf("x", 8.0F)
                                        .forGetter(Unbaked::x),
                                Codec.FLOAT
                                        .optionalFieldOf("title_y", 11.5F)
                                        .forGetter(Unbaked::titleY),
                                Codec.FLOAT
                                        .optionalFieldOf("subtitle_y", 4.25F)
                                        .forGetter(Unbaked::subtitleY),
                                Codec.FLOAT
                                        .optionalFieldOf("z", 10.21F)
                                        .forGetter(Unbaked::z),
                                Codec.FLOAT
                                        .optionalFieldOf("width", 8.5F)
                                        .forGetter(Unbaked::width),
                                Identifier.CODEC
                                        .optionalFieldOf("markers")
                                        .forGetter(Unbaked::markers))
                        .apply(instance, Unbaked::new));

        @Override
        public SpecialModelRenderer<Identifier> bake(SpecialModelRenderer.BakingContext context) {
            // An empty markers Optional bakes to null, which submit treats as having no markers.
            return new FoliosCoverText(x, titleY, subtitleY, z, width, markers.orElse(null));
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
