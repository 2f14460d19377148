package net.lannetra.folios.api.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannetra.folios.api.client.FoliosBook;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

public final class FoliosText {
    public static final String LINK = "folios:";

    /**
     * Text as a book writes it: a string, an array of lines, or a translation object; see {@link #read}.
     * It is written back as a string.
     */
    public static final Codec<String> CODEC = Codec.PASSTHROUGH.comapFlatMap(FoliosText::decode,
            text -> new Dynamic<>(JsonOps.INSTANCE, new JsonPrimitive(text)));

    /** The book whose text is being laid, per thread; see {@link #in}. */
    private static final ThreadLocal<FoliosBook> BOOK = new ThreadLocal<>();

    /** A {@code %s} or {@code %1$s} argument of a translation, or an escaped {@code %%}. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    /** How deep {@code {lang:…}} tags are followed inside translations. */
    private static final int LANG_DEPTH = 4;

    public static final int LINE_HEIGHT = 10;
    private static final int PARAGRAPH_GAP = 4;
    private static final int INDENT = 8;
    private static final int QUOTE_INDENT = 7;

    private final List<Line> lines;
    private final int height;
    private final int width;

    // Insertion tag that marks inline code spans.
    private static final String CODE = "folios$code";

    private FoliosText(List<Line> lines, int height, int width) {
        this.lines = List.copyOf(lines);
        this.height = height;
        this.width = width;
    }

    public List<Line> lines() {
        return this.lines;
    }

    public int height() {
        return this.height;
    }

    public int width() {
        return this.width;
    }

    public boolean isEmpty() {
        return this.lines.isEmpty();
    }

    public static String resolve(String raw) {
        Language language = Language.getInstance();
        return language.has(raw) ? language.getOrDefault(raw) : raw;
    }

    public static Component inline(String raw) {
        return new Inline(resolve(raw)).parse();
    }

    public static String plain(String raw) {
        return inline(raw).getString();
    }

    /**
     * Whether the text shows nothing: it is empty, or only spaces and markup once resolved.
     *
     * @param raw the text as written.
     * @return {@code true} for text that prints nothing.
     */
    public static boolean isBlank(String raw) {
        return raw.isBlank() || plain(raw).isBlank();
    }

    /**
     * Whether the key has a translation in the current language.
     *
     * @param key a possible translation key.
     * @return {@code true} when the language has the key.
     */
    public static boolean hasTranslation(String key) {
        return !key.isEmpty() && Language.getInstance().has(key);
    }

    /**
     * A key's translation in the current language with its {@code %s} and {@code %1$s} arguments
     * filled, else the fallback, filled the same way.
     *
     * @param key the translation key.
     * @param args the arguments, in order.
     * @param fallback the text when the language lacks the key.
     * @return the translated text.
     */
    public static String translation(String key, List<?> args, String fallback) {
        Language language = Language.getInstance();
        String format = language.has(key) ? language.getOrDefault(key, fallback) : fallback;
        return args.isEmpty() ? format : fill(format, args);
    }

    private static String fill(String format, List<?> args) {
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String value;
            if (matcher.group().equals("%%")) {
                value = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                value = index >= 0 && index < args.size() ? String.valueOf(args.get(index)) : "";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Reads text as a book writes it:
     * <ul>
     *     <li>a string (or another plain value), as it is;</li>
     *     <li>an array, its items read and set one per line;</li>
     *     <li>{@code {"text": …}}, the text read;</li>
     *     <li>{@code {"lang": key}} (or {@code "translate"}), the key's translation, with {@code "with"}
     *     filling its arguments and {@code "fallback"} used when the language lacks it, else the
     *     key;</li>
     *     <li>{@code null}, nothing.</li>
     * </ul>
     *
     * @param json the written text.
     * @return the text.
     * @throws IllegalArgumentException for an object of none of these shapes.
     */
    public static String read(JsonElement json) {
        if (json == null || json.isJsonNull()) return "";
        if (json.isJsonPrimitive()) return json.getAsString();
        if (json.isJsonArray()) {
            List<String> rows = new ArrayList<>();
            for (JsonElement row : json.getAsJsonArray()) rows.add(read(row));
            return String.join("\n", rows);
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("text")) return read(object.get("text"));
        String named = object.has("lang") ? "lang" : object.has("translate") ? "translate" : null;
        if (named == null) {
            throw new IllegalArgumentException(json + " isn't text; text is a string, an array of lines,"
                    + " or {\"lang\": key}");
        }
        String key = object.get(named).getAsString();
        List<String> args = new ArrayList<>();
        if (object.has("with")) {
            JsonElement with = object.get("with");
            if (with.isJsonArray()) for (JsonElement arg : with.getAsJsonArray()) args.add(read(arg));
            else args.add(read(with));
        }
        return translation(key, args, object.has("fallback") ? read(object.get("fallback")) : key);
    }

    private static DataResult<String> decode(Dynamic<?> text) {
        JsonElement json = text.convert(JsonOps.INSTANCE).getValue();
        try {
            return DataResult.success(read(json));
        } catch (RuntimeException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /**
     * Runs work within a book's text context: while it runs, text is laid for that book, and the
     * sources that name no book observe it.
     *
     * @param book the book the text belongs to.
     * @param work what lays or reads the text.
     * @param <T> what the work gives.
     * @return what the work gave.
     */
    public static <T> T in(FoliosBook book, Supplier<T> work) {
        FoliosBook outer = BOOK.get();
        BOOK.set(book);
        try {
            return work.get();
        } finally {
            if (outer != null) BOOK.set(outer);
            else BOOK.remove();
        }
    }

    /**
     * The book whose text is being laid on this thread.
     *
     * @return the book of the enclosing {@link #in}, or {@code null} outside one.
     */
    public static @Nullable FoliosBook book() {
        return BOOK.get();
    }

    /**
     * Sets text in rows no wider than the width.
     *
     * @param font the font the rows are measured with.
     * @param raw the text, with its markup.
     * @param width the width the rows wrap at.
     * @param align how rows sit across the width: left, centered, right, or justified (every row of
     *              a block but its last stretched across it); {@code null} for left.
     * @return the set text.
     */
    public static FoliosText of(Font font, String raw, int width, @Nullable FoliosAlign align) {
        List<Line> lines = new ArrayList<>();
        int y = 0;
        boolean gap = false;
        int number = 0;
        String[] source = resolve(raw).replace("\r", "").split("\n", -1);
        for (int index = 0; index < source.length; index++) {
            String row = source[index];
            String trimmed = row.strip();
            if (trimmed.isEmpty()) {
                gap = !lines.isEmpty();
                number = 0;
                continue;
            }

            int leading = row.length() - row.stripLeading().length();
            int level = Math.min(3, leading / 2);
            Kind kind = Kind.PARAGRAPH;
            String body = trimmed;
            String marker = "";
            if (trimmed.equals("---") || trimmed.equals("***")) {
                kind = Kind.RULE;
            } else if (trimmed.startsWith("## ")) {
                kind = Kind.SUBHEADING;
                body = trimmed.substring(3);
            } else if (trimmed.startsWith("# ")) {
                kind = Kind.HEADING;
                body = trimmed.substring(2);
            } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ") && !trimmed.startsWith("**")) {
                kind = Kind.BULLET;
                body = trimmed.substring(2);
                marker = level % 2 == 0 ? "•" : "◦";
            } else if (trimmed.startsWith("> ") || trimmed.equals(">")) {
                kind = Kind.QUOTE;
                body = trimmed.length() > 2 ? trimmed.substring(2) : "";
            } else {
                int dot = trimmed.indexOf(". ");
                if (dot > 0 && dot <= 3 && trimmed.substring(0, dot).chars().allMatch(Character::isDigit)) {
                    kind = Kind.NUMBERED;
                    body = trimmed.substring(dot + 2);
                    number++;
                    marker = number + ".";
                }
            }

            if (kind != Kind.NUMBERED && kind != Kind.BULLET) {
                number = kind == Kind.PARAGRAPH && leading > 0 ? number : 0;
            }

            boolean spaced = !lines.isEmpty() && (gap || kind == Kind.HEADING || kind == Kind.SUBHEADING || kind == Kind.RULE);
            if (spaced) {
                y += kind == Kind.HEADING ? PARAGRAPH_GAP + 2 : PARAGRAPH_GAP;
            }
            gap = false;

            if (kind == Kind.RULE) {
                lines.add(new Line(FormattedCharSequence.EMPTY, 0, y, kind, true, ""));
                y += LINE_HEIGHT - 3;
                gap = false;
                continue;
            }

            int x = switch (kind) {
                case BULLET, NUMBERED -> INDENT * (level + 1) + (kind == Kind.NUMBERED ? 3 : 0);
                case QUOTE -> QUOTE_INDENT;
                default -> 0;
            };
            Component text = new Inline(body).parse();
            if (kind == Kind.HEADING || kind == Kind.SUBHEADING) {
                text = text.copy().withStyle(ChatFormatting.BOLD);
            }
            int wrapWidth = Math.max(16, width - x - (kind == Kind.QUOTE ? 3 : 0));
            List<FormattedCharSequence> split = font.split(text, wrapWidth);
            if (split.isEmpty()) {
                split = List.of(FormattedCharSequence.EMPTY);
            }

            for (int part = 0; part < split.size(); part++) {
                FormattedCharSequence shown = split.get(part);
                // Centered and right rows shift within the block; justified ones stretch across it,
                // all but a block's last row, and headings don't.
                int shift = align == FoliosAlign.CENTER || align == FoliosAlign.RIGHT
                        ? Math.max(0, align.offset(wrapWidth, font.width(shown))) : 0;
                boolean spread = align == FoliosAlign.JUSTIFY && part + 1 < split.size()
                        && kind != Kind.HEADING && kind != Kind.SUBHEADING;
                lines.add(new Line(shown, x + shift, y, kind, part == 0, part == 0 ? marker : "", spread ? wrapWidth : 0));
                y += LINE_HEIGHT;
            }
            if (kind == Kind.HEADING) {
                y += 2;
            }
        }

        int height = lines.isEmpty() ? 0 : y - 1;
        return new FoliosText(lines, height, width);
    }

    public List<FoliosText> split(int firstHeight, int nextHeight) {
        List<FoliosText> pieces = new ArrayList<>();
        List<Line> piece = new ArrayList<>();
        int room = firstHeight;
        int top = -1;
        if (!this.lines.isEmpty() && firstHeight < this.lines.getFirst().height()) {
            pieces.add(rebase(List.of(), this.width));
            room = nextHeight;
        }

        for (int index = 0; index < this.lines.size(); index++) {
            Line line = this.lines.get(index);
            int start = top < 0 ? line.y : top;
            int bottom = line.y + line.height() - start;
            boolean heading = line.kind == Kind.HEADING || line.kind == Kind.SUBHEADING;
            // A heading moves to the next piece when the line after it would not fit.
            boolean lonely = heading
                    && index + 1 < this.lines.size()
                    && this.lines.get(index + 1).y + LINE_HEIGHT - start > room;

            if (!piece.isEmpty() && (bottom > room || lonely)) {
                pieces.add(rebase(piece, this.width));
                piece = new ArrayList<>();
                room = nextHeight;
                top = -1;
            }
            if (top < 0) {
                top = line.y;
            }

            if (piece.isEmpty() && line.kind == Kind.RULE && !pieces.isEmpty()) {
                top = -1;
                continue;
            }

            piece.add(line);
        }

        if (!piece.isEmpty() || pieces.isEmpty()) {
            pieces.add(rebase(piece, this.width));
        }
        return pieces;
    }

    /**
     * The tops of the rows, in order, each once: where a window scrolled row by row can start.
     *
     * @return the row tops, or just {@code 0} for empty text.
     */
    public List<Integer> lineTops() {
        List<Integer> tops = new ArrayList<>();
        for (Line line : this.lines) {
            if (tops.isEmpty() || tops.getLast() != line.y) {
                tops.add(line.y);
            }
        }
        return tops.isEmpty() ? List.of(0) : tops;
    }

    /**
     * The rows that fit whole into a window starting at a row top, moved up to start at {@code 0}.
     *
     * @param top where the window starts, one of the {@link #lineTops}.
     * @param room the window's height.
     * @return the rows in the window; the first row at {@code top} even when it is taller than the room.
     */
    public FoliosText window(int top, int room) {
        List<Line> shown = new ArrayList<>();
        for (Line line : this.lines) {
            if (line.y < top) {
                continue;
            }
            if (!shown.isEmpty() && line.y + line.height() - top > room) {
                break;
            }
            shown.add(line);
        }
        return rebase(shown, this.width);
    }

    private static FoliosText rebase(List<Line> lines, int width) {
        if (lines.isEmpty()) {
            return new FoliosText(List.of(), 0, width);
        }
        int top = lines.getFirst().y;
        List<Line> moved = new ArrayList<>(lines.size());
        for (Line line : lines) {
            moved.add(new Line(line.text, line.x, line.y - top, line.kind, line.first, line.marker, line.spread));
        }
        Line last = moved.getLast();
        return new FoliosText(moved, last.y + last.height() - 1, width);
    }

    public void draw(FoliosPainter painter, int x, int y) {
        FoliosPalette palette = painter.palette();
        Font font = painter.font();
        for (int index = 0; index < this.lines.size(); index++) {
            Line line = this.lines.get(index);
            int lineX = x + line.x;
            int lineY = y + line.y;
            switch (line.kind) {
                case BULLET, NUMBERED -> {
                    if (line.first && !line.marker.isEmpty()) {
                        int markerX = lineX - (line.kind == Kind.NUMBERED ? font.width(line.marker) + 2 : 6);
                        painter.text(Component.literal(line.marker), markerX, lineY, palette.accent());
                    }
                }
                case QUOTE -> {
                    boolean top = index == 0 || this.lines.get(index - 1).kind != Kind.QUOTE || this.lines.get(index - 1).y + LINE_HEIGHT < line.y;
                    painter.fill(x, lineY - (top ? 2 : 0), x + this.width, lineY + LINE_HEIGHT - 1, FoliosPalette.alpha(palette.accent(), 28));
                    painter.fill(x, lineY - (top ? 2 : 0), x + 2, lineY + LINE_HEIGHT - 1, palette.accent());
                }
                case RULE -> {
                    painter.fill(x, lineY + 3, x + 24, lineY + 4, palette.accent());
                    painter.fill(x + 26, lineY + 3, x + this.width, lineY + 4, palette.line());
                    continue;
                }
                default -> {
                }
            }

            int color = switch (line.kind) {
                case HEADING, SUBHEADING -> palette.heading();
                default -> palette.text();
            };
            // A justified row draws word by word, spread across its width.
            List<Run> runs = line.spread > 0 ? words(font, line.text, lineX, line.spread) : List.of(new Run(line.text, lineX));
            String hovered = null;
            for (Run shown : runs) {
                for (LinkRun run : linkRuns(font, shown.text, shown.x)) {
                    if (painter.link(run.x0, lineY - 1, run.x1 - run.x0, LINE_HEIGHT, run.target)) {
                        hovered = run.target;
                    }
                }
            }
            for (Run shown : runs) {
                painter.text(colorLinks(shown.text, palette, hovered), shown.x, lineY, color);
            }
            if (line.kind == Kind.HEADING && (index + 1 >= this.lines.size() || this.lines.get(index + 1).kind != Kind.HEADING)) {
                painter.fill(lineX, lineY + LINE_HEIGHT, lineX + 14, lineY + LINE_HEIGHT + 1, palette.accent());
            }
        }
    }

    public int width(Font font) {
        int width = 0;
        for (Line line : this.lines) {
            width = Math.max(width, line.x + font.width(line.text));
        }
        return width;
    }

    public enum Kind {
        PARAGRAPH,
        HEADING,
        SUBHEADING,
        BULLET,
        NUMBERED,
        QUOTE,
        RULE
    }

    /**
     * One set row of text.
     *
     * @param spread the width a justified row is stretched across, {@code 0} for a row set as it is.
     */
    public record Line(FormattedCharSequence text, int x, int y, Kind kind, boolean first, String marker, int spread) {
        public Line(FormattedCharSequence text, int x, int y, Kind kind, boolean first, String marker) {
            this(text, x, y, kind, first, marker, 0);
        }

        public int height() {
            return this.kind == Kind.RULE ? LINE_HEIGHT - 3 : LINE_HEIGHT;
        }
    }

    private record LinkRun(int x0, int x1, String target) {
    }

    /** A run of a row drawn at its own x: the whole row, or one word of a justified row. */
    private record Run(FormattedCharSequence text, int x) {
    }

    /**
     * A justified row's words, placed so that the gaps between them share the room the words leave.
     * A row of one word, or one whose gaps would open wider than four spaces, is set as it is.
     */
    private static List<Run> words(Font font, FormattedCharSequence text, int lineX, int spread) {
        List<FormattedCharSequence> words = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        List<Integer> codepoints = new ArrayList<>();
        Runnable close = () -> {
            if (codepoints.isEmpty()) {
                return;
            }
            Style[] wordStyles = styles.toArray(Style[]::new);
            int[] wordCodepoints = codepoints.stream().mapToInt(Integer::intValue).toArray();
            words.add(output -> {
                for (int at = 0; at < wordCodepoints.length; at++) {
                    if (!output.accept(at, wordStyles[at], wordCodepoints[at])) {
                        return false;
                    }
                }
                return true;
            });
            styles.clear();
            codepoints.clear();
        };
        text.accept((position, style, codepoint) -> {
            if (Character.isWhitespace(codepoint)) {
                close.run();
            } else {
                styles.add(style);
                codepoints.add(codepoint);
            }
            return true;
        });
        close.run();

        int used = 0;
        for (FormattedCharSequence word : words) {
            used += font.width(word);
        }
        float gap = words.size() < 2 ? 0 : (spread - used) / (float) (words.size() - 1);
        if (words.size() < 2 || gap < 0 || gap > 4 * font.width(" ")) {
            return List.of(new Run(text, lineX));
        }
        List<Run> runs = new ArrayList<>(words.size());
        float at = lineX;
        for (FormattedCharSequence word : words) {
            runs.add(new Run(word, Math.round(at)));
            at += font.width(word) + gap;
        }
        return runs;
    }

    private static List<LinkRun> linkRuns(Font font, FormattedCharSequence text, int lineX) {
        List<LinkRun> runs = new ArrayList<>();
        float[] at = {lineX};
        text.accept((position, style, codepoint) -> {
            float width = font.width(FormattedCharSequence.codepoint(codepoint, style));
            String insertion = style.getInsertion();
            if (insertion != null && insertion.startsWith(LINK)) {
                String target = insertion.substring(LINK.length());
                int start = Math.round(at[0]);
                int end = Math.round(at[0] + width);
                if (!runs.isEmpty() && runs.getLast().target.equals(target) && runs.getLast().x1 == start) {
                    runs.set(runs.size() - 1, new LinkRun(runs.getLast().x0, end, target));
                } else {
                    runs.add(new LinkRun(start, end, target));
                }
            }
            at[0] += width;
            return true;
        });
        return runs;
    }

    private static FormattedCharSequence colorLinks(FormattedCharSequence text, FoliosPalette palette, @Nullable String hovered) {
        return output -> text.accept((position, style, codepoint) -> {
            String insertion = style.getInsertion();
            if (insertion != null && insertion.startsWith(LINK)) {
                boolean over = hovered != null && insertion.length() == LINK.length() + hovered.length() && insertion.endsWith(hovered);
                style = style
                        .withColor(over ? FoliosPalette.mix(palette.link(), palette.heading(), 0.35F) : palette.link())
                        .withUnderlined(over ? Boolean.TRUE.booleanValue() : style.isUnderlined());
            } else if (style.getColor() == null && isCode(style)) {
                style = style.withColor(palette.muted());
            }
            return output.accept(position, style, codepoint);
        });
    }

    private static boolean isCode(Style style) {
        return CODE.equals(style.getInsertion());
    }

    private static final class Inline {
        private final String source;
        private final MutableComponent out = Component.empty();
        private final StringBuilder pending = new StringBuilder();
        private Style style = Style.EMPTY;
        /** How many {@code {lang:…}} tags deep this text sits. */
        private final int depth;

        Inline(String source) {
            this(source, 0);
        }

        Inline(String source, int depth) {
            this.source = source;
            this.depth = depth;
        }

        Component parse() {
            int length = this.source.length();
            int i = 0;
            while (i < length) {
                char c = this.source.charAt(i);
                if (c == '\\' && i + 1 < length) {
                    this.pending.append(this.source.charAt(++i));
                } else if (this.source.startsWith("**", i)) {
                    toggle(Mark.BOLD);
                    i++;
                } else if (this.source.startsWith("__", i)) {
                    toggle(Mark.UNDERLINE);
                    i++;
                } else if (this.source.startsWith("~~", i)) {
                    toggle(Mark.STRIKE);
                    i++;
                } else if (c == '*' || c == '_' && wordEdge(i)) {
                    toggle(Mark.ITALIC);
                } else if (c == '`') {
                    int end = this.source.indexOf('`', i + 1);
                    if (end < 0) {
                        this.pending.append(c);
                    } else {
                        flush();
                        this.out.append(Component.literal(this.source.substring(i + 1, end)).withStyle(this.style.withInsertion(CODE)));
                        i = end;
                    }
                } else if (c == '[') {
                    int end = link(i);
                    if (end > 0) {
                        i = end;
                    } else {
                        this.pending.append(c);
                    }
                } else if (c == '{') {
                    int end = brace(i);
                    if (end > 0) {
                        i = end;
                    } else {
                        this.pending.append(c);
                    }
                } else {
                    this.pending.append(c);
                }
                i++;
            }
            flush();
            return this.out;
        }

        private boolean wordEdge(int i) {
            boolean before = i > 0 && Character.isLetterOrDigit(this.source.charAt(i - 1));
            boolean after = i + 1 < this.source.length() && Character.isLetterOrDigit(this.source.charAt(i + 1));
            return !before || !after;
        }

        private enum Mark { BOLD, ITALIC, UNDERLINE, STRIKE }

        private void toggle(Mark mark) {
            flush();
            this.style = switch (mark) {
                case BOLD -> this.style.withBold(this.style.isBold() ? null : Boolean.TRUE);
                case ITALIC -> this.style.withItalic(this.style.isItalic() ? null : Boolean.TRUE);
                case UNDERLINE -> this.style.withUnderlined(this.style.isUnderlined() ? null : Boolean.TRUE);
                case STRIKE -> this.style.withStrikethrough(this.style.isStrikethrough() ? null : Boolean.TRUE);
            };
        }

        private int link(int open) {
            int close = this.source.indexOf("](", open);
            if (close < 0) {
                return -1;
            }
            int end = this.source.indexOf(')', close + 2);
            if (end < 0) {
                return -1;
            }

            String label = this.source.substring(open + 1, close);
            String target = this.source.substring(close + 2, end).strip();
            if (target.isEmpty()) {
                return -1;
            }

            flush();
            Style linkStyle = this.style.withInsertion(LINK + target);
            if (target.startsWith("http://") || target.startsWith("https://")) {
                linkStyle = linkStyle.withHoverEvent(new HoverEvent.ShowText(Component.literal(target)));
            }
            Component inner = new Inline(label, this.depth).parse();
            this.out.append(Component.empty().withStyle(linkStyle).append(inner));
            return end;
        }

        private int brace(int open) {
            int end = this.source.indexOf('}', open);
            if (end < 0) {
                return -1;
            }

            String inside = this.source.substring(open + 1, end);
            if (inside.equals("/")) {
                flush();
                this.style = this.style.withColor((TextColor) null);
                return end;
            }
            if (inside.startsWith("#") && inside.length() == 7) {
                try {
                    int color = Integer.parseInt(inside.substring(1), 16);
                    flush();
                    this.style = this.style.withColor(color);
                    return end;
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
            if (inside.startsWith("key:")) {
                flush();
                this.out.append(Component.keybind(inside.substring(4)).withStyle(this.style.withBold(Boolean.valueOf(true))));
                return end;
            }
            // A translation, set with its own markup in the current style; the key shows where the
            // language lacks it, or where translations name each other too deep.
            if (inside.startsWith("lang:") && inside.length() > 5) {
                String key = inside.substring(5).strip();
                flush();
                Component inner = this.depth < LANG_DEPTH
                        ? new Inline(resolve(key), this.depth + 1).parse() : Component.literal(key);
                this.out.append(Component.empty().withStyle(this.style).append(inner));
                return end;
            }
            return -1;
        }

        private void flush() {
            if (this.pending.isEmpty()) {
                return;
            }
            this.out.append(Component.literal(this.pending.toString()).withStyle(this.style));
            this.pending.setLength(0);
        }
    }
}
