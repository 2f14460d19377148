/*
 * Special model renderer that letters a guide book's cover. The book id comes from the rendered
 * stack, and the loaded book supplies the cover colour. CoverMarkers lays out the title and
 * subtitle lines plus any rule decorations. Each result is drawn as flat coloured quads or as
 * text, at positions given in 1/16 model units. Unbaked decodes those positions from model JSON,
 * with defaults, and bakes them into this record.
 */
package net.lannetra.folios.internal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.lannetra.folios.api.GuideBooks;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.page.GuidePalette;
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

public record GuideCoverText(float x, float titleY, float subtitleY, float z, float width, @Nullable Identifier markers)
        implements SpecialModelRenderer<Identifier> {
    public static final Identifier TYPE = Folios.rl("guide_cover_text");

    @Override
    public void submit(@Nullable Identifier id, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
        GuideBook book = id != null ? GuideLibrary.book(id) : null;
        // A stack without a book, or a book GuideLibrary has not loaded, gets no lettering.
        if (book == null) return;
        Font font = Minecraft.getInstance().font;
        // Forces full alpha onto the book's cover colour; gilt is a fixed gold tone mixed with the
        // cover by a factor of 0.15.
        int cover = 0xFF000000 | book.cover();
        int gilt = GuidePalette.mix(0xFFE8C66A, cover, 0.15f);
        CoverMarkers.Markers marked = markers != null ? CoverMarkers.of(markers) : CoverMarkers.Markers.NONE;
        for (CoverMarkers.Lettering lettering : CoverMarkers.layout(book, marked,
                new GuideBook.CoverText.Line(x, titleY, GuideBook.CoverText.TITLE.size(), width),
                new GuideBook.CoverText.Line(x, subtitleY, GuideBook.CoverText.SUBTITLE.size(), width), z)) {
            // RULE letterings become geometry; every other kind is drawn as text in a colour
            // chosen from its kind, gilt and cover.
            if (lettering.kind() == CoverMarkers.Kind.RULE) rule(pose, collector, lettering, gilt, cover, light);
            else lines(pose, collector, font, lettering, CoverMarkers.color(lettering.kind(), gilt, cover), light);
        }
    }

    /** The plate, and the rule of studs along it, drawn in model units. */
    private void rule(PoseStack pose, SubmitNodeCollector collector,
                      CoverMarkers.Lettering lettering, int gilt, int cover, int light) {
        // The plate colour is the cover mixed toward opaque black.
        int plate = GuidePalette.mix(cover, 0xFF000000, 0.55f);
        GuideBook.CoverText.Line line = lettering.line();
        float unit = 1f / 16f;
        // The runs before the last are the ruled segments; the last one gives the stud's size.
        float[][] runs = CoverMarkers.rule(line);
        float thick = line.size() / 2f;
        float stud = runs[runs.length - 1][0];
        pose.pushPose();
        // Moves 0.005 model units forward from the lettering depth, then scales by 1/16, so run
        // and stud values are given in model units.
        pose.translate(line.x() * unit, line.y() * unit, (lettering.z() + 0.005f) * unit);
        pose.scale(unit, unit, unit);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(WorldPainter.WHITE), (last, consumer) -> {
            for (int index = 0; index < runs.length - 1; index++) {
                float[] run = runs[index];
                // run[2] is the blend factor between plate and gilt; runs below 0.05 are skipped
                // as invisible.
                if (run[2] < 0.05f) continue;
                int color = GuidePalette.mix(plate, gilt, run[2]);
                // Each segment spans run[0] to run[1] across and ±thick up and down; with a line
                // size of 2, thick is 1, so the band runs from -1 to 1.
                quad(consumer, last, run[0], -thick, run[1], -thick, run[1], thick, run[0], thick, color, light);
            }
            // The stud is a diamond centred on the line's origin, with points at ±stud on each
            // axis, drawn in plain gilt.
            quad(consumer, last, 0, -stud, stud, 0, 0, stud, -stud, 0, gilt, light);
        });
        pose.popPose();
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose last,
                             float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                             int color, int light) {
        // Emits the four corners in the given order at z 0, facing +Z. The UV sits at the middle
        // of the white texture, so only the vertex colour shows.
        for (float[] p : new float[][]{{ax, ay}, {bx, by}, {cx, cy}, {dx, dy}}) {
            consumer.addVertex(last, p[0], p[1], 0f).setColor(color).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(last, 0f, 0f, 1f);
        }
    }

    private void lines(PoseStack pose, SubmitNodeCollector collector, Font font, CoverMarkers.Lettering lettering,
                       int color, int light) {
        GuideBook.CoverText.Line line = lettering.line();
        float unit = 1f / 16f;
        CoverMarkers.Rows rows = CoverMarkers.rows(font, lettering);
        pose.pushPose();
        pose.translate(line.x() * unit, line.y() * unit, lettering.z() * unit);
        float scale = rows.scale() * unit;
        // The negative y scale flips the text, because font rows grow downward while model y grows
        // upward.
        pose.scale(scale, -scale, scale);
        for (int index = 0; index < rows.lines().size(); index++) {
            FormattedCharSequence row = rows.lines().get(index);
            // Centres each row by shifting it left by half its width, and stacks rows 9 font units
            // apart, starting from rows.top().
            collector.submitText(pose, -font.width(row) / 2f, rows.top() + index * 9, row, false,
                    Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
        }
        pose.popPose();
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        float unit = 1f / 16f;
        // The bounds run from the left edge at subtitle height to the right edge at title height.
        // With the defaults (x 8, width 8.5) that is 3.75 to 12.25 before the 1/16 scale.
        output.accept(new Vector3f((x - width / 2f) * unit, subtitleY * unit, z * unit));
        output.accept(new Vector3f((x + width / 2f) * unit, titleY * unit, z * unit));
    }

    @Override
    public @Nullable Identifier extractArgument(ItemStack stack) {
        // This id becomes submit's argument; a stack without a book yields null, and nothing is
        // drawn.
        return GuideBooks.bookOf(stack);
    }

    public record Unbaked(float x, float titleY, float subtitleY, float z, float width,
                          Optional<Identifier> markers)
            implements SpecialModelRenderer.Unbaked<Identifier> {
        /**
         * Every position is optional and falls back to the default here; markers stays empty
         * unless given.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.optionalFieldOf("x", 8f).forGetter(Unbaked::x),
                Codec.FLOAT.optionalFieldOf("title_y", 11.5f).forGetter(Unbaked::titleY),
                Codec.FLOAT.optionalFieldOf("subtitle_y", 4.25f).forGetter(Unbaked::subtitleY),
                Codec.FLOAT.optionalFieldOf("z", 10.21f).forGetter(Unbaked::z),
                Codec.FLOAT.optionalFieldOf("width", 8.5f).forGetter(Unbaked::width),
                Identifier.CODEC.optionalFieldOf("markers").forGetter(Unbaked::markers)
        ).apply(i, Unbaked::new));

        @Override
        public SpecialModelRenderer<Identifier> bake(BakingContext context) {
            // An absent markers field bakes to null, which submit treats as no markers.
            return new GuideCoverText(x, titleY, subtitleY, z, width, markers.orElse(null));
        }

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
