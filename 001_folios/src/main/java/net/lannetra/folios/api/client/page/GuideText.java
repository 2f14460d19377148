package net.lannetra.folios.api.client.page;

import java.util.ArrayList;
import java.util.List;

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

public final class GuideText {
    public static final String LINK = "folios:";

    public static final int LINE_HEIGHT = 10;
    private static final int PARAGRAPH_GAP = 4;
    private static final int INDENT = 8;
    private static final int QUOTE_INDENT = 7;

    private final List<Line> lines;
    private final int height;
    private final int width;

    // Insertion tag that marks inline code spans.
    private static final String CODE = "folios$code";

    private GuideText(List<Line> lines, int height, int width) {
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

    public static GuideText of(Font font, String raw, int width) {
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
                lines.add(new Line(split.get(part), x, y, kind, part == 0, part == 0 ? marker : ""));
                y += LINE_HEIGHT;
            }
            if (kind == Kind.HEADING) {
                y += 2;
            }
        }

        int height = lines.isEmpty() ? 0 : y - 1;
        return new GuideText(lines, height, width);
    }

    public List<GuideText> split(int firstHeight, int nextHeight) {
        List<GuideText> pieces = new ArrayList<>();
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

    private static GuideText rebase(List<Line> lines, int width) {
        if (lines.isEmpty()) {
            return new GuideText(List.of(), 0, width);
        }
        int top = lines.getFirst().y;
        List<Line> moved = new ArrayList<>(lines.size());
        for (Line line : lines) {
            moved.add(new Line(line.text, line.x, line.y - top, line.kind, line.first, line.marker));
        }
        Line last = moved.getLast();
        return new GuideText(moved, last.y + last.height() - 1, width);
    }

    public void draw(GuidePainter painter, int x, int y) {
        GuidePalette palette = painter.palette();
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
                    painter.fill(x, lineY - (top ? 2 : 0), x + this.width, lineY + LINE_HEIGHT - 1, GuidePalette.alpha(palette.accent(), 28));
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
            FormattedCharSequence text = line.text;
            String hovered = null;
            for (LinkRun run : linkRuns(font, text, lineX)) {
                if (painter.link(run.x0, lineY - 1, run.x1 - run.x0, LINE_HEIGHT, run.target)) {
                    hovered = run.target;
                }
            }
            painter.text(colorLinks(text, palette, hovered), lineX, lineY, color);
            if (line.kind == Kind.HEADING && (index + 1 >= this.lines.size() || this.lines.get(index + 1).kind != Kind.HEADING)) {
                painter.fill(x, lineY + LINE_HEIGHT, x + 14, lineY + LINE_HEIGHT + 1, palette.accent());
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

    public record Line(FormattedCharSequence text, int x, int y, Kind kind, boolean first, String marker) {
        public int height() {
            return this.kind == Kind.RULE ? LINE_HEIGHT - 3 : LINE_HEIGHT;
        }
    }

    private record LinkRun(int x0, int x1, String target) {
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

    private static FormattedCharSequence colorLinks(FormattedCharSequence text, GuidePalette palette, @Nullable String hovered) {
        return output -> text.accept((position, style, codepoint) -> {
            String insertion = style.getInsertion();
            if (insertion != null && insertion.startsWith(LINK)) {
                boolean over = hovered != null && insertion.length() == LINK.length() + hovered.length() && insertion.endsWith(hovered);
                style = style
                        .withColor(over ? GuidePalette.mix(palette.link(), palette.heading(), 0.35F) : palette.link())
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

        Inline(String source) {
            this.source = source;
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
            Component inner = new Inline(label).parse();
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
