package net.lannetra.folios.internal.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The gilt lettering of a guide book's cover: the title, subtitle, summary and rules, laid out where
 * the cover model's markers place them.
 *
 * <p>A marker is a box of a block-model JSON whose {@code name} holds {@code #title},
 * {@code #subtitle}, {@code #summary}, {@code #rule} or {@code #icon}; the box's middle is where its
 * line sits, its width how wide the line runs, and its front face how far out the lettering stands.
 * A model may have any number of rules, and one of each other marker. The markers of a model are read
 * once and kept until {@link #clear()}.
 *
 * <p>A line the book places itself ({@code cover.text}) wins over its marker, and a marker over the
 * stock line.
 */
public final class CoverMarkers {
    private static final Map<Identifier, Markers> LOADED = new HashMap<>();

    /** The height of a row of text, in font pixels. */
    private static final float ROW = 9.0F;
    /** Font pixels per model unit at size 1: a text line's size is the scale its letters are set at. */
    private static final float PIXELS = 16.0F;
    /** How much of a plate's height its rows fill. */
    private static final float PLATE_FILL = 0.8F;
    /** How far lettering shrinks at most to keep within its rows, as a share of its size. */
    private static final float LEAST_SCALE = 0.5F;
    /** How many pieces a rule is shaded in. */
    private static final int RULE_PIECES = 24;

    private CoverMarkers() {}

    /** What a piece of lettering is. */
    public enum Kind {
        TITLE(2),
        SUBTITLE(2),
        SUMMARY(5),
        RULE(0);

        /** How many rows the lettering takes at most. */
        private final int rows;

        Kind(int rows) {
            this.rows = rows;
        }
    }

    /**
     * A marker box.
     *
     * @param line where its line sits: the box's middle and width, and the size its rows fill the box
     *             at (a rule's and the icon's size is the box's height).
     * @param z    the depth of the box's front face.
     */
    public record Marked(FoliosBook.CoverText.Line line, float z) {}

    /**
     * The markers of a cover model; a marker the model lacks is {@code null}.
     *
     * @param rules every {@code #rule} box, in the model's order.
     * @param icon  the {@code #icon} box, where the cover emblem is drawn.
     */
    public record Markers(@Nullable Marked title, @Nullable Marked subtitle, @Nullable Marked summary,
                          List<Marked> rules, @Nullable Marked icon) {
        /** No markers: the stock lines, no rules and no emblem. */
        public static final Markers NONE = new Markers(null, null, null, List.of(), null);

        public Markers {
            rules = List.copyOf(rules);
        }

        private @Nullable Marked plate(Kind kind) {
            return switch (kind) {
                case TITLE -> this.title;
                case SUBTITLE -> this.subtitle;
                case SUMMARY -> this.summary;
                case RULE -> null;
            };
        }
    }

    /**
     * One piece of lettering, laid out.
     *
     * @param text the words; empty for a rule.
     * @param line where it sits on the cover, in model units.
     * @param z    how far out it stands.
     */
    public record Lettering(Kind kind, Component text, FoliosBook.CoverText.Line line, float z) {}

    /**
     * A piece of lettering set in rows.
     *
     * @param lines the rows, top to bottom.
     * @param scale model units per font pixel.
     * @param top   the first row's top in font pixels, from the line's middle.
     */
    public record Rows(List<FormattedCharSequence> lines, float scale, float top) {}

    /** Forgets every model's markers, so they are read again. */
    public static void clear() {
        LOADED.clear();
    }

    /**
     * The markers of a model, read once.
     *
     * @param model the model's id, as in {@code folios:item/guide_book_3d}.
     * @return its markers; {@link Markers#NONE} when it can't be read.
     */
    public static Markers of(Identifier model) {
        return LOADED.computeIfAbsent(model, CoverMarkers::read);
    }

    private static Markers read(Identifier model) {
        Identifier file = model.withPath(path -> "models/" + path + ".json");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) {
            Folios.LOGGER.warn("There is no guide cover model {} to read markers from", file);
            return Markers.NONE;
        }
        try (Reader reader = resource.get().openAsReader()) {
            return parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read the markers of the guide cover model {}: {}", file, e.getMessage());
            return Markers.NONE;
        }
    }

    private static Markers parse(JsonObject root) {
        Marked title = null;
        Marked subtitle = null;
        Marked summary = null;
        Marked icon = null;
        List<Marked> rules = new ArrayList<>();
        if (!root.has("elements")) return Markers.NONE;
        for (JsonElement element : root.getAsJsonArray("elements")) {
            JsonObject box = element.getAsJsonObject();
            String name = box.has("name") ? box.get("name").getAsString() : "";
            if (!name.contains("#")) continue;
            float[] from = floats(box, "from");
            float[] to = floats(box, "to");
            float x = (from[0] + to[0]) / 2.0F;
            float y = (from[1] + to[1]) / 2.0F;
            float width = Math.abs(to[0] - from[0]);
            float height = Math.abs(to[1] - from[1]);
            float z = Math.max(from[2], to[2]);
            if (name.contains("#title") && title == null) {
                title = new Marked(new FoliosBook.CoverText.Line(x, y, text(height, Kind.TITLE), width), z);
            } else if (name.contains("#subtitle") && subtitle == null) {
                subtitle = new Marked(new FoliosBook.CoverText.Line(x, y, text(height, Kind.SUBTITLE), width), z);
            } else if (name.contains("#summary") && summary == null) {
                summary = new Marked(new FoliosBook.CoverText.Line(x, y, text(height, Kind.SUMMARY), width), z);
            } else if (name.contains("#rule")) {
                rules.add(new Marked(new FoliosBook.CoverText.Line(x, y, height, width), z));
            } else if (name.contains("#icon") && icon == null) {
                icon = new Marked(new FoliosBook.CoverText.Line(x, y, height, width), z);
            }
        }
        return new Markers(title, subtitle, summary, rules, icon);
    }

    /** The size lettering of the kind is set at so that its rows fill a plate of the given height. */
    private static float text(float height, Kind kind) {
        return height * PLATE_FILL * PIXELS / (ROW * kind.rows);
    }

    /** The height of the plate lettering of the kind fills at the size; the inverse of {@link #text}. */
    private static float plate(float size, Kind kind) {
        return size * ROW * kind.rows / (PLATE_FILL * PIXELS);
    }

    private static float[] floats(JsonObject json, String key) {
        JsonArray array = json.getAsJsonArray(key);
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /**
     * Lays out a book's cover: its title, its subtitle when it has one, its summary when it has one
     * and a line for it, and the model's rules.
     *
     * @param book     the book.
     * @param markers  the cover model's markers.
     * @param title    the stock title line.
     * @param subtitle the stock subtitle line.
     * @param z        how far out lettering without a marker stands.
     * @return the lettering, the words first and the rules after them.
     */
    public static List<Lettering> layout(FoliosBook book, Markers markers, FoliosBook.CoverText.Line title,
                                         FoliosBook.CoverText.Line subtitle, float z) {
        FoliosBook.CoverText placed = book.coverText();
        List<Lettering> letterings = new ArrayList<>();
        Marked titled = markers.title();
        letterings.add(new Lettering(Kind.TITLE, book.title().copy().withStyle(ChatFormatting.BOLD),
                placed.titleOr(titled != null ? titled.line() : title), titled != null ? titled.z() : z));
        if (!FoliosText.isBlank(book.subtitle())) {
            Marked marked = markers.subtitle();
            letterings.add(new Lettering(Kind.SUBTITLE, FoliosText.inline(book.subtitle()).copy().withStyle(ChatFormatting.ITALIC),
                    placed.subtitleOr(marked != null ? marked.line() : subtitle), marked != null ? marked.z() : z));
        }
        Marked summed = markers.summary();
        FoliosBook.CoverText.Line summary = placed.summary() != null ? placed.summary()
                : summed != null ? summed.line() : null;
        if (summary != null && !FoliosText.isBlank(placed.summaryText())) {
            letterings.add(new Lettering(Kind.SUMMARY, FoliosText.inline(placed.summaryText()), summary,
                    summed != null ? summed.z() : z));
        }
        for (Marked rule : markers.rules()) {
            letterings.add(new Lettering(Kind.RULE, Component.empty(), rule.line(), rule.z()));
        }
        return letterings;
    }

    /**
     * The colour a piece of lettering is gilded in: the title and rules in full gilt, the subtitle and
     * summary in gilt sunk a little into the cover.
     *
     * @param kind  the lettering.
     * @param gilt  the gilt colour, as ARGB.
     * @param cover the cover colour, as ARGB.
     * @return the colour, as ARGB.
     */
    public static int color(Kind kind, int gilt, int cover) {
        return switch (kind) {
            case TITLE, RULE -> gilt;
            case SUBTITLE -> FoliosPalette.mix(gilt, cover, 0.25F);
            case SUMMARY -> FoliosPalette.mix(gilt, cover, 0.4F);
        };
    }

    /**
     * A rule's shading, from its middle: pieces across its width, each {@code [from, to, light]}, lit
     * most near the stud and fading out to the ends, with a gap around the stud; the last entry holds
     * the stud's half-diagonal alone.
     *
     * @param line the rule's line; its size is how thick the rule is.
     * @return the pieces and the stud, in model units.
     */
    public static float[][] rule(FoliosBook.CoverText.Line line) {
        float half = line.width() / 2.0F;
        float stud = Math.max(line.size() * 2.0F, 0.12F);
        float clear = stud * 1.6F;
        float[][] runs = new float[RULE_PIECES + 1][];
        float step = line.width() / RULE_PIECES;
        for (int index = 0; index < RULE_PIECES; index++) {
            float from = -half + index * step;
            float to = from + step;
            float middle = Math.abs((from + to) / 2.0F);
            float out = half <= 0.0F ? 1.0F : middle / half;
            float light = middle < clear ? 0.0F : 1.0F - out * out;
            runs[index] = new float[]{from, to, Math.max(0.0F, light)};
        }
        runs[RULE_PIECES] = new float[]{stud};
        return runs;
    }

    /**
     * Sets a piece of lettering in rows that fit its line: wrapped to its width at its size, shrunk
     * when it takes more rows than its kind allows, and cut short with an ellipsis when it still does
     * at the least size; a row still too wide shrinks the whole. The rows are centred on the line.
     *
     * @param font      the font the rows are measured with.
     * @param lettering the lettering.
     * @return the rows.
     */
    public static Rows rows(Font font, Lettering lettering) {
        FoliosBook.CoverText.Line line = lettering.line();
        int most = Math.max(1, lettering.kind().rows);
        float full = Math.max(0.01F, line.size()) / PIXELS;
        float scale = full;
        List<FormattedCharSequence> rows = font.split(lettering.text(), wrap(line, scale));
        while (rows.size() > most && scale > full * LEAST_SCALE) {
            scale = Math.max(full * LEAST_SCALE, scale * 0.9F);
            rows = font.split(lettering.text(), wrap(line, scale));
        }
        if (rows.size() > most) {
            rows = new ArrayList<>(rows.subList(0, most));
            rows.set(most - 1, cut(rows.get(most - 1)));
        }
        int widest = 0;
        for (FormattedCharSequence row : rows) widest = Math.max(widest, font.width(row));
        if (widest > 0 && widest * scale > line.width()) scale = line.width() / widest;
        return new Rows(List.copyOf(rows), scale, -(rows.size() * ROW - 2.0F) / 2.0F);
    }

    /** A row that the text goes on past, ended with an ellipsis in the row's last style. */
    private static FormattedCharSequence cut(FormattedCharSequence row) {
        Style[] last = {Style.EMPTY};
        row.accept((position, style, codepoint) -> {
            last[0] = style;
            return true;
        });
        return FormattedCharSequence.composite(List.of(row, FormattedCharSequence.forward("…", last[0])));
    }

    /** How wide, in font pixels, a line's rows run at the scale. */
    private static int wrap(FoliosBook.CoverText.Line line, float scale) {
        return Math.max(1, (int) (line.width() / scale));
    }

    /**
     * The side of the square the cover emblem fills: the {@code #icon} box's smaller extent.
     *
     * @param icon the icon marker.
     * @return the side, in model units.
     */
    public static float side(Marked icon) {
        return Math.min(icon.line().width(), icon.line().size());
    }

    /**
     * The plate, the title, subtitle or summary marker box, at a point of the cover.
     *
     * @param markers the cover model's markers.
     * @param x       across the cover, in model units.
     * @param y       up the cover, in model units.
     * @return the plate's kind, or {@code null} for none.
     */
    public static @Nullable Kind plateAt(Markers markers, float x, float y) {
        for (Kind kind : Kind.values()) {
            Marked plate = markers.plate(kind);
            if (plate == null) continue;
            FoliosBook.CoverText.Line line = plate.line();
            float height = plate(line.size(), kind);
            if (Math.abs(x - line.x()) <= line.width() / 2.0F && Math.abs(y - line.y()) <= height / 2.0F) return kind;
        }
        return null;
    }

    /**
     * The words of a plate in full, for its tooltip: the title with who wrote the book, the
     * subtitle, or the summary's rows.
     *
     * @param book  the book.
     * @param plate the plate.
     * @return the tooltip's lines; empty when the plate has nothing to show.
     */
    public static List<Component> plateText(FoliosBook book, Kind plate) {
        List<Component> lines = new ArrayList<>();
        switch (plate) {
            case TITLE -> {
                lines.add(book.title());
                Component credit = FoliosLibrary.credit(book.id());
                if (credit != null) lines.add(credit.copy().withStyle(ChatFormatting.GRAY));
            }
            case SUBTITLE -> {
                if (!FoliosText.isBlank(book.subtitle())) lines.add(FoliosText.inline(book.subtitle()));
            }
            case SUMMARY -> {
                String summary = book.coverText().summaryText();
                if (!FoliosText.isBlank(summary)) {
                    for (String row : FoliosText.resolve(summary).split("\n")) {
                        if (!row.isBlank()) lines.add(FoliosText.inline(row));
                    }
                }
            }
            case RULE -> {
            }
        }
        return lines;
    }
}
