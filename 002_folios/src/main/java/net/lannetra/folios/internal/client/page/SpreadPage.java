package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A page that spans a whole spread: a window showing a build, a map or a
 * picture, with an optional title, the list of blocks a build needs and a
 * caption underneath.
 *
 * <p>{@code lay} works out the whole spread once and returns two halves that
 * share the same window and text plate; each half draws only what falls on
 * its own side of the fold.
 */
public record SpreadPage(Optional<String> title, String text, Optional<Identifier> image,
        Optional<String> build, Optional<Build> multiblock, Optional<MapLayout> map,
        int height) implements FoliosPageElement {

    /** The block grid shown in the build window. */
    public record Build(List<List<String>> pattern, Map<String, String> mapping) {

        static final Codec<Build> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.listOf().listOf().fieldOf("pattern").forGetter(Build::pattern),
                Codec.unboundedMap(Codec.STRING, Codec.STRING)
                .fieldOf("mapping").forGetter(Build::mapping))
                .apply(instance, Build::new));
    }

    /** A node on the map window, positioned relative to the window's top left. */
    public record Node(String id, int x, int y, JsonElement icon, Optional<String> entry,
            Optional<String> label) {

        static final Codec<Node> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Node::id),
                Codec.INT.fieldOf("x").forGetter(Node::x),
                Codec.INT.fieldOf("y").forGetter(Node::y),
                ExtraCodecs.JSON.optionalFieldOf("icon",
                new JsonPrimitive("minecraft:book")).forGetter(Node::icon),
                Codec.STRING.optionalFieldOf("entry").forGetter(Node::entry),
                FoliosText.CODEC.optionalFieldOf("label").forGetter(Node::label))
                .apply(instance, Node::new));
    }

    /**
     * The map window: nodes placed by hand and joined by dotted paths, each
     * optionally linking to an entry.
     */
    public record MapLayout(List<Node> nodes, List<List<String>> paths,
            Optional<Identifier> background) {

        static final Codec<MapLayout> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Node.CODEC.listOf().fieldOf("nodes").forGetter(MapLayout::nodes),
                Codec.STRING.listOf(2, 2).listOf()
                .optionalFieldOf("paths", List.of()).forGetter(MapLayout::paths),
                Identifier.CODEC.optionalFieldOf("background").forGetter(MapLayout::background))
                .apply(instance, MapLayout::new));
    }

    /**
     * A height outside 40 to 150 fails to decode. A missing height is 104 and a missing text is
     * empty.
     */
    public static final MapCodec<SpreadPage> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(SpreadPage::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(SpreadPage::text),
                    Identifier.CODEC.optionalFieldOf("image").forGetter(SpreadPage::image),
                    Codec.STRING.optionalFieldOf("build").forGetter(SpreadPage::build),
                    Build.CODEC.optionalFieldOf("multiblock").forGetter(SpreadPage::multiblock),
                    MapLayout.CODEC.optionalFieldOf("map").forGetter(SpreadPage::map),
                    Codec.intRange(40, 150)
                    .optionalFieldOf("height", 104).forGetter(SpreadPage::height))
            .apply(instance, SpreadPage::new));

    private static final int LEFT = 12;
    private static final int NODE = 20;
    private static final int INNER = 2;
    private static final int NEEDS_SHOWN = 12;

    /** The page size of the spread. */
    private record Geometry(int pw, int ph) {

        static Geometry of(FoliosLayout layout) {
            return new Geometry(layout.pageWidth(), layout.pageHeight());
        }

        int width() {
            // Both pages less a LEFT margin at each outer edge; with pw = 120 this is 216.
            return pw * 2 - LEFT * 2;
        }

        int contentBottom() {
            return ph - 23;
        }
    }

    /**
     * How tall the window is. A build window shrinks to leave room for the
     * title, the list of blocks needed and the caption; any other window takes
     * the height it was given.
     */
    private int windowHeight(Geometry g) {
        // A picture or map keeps its given height even when that leaves no room for the caption;
        // lay then drops the lines that don't fit.
        if (build.isEmpty() && multiblock.isEmpty())
            return height;
        // The same allowance for a title as lay's, so the window fits the room lay leaves for it.
        int top = LEFT + (title.isPresent() && !title.get().isEmpty() ? 16 : 0);
        int below = 34 + (text.isEmpty() ? 0 : 15);
        // The window never drops below 40, even when that pushes the text past the content bottom,
        // and never grows past the page's height. For example, with a content bottom of 157, a
        // title and a caption: 157 - 6 - 28 - 49 = 74, so a height of 104 becomes 74.
        return Math.max(40, Math.min(height, g.contentBottom() - 6 - top - below));
    }

    @Override
    public boolean spread() {
        return true;
    }

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        Geometry g = Geometry.of(layout);
        // The title sits above the window; the list of blocks needed and the
        // caption are stacked below it.
        Component titleText = title.isPresent() && !title.get().isEmpty()
                ? FoliosText.inline(title.get()) : null;
        int top = LEFT + (titleText != null ? 16 : 0);
        Map<BlockPos, BlockChoice> blocks = blocks(layout);
        Requirements needs = blocks == null || blocks.isEmpty()
                ? null : new Requirements(blocks.values());
        int listTop = top + windowHeight(g) + 5;
        // With a list of blocks the caption starts 34 below listTop, otherwise 6 below the window.
        // For a top of 28 and a window of 74, listTop is 107 and the caption starts at 141, or at
        // 108 with no list.
        int textTop = needs != null ? listTop + 11 + 18 + 5
                : top + windowHeight(g) + 6;

        List<FormattedCharSequence> caption = text.isEmpty() ? List.of()
                : Minecraft.getInstance().font.split(FoliosText.inline(text), g.width() - 24);
        // Ten pixels per line, the same step the plate uses. Caption lines past the content bottom
        // are dropped, not carried over. The floor at 0 covers a text top already past the bottom,
        // which a window held at its minimum of 40 can cause. With a content bottom of 157 and a
        // text top of 141, one line fits.
        int fits = Math.max(0, (g.contentBottom() - textTop) / 10);
        List<FormattedCharSequence> under = caption.subList(0, Math.min(caption.size(), fits));
        // The window is made once here and drawn again on every frame.
        Window window = window(layout, top, g, blocks);
        Component needed = needs == null ? null : Component
                .translatableWithFallback("folios.requires", "Blocks needed")
                .append(" · " + needs.total()).withStyle(ChatFormatting.ITALIC);

        // The text plate is only made when it has something to show.
        TextPlate plate = titleText == null && under.isEmpty() && needed == null
                ? null : new TextPlate(layout, g, titleText, needed, listTop, under, textTop);
        // Both halves capture the same window and plate, so the viewports, the scene and the
        // laid-out text are made once and shared by the two sides.
        return List.of(
                new Half(painter -> half(new Part(painter, 0, g), window, plate, needs, titleText != null, top, listTop)),
                new Half(painter -> half(new Part(painter, 1, g), window, plate, needs, titleText != null, top, listTop)));
    }

    /** Draws one side: the window, the list of blocks needed and the text. */
    private void half(Part part, Window window, @Nullable TextPlate plate, @Nullable Requirements needs,
            boolean titled, int top, int listTop) {
        // The text plate goes last, over the window and the list.
        window(window, part, titled, top);
        if (needs != null)
            part.requirements(needs, listTop + 11);
        if (plate != null)
            plate.draw(part);
    }

    /**
     * The text that goes with the window, drawn into a viewport. The lines are
     * laid out again only when the palette changes or the viewport is empty.
     */
    private static final class TextPlate {
        private final SceneViewport view;
        private final Geometry g;
        private final @Nullable Component heading;
        private final @Nullable Component needed;
        private final int neededTop;
        private final List<FormattedCharSequence> lines;
        private final int textTop;
        private int laidFor;

        TextPlate(FoliosLayout layout, Geometry g, @Nullable Component heading, @Nullable Component needed,
                int neededTop, List<FormattedCharSequence> lines, int textTop) {
            this.g = g;
            // The viewport covers the whole spread at four times its size, and every position and
            // scale below is multiplied by the same detail of 4. Each line is centred on the fold
            // at pw.
            this.view = layout.viewport(g.pw() * 2 * 4, g.ph() * 4);
            this.view.spin(0.0f).refreshRate(1);
            this.heading = heading;
            this.needed = needed;
            this.neededTop = neededTop;
            this.lines = lines;
            this.textTop = textTop;
        }

        void draw(Part part) {
            FoliosPalette palette = part.painter().palette();
            int colours = palette.heading() * 31 + palette.text();
            // The key folds the heading and text colours together. The check for an empty viewport
            // makes the first draw lay out even if the key happens to equal the starting 0.
            if (laidFor != colours || view.texts().isEmpty()) {
                laidFor = colours;
                view.clearText();
                Font font = Minecraft.getInstance().font;
                float detail = 4.0f;
                if (heading != null) {
                    var text = heading.copy().withStyle(ChatFormatting.BOLD).getVisualOrderText();
                    view.text(text, (g.pw() - font.width(text) / 2f) * detail, LEFT * detail,
                            palette.heading(), detail);
                }
                if (needed != null) {
                    var text = needed.getVisualOrderText();
                    view.text(text, (g.pw() - font.width(text) / 2f) * detail,
                            neededTop * detail, palette.muted(), detail);
                }
                int y = textTop;
                for (var line : lines) {
                    view.text(line, (g.pw() - font.width(line) / 2f) * detail, y * detail,
                            palette.text(), detail);
                    y += 10;
                }
            }
            part.plate(view);
        }
    }

    /** Draws the window's frame, the rule under the title and the window's contents. */
    private void window(Window window, Part part, boolean titled, int top) {
        Geometry g = part.g();
        if (titled)
            part.rule(LEFT);
        part.frame(LEFT, top, LEFT + g.width(), top + windowHeight(g));
        window.draw(part);
    }

    /** What gets drawn inside the window's frame, made once in {@code lay}. */
    @FunctionalInterface
    private interface Window {

        void draw(Part part);
    }

    /** One side of the spread's drawing. */
    private record Half(FoliosPageElement.Laid content) implements FoliosPageElement.SpreadHalf {

        @Override
        public void draw(FoliosPainter painter) {
            content.draw(painter);
        }
    }

    /**
     * The blocks of the build this page shows, from its own pattern or from a
     * named build. {@code null} is a page with none.
     */
    private @Nullable Map<BlockPos, BlockChoice> blocks(FoliosLayout layout) {
        // A pattern of the page's own wins over a named build.
        if (multiblock.isPresent())
            return MultiblockPageElement.blocks(multiblock.get().pattern(), multiblock.get().mapping());
        if (build.isEmpty())
            return null;
        // A name without a colon is one of this guide's own builds; one with a
        // colon names the build directly.
        Identifier book = layout.book().id();
        String named = build.get();
        // For example, in the guide folios:guide the name "tower" becomes
        // folios:guide/builds/tower. A name that doesn't parse is reported as missing.
        Identifier id = named.contains(":") ? Identifier.tryParse(named)
                : book.withPath(book.getPath() + "/builds/" + named);
        var json = id == null ? null : FoliosLibrary.build(id);
        if (json == null) {
            Folios.LOGGER.error("A spread of the guide {} names the build {}, which it doesn't have", book, named);
            // A build that can't be found or read still yields a map, an empty one. The page then
            // keeps a build window and its shrunk height rather than falling back to a map or
            // picture, and shows no list of blocks.
            return Map.of();
        }
        try {
            return BuildPageElement.read(json);
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read the build {} of the guide {}: {}", id, book, e.getMessage());
            // Any failure while reading is logged and ends the same way as a missing build.
            return Map.of();
        }
    }

    /** The window's contents: a build, a map, or a picture if there is one. */
    private Window window(FoliosLayout layout, int top, Geometry g, @Nullable Map<BlockPos, BlockChoice> blocks) {
        if (blocks != null)
            return buildWindow(layout, top, blocks, g);

        if (map.isPresent())
            return mapWindow(top, map.get(), g);

        Identifier picture = image.orElse(null);
        return part -> {
            if (picture != null)
                part.texture(picture, LEFT + INNER, top + INNER, g.width() - INNER * 2, windowHeight(g) - INNER * 2);
        };
    }

    /**
     * The build window: a scene of the build's blocks that can be turned, with
     * a button to show the build in the world.
     */
    private Window buildWindow(FoliosLayout layout, int top, Map<BlockPos, BlockChoice> blocks, Geometry g) {
        SceneViewport view = layout.viewport(g.width() * 4, windowHeight(g) * 4);
        view.refreshRate(240);
        BuildScene scene = new BuildScene(view);
        scene.show(blocks);
        view.ground(0.0, 1, 0x30808080, 0x55A0A0A0, false);
        SceneControl control = new SceneControl(view, 35.0f, 26.0f, 14.0f);

        Component name = title.isPresent()
                ? FoliosText.inline(title.get())
                : Component.translatableWithFallback("folios.build", "Build");
        SceneControl.Extra show = new SceneControl.Extra(
                Component.translatableWithFallback("folios.build.show", "Show in the world"), () -> {
                    // The screen is closed once the guide starts so the build can be seen in the
                    // world. With no screen open, there is nothing to close.
                    BuildGuide.start(name, blocks);
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.gui.screen() != null)
                        minecraft.gui.screen().onClose();
                });

        return part -> {
            int[] range = part.clip(LEFT + INNER, LEFT + INNER + g.width() - INNER * 2);
            if (range == null)
                return;
            scene.update(part.painter().time());
            // The inner area runs from 14 to 2 * pw - 14, so the fold sits halfway across it. The
            // left side draws u from 0 to 0.5 of the one scene and the right side from 0.5 to 1.
            float u0 = (float) (range[0] - (LEFT + INNER)) / (g.width() - INNER * 2);
            float u1 = (float) (range[1] - (LEFT + INNER)) / (g.width() - INNER * 2);
            control.drawPart(part.painter(), range[0] - part.offset(), top + INNER,
                    range[1] - range[0], windowHeight(g) - INNER * 2, u0, u1, part.side() == 0, part.side() == 1,
                    Shapes.Icon.EYE, show);
        };
    }

    /**
     * The map window. Nodes with an entry link to it with
     * {@code "entry:" + id}.
     */
    private Window mapWindow(int top, MapLayout map, Geometry g) {
        Map<String, Node> byId = new HashMap<>();
        Map<String, FoliosIcon> icons = new HashMap<>();
        Map<String, int[]> at = new HashMap<>();
        for (Node node : map.nodes()) {
            // A repeated id keeps the last node's icon and place, and every node with that id is
            // then drawn there.
            byId.put(node.id(), node);
            icons.put(node.id(), FoliosIcon.read(node.icon()));
            // The clamps keep the tile and its shadow inside the window's inner area. The middle
            // stays 11 in from the left and top edges and 13 in from the right and bottom.
            int x = Math.clamp(LEFT + node.x(), LEFT + INNER + NODE / 2 + 1,
                    INNER + LEFT + g.width() - INNER * 2 - NODE / 2 - 3);
            int y = Math.clamp(top + node.y(), top + INNER + NODE / 2 + 1,
                    top + windowHeight(g) - INNER - NODE / 2 - 3);
            // Push nodes that would sit on the fold to one side of it.
            if (x - NODE / 2 - 1 < g.pw() && x + NODE / 2 + 2 > g.pw())
                x = x < g.pw() ? g.pw() - NODE / 2 - 3 : g.pw() + NODE / 2 + 2;
            at.put(node.id(), new int[] { x, y });
        }

        return part -> {
            FoliosPalette palette = part.painter().palette();
            map.background().ifPresent(background -> part.texture(background, LEFT + INNER, top + INNER,
                    g.width() - INNER * 2, windowHeight(g) - INNER * 2));

            int ink = FoliosPalette.mix(palette.line(), palette.accent(), 0.5f);
            // Paths are drawn before the tiles, so the tiles cover any dots beneath them.
            for (List<String> path : map.paths()) {
                // The codec allows exactly two ids per path, so both gets are in range. A path
                // naming an unknown id is skipped.
                Node from = byId.get(path.get(0));
                Node to = byId.get(path.get(1));
                if (from == null || to == null)
                    continue;
                int[] a = at.get(from.id());
                int[] b = at.get(to.id());
                // A dotted line between the nodes, stopping short of both.
                float dx = b[0] - a[0], dy = b[1] - a[1];
                float length = (float) Math.hypot(dx, dy);
                // Dots start and end half a tile from each middle, 4 apart. Nodes 20 or less apart
                // get no dots, and two nodes on the same spot never reach the division by a zero
                // length.
                for (float along = NODE / 2f; along < length - NODE / 2f; along += 4f) {
                    int x = Math.round(a[0] + dx * along / length);
                    int y = Math.round(a[1] + dy * along / length);
                    part.fill(x - 1, y - 1, x + 1, y + 1, ink);
                }
            }

            for (Node node : map.nodes()) {
                int x = at.get(node.id())[0] - NODE / 2;
                int y = at.get(node.id())[1] - NODE / 2;
                // The node's tile with a small drop shadow.
                part.fill(x + 1, y + 2, x + NODE + 1, y + NODE + 2, FoliosPalette.mix(palette.panel(), palette.text(), 0.22f));
                part.fill(x, y, x + NODE, y + NODE, FoliosPalette.mix(palette.line(), palette.accent(), 0.35f));
                part.fill(x + 1, y + 1, x + NODE - 1, y + NODE - 1, FoliosPalette.mix(palette.panel(), -1, 0.45f));
                part.fill(x + 2, y + 2, x + NODE - 1, y + NODE - 1, palette.panel());
                // Only the side holding the node's middle draws its icon, link
                // and tooltip.
                if (!part.holds(at.get(node.id())[0]))
                    continue;

                // The fold push above keeps every tile whole on one side, so the side holding the
                // middle holds the whole tile.
                FoliosPainter painter = part.painter();
                int px = x - part.offset();
                boolean over = node.entry().isPresent() && painter.link(px, y, NODE, NODE, "entry:" + node.entry().get());
                if (over)
                    painter.fill(px + 1, y + 1, px + NODE - 1, y + NODE - 1,
                            FoliosPalette.alpha(palette.accent(), 0x40));
                icons.get(node.id()).draw(painter, px + 2, y + 2);
                if (node.label().isPresent() && painter.hovered(px, y, NODE, NODE))
                    painter.tooltip(FoliosText.inline(node.label().get()));
            }
        };
    }

    @Override
    public String searchText() {
        StringBuilder words = new StringBuilder(FoliosText.resolve(title.orElse("")))
                .append(' ').append(FoliosText.resolve(text));
        map.ifPresent(layout -> layout.nodes().forEach(node -> node.label()
                .ifPresent(name -> words.append(' ').append(FoliosText.resolve(name)))));
        return words.toString();
    }

    /**
     * One side of the spread. Everything is placed in spread coordinates and
     * shifted by {@code offset} onto this side's page.
     */
    private record Part(FoliosPainter painter, int side, Geometry g) {

        /** The gap between the pages when the book is drawn flat. */
        private int gap() {
            return painter.flat() ? 6 : 0;
        }

        /** How far this side is from a page of its own. */
        int offset() {
            // A spread x becomes a page x by taking this away. Drawn flat, each side moves 3
            // toward the fold, half the gap of 6.
            return side == 0 ? -gap() / 2 : g.pw() + gap() / 2;
        }

        /** Whether a spread x position is on this side of the fold. */
        boolean holds(int x) {
            // The fold column pw belongs to the right side, matching clip, whose ranges are
            // half-open.
            return side == 0 ? x < g.pw() : x >= g.pw();
        }

        /**
         * The part of an x range that is on this side, or {@code null} if it
         * is all on the other one.
         */
        int @Nullable [] clip(int x0, int x1) {
            // With pw = 120, the range 100 to 140 gives 100 to 120 on the left and 120 to 140 on
            // the right. A range wholly on the other side gives null.
            int from = side == 0 ? x0 : Math.max(x0, g.pw());
            int to = side == 0 ? Math.min(x1, g.pw()) : x1;
            return from < to ? new int[] { from, to } : null;
        }

        /** A line under the title, marked with the accent where it crosses the fold. */
        void rule(int y) {
            FoliosPalette palette = painter.palette();
            fill(LEFT, y + 11, LEFT + g.width(), y + 12, palette.line());
            // The accent runs 12 either side of pw, marking the fold.
            fill(g.pw() - 12, y + 11, g.pw() + 12, y + 12, palette.accent());
        }

        /**
         * This side's half of the blocks needed, centred on the fold, with
         * arrows to page through them when they don't all fit.
         */
        void requirements(Requirements needs, int y) {
            List<Requirements.Need> shown = needs.shown(NEEDS_SHOWN);
            // An odd count puts the extra block on the left, so five blocks give three on the left
            // and two on the right. The nearest slots start SLOT + 3 before the fold and 3 after
            // it.
            int onLeft = (shown.size() + 1) / 2;
            for (int index = 0; index < shown.size(); index++) {
                boolean left = index < onLeft;
                if (left != (side == 0))
                    continue;
                int x = left
                        ? g.pw() - 3 - (onLeft - index) * Requirements.SLOT
                        : g.pw() + 3 + (index - onLeft) * Requirements.SLOT;
                Requirements.slot(painter, shown.get(index), x - offset(), y);
            }
            if (!needs.paged(NEEDS_SHOWN))
                return;
            int arrowY = y + 3;
            if (side == 0)
                needs.stepper(painter, 2 + LEFT - offset(), arrowY, false);
            else
                needs.stepper(painter, LEFT + g.width() - Requirements.HEADING - 2 - offset(), arrowY, true);
        }

        /** Draws this side's part of the text plate. */
        void plate(SceneViewport view) {
            // The plate spans the whole spread, so u runs from 0 to 0.5 on the left and from 0.5
            // to 1 on the right.
            int[] range = clip(0, g.pw() * 2);
            if (range == null)
                return;
            painter.scene(view, range[0] - offset(), 0, range[1] - range[0], g.ph(),
                    range[0] / (float) (g.pw() * 2), range[1] / (float) (g.pw() * 2));
        }

        void fill(int x0, int y0, int x1, int y1, int argb) {
            int[] range = clip(x0, x1);
            if (range != null)
                painter.fill(range[0] - offset(), y0, range[1] - offset(), y1, argb);
        }

        /** The window's frame with its drop shadow. */
        void frame(int x0, int y0, int x1, int y1) {
            FoliosPalette palette = painter.palette();
            // Shadows first, then the border, a lightened ring (-1 is opaque white) and the panel,
            // each inset one more.
            fill(x0 + 2, y1, x1 + 2, y1 + 2, 0x30000000);
            fill(x1, y0 + 2, x1 + 2, y1, 0x30000000);
            fill(x0 + 3, y1 + 2, x1 + 3, y1 + 3, 0x16000000);
            fill(x1 + 2, y0 + 3, x1 + 3, y1 + 2, 0x16000000);
            fill(x0, y0, x1, y1, FoliosPalette.mix(palette.line(), palette.text(), 0.3f));
            fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, FoliosPalette.mix(palette.panel(), -1, 0.4f));
            fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, palette.panel());
        }

        /** Draws the part of a texture that falls on this side. */
        void texture(Identifier texture, int x, int y, int width, int height) {
            int[] range = clip(x, x + width);
            if (range == null)
                return;
            float u0 = (range[0] - x) / (float) width;
            float u1 = (range[1] - x) / (float) width;
            // u0 and u1 crop the texture to this side, while v always spans the full height.
            painter.texture(texture, range[0] - offset(), y, range[1] - range[0], height, u0, 0f, u1, 1f, -1);
        }
    }
}
