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
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * two-page spread.
 *
 * <p>A window holding a picture, a build or a map is laid across both faces, with the heading, the
 * requirements and the caption over it. Each face draws the whole layout clipped to its own side.
 *
 * <p><b>Theme:</b> the part of this page a theme concerns is type and colour — the plate reads the palette, so
 * the words take the page's colours without it naming one. The layout of the window and the caption is its own
 * and is not themed.
 *
 * @param title  heading over the drawing, or empty for none
 * @param text   its instructions
 * @param image  a picture to show instead of a build or a map
 * @param build  a block layout to render and turn, as on a {@linkplain MultiblockPageElement multiblock} page
 * @param map    a plan of linked nodes to trace
 * @param height the window's height in guide pixels
 */
public record SpreadPage(
        Optional<String> title,
        String text,
        Optional<Identifier> image,
        Optional<Build> build,
        Optional<MapLayout> map,
        int height) implements GuidePage {

    /** @see MultiblockPageElement MultiblockPageElement*/
    public record Build(List<List<String>> pattern, Map<String, String> mapping) {
        static final Codec<Build> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().listOf().fieldOf("pattern").forGetter(Build::pattern),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("mapping").forGetter(Build::mapping)
        ).apply(i, Build::new));
    }

    /** A node of a map: its place, its icon, and the entry it links to. */
    public record Node(String id, int x, int y, JsonElement icon, Optional<String> entry, Optional<String> name) {
        static final Codec<Node> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(Node::id),
            Codec.INT.fieldOf("x").forGetter(Node::x),
            Codec.INT.fieldOf("y").forGetter(Node::y),
            ExtraCodecs.JSON.optionalFieldOf("icon", new JsonPrimitive("minecraft:book")).forGetter(Node::icon),
            Codec.STRING.optionalFieldOf("entry").forGetter(Node::entry),
            Codec.STRING.optionalFieldOf("name").forGetter(Node::name)
        ).apply(i, Node::new));
    }

    /** The nodes of a map, the paths between them, and an optional background. */
    public record MapLayout(List<Node> nodes, List<List<String>> paths, Optional<Identifier> background) {
        static final Codec<MapLayout> CODEC = RecordCodecBuilder.create(i -> i.group(
            Node.CODEC.listOf().fieldOf("nodes").forGetter(MapLayout::nodes),
            Codec.STRING.listOf(2, 2).listOf().optionalFieldOf("paths", List.of()).forGetter(MapLayout::paths),
            Identifier.CODEC.optionalFieldOf("background").forGetter(MapLayout::background)
        ).apply(i, MapLayout::new));
    }

    public static final MapCodec<SpreadPage> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("title").forGetter(SpreadPage::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(SpreadPage::text),
            Identifier.CODEC.optionalFieldOf("image").forGetter(SpreadPage::image),
            Build.CODEC.optionalFieldOf("build").forGetter(SpreadPage::build),
            MapLayout.CODEC.optionalFieldOf("map").forGetter(SpreadPage::map),
            Codec.intRange(40, 150).optionalFieldOf("height", 104).forGetter(SpreadPage::height)
    ).apply(i, SpreadPage::new));

    /** A width of one page of the spread, in GUIDE pixels, and the margins */
    private static final int PW = 136;
    private static final int LEFT = 10;
    private static final int WIDTH = 252;

    private static final int NODE = 20;
    private static final int INNER = 2;

    /** How many requirements are shown at once */
    private static final int NEEDS_SHOWN = 12;

     /**
     * The window's height.
     *
     * <p>What a build page gets is what is left once the title, the caption and the requirement
     * row are paid; an image or a map keeps its authored height
     * */
    private int windowHeight() {
        if (build.isEmpty()) return height;

        int top = 12 + (title.isPresent() && !title.get().isEmpty() ? 18 : 0);
        int below = 18 + 16 + (text.isEmpty() ? 0 : 15);

        return Math.max(40, Math.min(height, 153 - top - below));
    }

    @Override
    public boolean spread() {
        return true;
    }

    @Override
    public List<Laid> lay(GuideLayout layout) {
        Component heading = title.isPresent() && !title.get().isEmpty() ? GuideText.inline(title.get()) : null;
        int top = 12 + (heading != null ? 18 : 0);

        /** The required blocks, if the build needs any */
        Requirements needs = build
            .map(b -> new Requirements(MultiblockPageElement.blocks(b.pattern(), b.mapping()).values()))
            .filter(n -> !n.isEmpty())
            .orElse(null);
        int listTop = top + windowHeight() + 5;
        int textTop = needs != null ? listTop + 11 + 18 + 5
                : top + windowHeight() + 6;

        List<FormattedCharSequence> caption = text.isEmpty() ? List.of()
                : Minecraft.getInstance().font.split(GuideText.inline(text), 228);
        List<FormattedCharSequence> under = caption.subList(0,
                Math.min(caption.size(), Math.max(0, (159 - textTop) / 10)));

        /** The window */
        Window window = window(layout, top);
        Component needed = needs == null ? null
            : Component.translatableWithFallback("folios.requires", "Blocks needed")
            .append(" · " + needs.total()).withStyle(ChatFormatting.ITALIC);
        TextPlate plate = heading == null && under.isEmpty() && needed == null ? null
            : new TextPlate(layout, heading, needed, listTop, under, textTop);

        return List.of(
            new Half(p -> half(new Part(p, 0), window, plate, needs, heading != null, top, listTop)),
            new Half(p -> half(new Part(p, 1), window, plate, needs, heading != null, top, listTop))
        );
    }

    /** One face's furniture — its rule, its frame, its requirements' slots and its words — over the window */
    private void half(Part part, Window window, @Nullable TextPlate plate, @Nullable Requirements needs,
                      boolean titled, int top, int listTop) {
        window(window, part, titled, top);

        if (needs != null)
            part.requirements(needs, listTop + 11);
        if (plate != null)
            plate.draw(part);
    }

    /** The words of the spread, blitted as a plate over the window that is already on it. */
    private static final class TextPlate {
        private final SceneViewport view;
        private final @Nullable Component heading;
        private final @Nullable Component needed;
        private final int neededTop;
        private final List<FormattedCharSequence> lines;
        private final int textTop;
        private int laidFor;

        TextPlate(GuideLayout layout, @Nullable Component heading, @Nullable Component needed, int neededTop,
                  List<FormattedCharSequence> lines, int textTop) {
            this.view = layout.viewport(2 * 4 * PW, 720);
            view.spin(0).refreshRate(1);
            this.heading = heading;
            this.needed = needed;
            this.neededTop = neededTop;
            this.lines = lines;
            this.textTop = textTop;
        }

        /** Lay the words out once in the theme's colours, then let each face blit its share of them. */
        void draw(Part part) {
            GuidePalette palette = part.painter.palette();
            int colours = palette.heading() * 31 + palette.text();

            if (laidFor != colours || view.texts().isEmpty()) {
                laidFor = colours;
                view.clearText();

                Font font = Minecraft.getInstance().font;
                float s = 4;
                int y;

                if (heading != null) {
                    FormattedCharSequence line = heading.copy().withStyle(ChatFormatting.BOLD).getVisualOrderText();

                    float x = (PW - font.width(line) / 2f) * s;
                    view.text(line, x, 12 * s, palette.heading(), s);
                }
                if (needed != null) {
                    FormattedCharSequence line = needed.getVisualOrderText();

                    float x = (PW - font.width(line) / 2f) * s;
                    view.text(line, x, (float) neededTop * s, palette.muted(), s);
                }

                y = textTop;
                for (FormattedCharSequence line : lines) {
                    float x = (PW - font.width(line) / 2f) * s;
                    view.text(line, x, (float) y * s, palette.text(), s);
                    y += 10;
                }
            }

            part.plate(view);
        }
    }

    /** Draw the window on one face: its rule, its frame, and what is in it. */
    private void window(Window window, Part part, boolean titled, int top) {
        if (titled)
            part.rule(12);

        part.frame(LEFT, top, LEFT + WIDTH, top + windowHeight());
        window.draw(part);
    }

    /** One face of the window — laid to the whole spread and cut down to this side when drawn. */
    @FunctionalInterface
    private interface Window {
        void draw(Part part);
    }

    /** The window, and what is in it — read once, however often the pages are drawn.*/
    private Window window(GuideLayout layout, int top) {
        if (build.isPresent())
            return buildWindow(layout, top, build.get());
        if (map.isPresent())
            return mapWindow(top, map.get());

        Identifier picture = image.orElse(null);
        return part -> {
            if (picture != null)
                part.texture(picture, LEFT + INNER, top + INNER, WIDTH - 2 * INNER, windowHeight() - 2 * INNER);
        };
    }

    /** A build rendered in one viewport shared by both faces. */
    private Window buildWindow(GuideLayout layout, int top, Build build) {
        Map<BlockPos, BlockChoice> blocks = MultiblockPageElement.blocks(build.pattern(), build.mapping());

        /** The viewport is four times the window's size: it is drawn down to the window, and the sharpness
         * wants the room. */
        SceneViewport view = layout.viewport(4 * WIDTH, 4 * windowHeight());
        view.refreshRate(30);

        var scene = new BuildScene(view);
        scene.show(blocks);

        view.ground(0, 1, 0x30808080, 0x55A0A0A0, false);

        SceneControl control = new SceneControl(view, 35, 26, 14);
        var name = title.isPresent() ? GuideText.inline(title.get())
            : Component.translatableWithFallback("folios.build", "Build");
        SceneControl.Extra show = new SceneControl.Extra(
            Component.translatableWithFallback("folios.build.show", "Show in the world"),
            () -> {
                BuildGuide.start(name, blocks);
                Minecraft minecraft = Minecraft.getInstance();

                if (minecraft.screen != null)
                    minecraft.screen.onClose();
            });

        return part -> {
            /** Each face draws the part of the viewport that falls on its own side */
            int[] clip = part.clip(LEFT + INNER, LEFT + WIDTH - INNER);
            if (clip == null)
                return;

            scene.update(part.painter.time());

            float u0 = (clip[0] - LEFT - INNER) / (float) (WIDTH - 2 * INNER);
            float u1 = (clip[1] - LEFT - INNER) / (float) (WIDTH - 2 * INNER);

            control.drawPart(part.painter, clip[0] - part.offset(), top + INNER, clip[1] - clip[0], windowHeight() - 2 * INNER,
                    u0, u1, part.side == 0, part.side == 1, Shapes.Icon.EYE, show);
        };
    }

    /** A plan of nodes and the dotted paths between them, drawn straight onto the window. Nodes are kept
     * inside the window and off the spine. */
    private Window mapWindow(int top, MapLayout map) {
        /** Map each node's id to its content and its centre in the window. */
        Map<String, Node> byId = new HashMap<>();
        Map<String, GuideIcon> icons = new HashMap<>();
        Map<String, int[]> at = new HashMap<>();

        for (Node node : map.nodes()) {
            byId.put(node.id(), node);
            icons.put(node.id(), GuideIcon.read(node.icon()));

            int centre = Math.clamp(LEFT + node.x(), LEFT + INNER + NODE / 2 + 1, LEFT + WIDTH - INNER - NODE / 2 - 3);
            int cy = Math.clamp(top + node.y(), top + INNER + NODE / 2 + 1, top + windowHeight() - INNER - NODE / 2 - 3);

            /** No node lands on the spine */
            int gutter = LEFT + WIDTH / 2;
            if (centre - NODE / 2 - 1 < gutter && centre + NODE / 2 + 2 > gutter)
                centre = centre < gutter ? gutter - NODE / 2 - 3 : gutter + NODE / 2 + 2;

            at.put(node.id(), new int[] { centre, cy });
        }

        return part -> {
            GuidePalette palette = part.painter.palette();
            map.background().ifPresent(id -> part.texture(id, LEFT + INNER, top + INNER, WIDTH - 2 * INNER, windowHeight() - 2 * INNER));

            /** The paths */
            int dash = GuidePalette.mix(palette.line(), palette.accent(), 0.5f);
            for (var path : map.paths()) {
                Node from = byId.get(path.get(0));
                Node to = byId.get(path.get(1));
                if (from == null || to == null)
                    continue;

                int[] a = at.get(from.id());
                int[] b = at.get(to.id());

                /** Stepped along the line as dots, so each dot is cut to the side it falls on. */
                float x0 = a[0], y0 = a[1], x1 = b[0], y1 = b[1];
                float length = (float) Math.hypot(x1 - x0, y1 - y0);
                for (float along = NODE / 2f; along < length - NODE / 2f; along += 4)
                    part.fill(Math.round(x0 + (x1 - x0) * along / length) - 1,
                            Math.round(y0 + (y1 - y0) * along / length) - 1,
                            Math.round(x0 + (x1 - x0) * along / length) + 1,
                            Math.round(y0 + (y1 - y0) * along / length) + 1, dash);
            }

            /** The nodes: shadow, frame, face, link, icon and tooltip */
            for (Node node : map.nodes()) {
                int x0 = at.get(node.id())[0] - NODE / 2;
                int y0 = at.get(node.id())[1] - NODE / 2;

                part.fill(x0 + 1, y0 + 2, x0 + NODE + 1, y0 + NODE + 2, GuidePalette.mix(palette.panel(), palette.text(), 0.22f));
                part.fill(x0, y0, x0 + NODE, y0 + NODE, GuidePalette.mix(palette.line(), palette.accent(), 0.35f));
                part.fill(x0 + 1, y0 + 1, x0 + NODE - 1, y0 + NODE - 1, GuidePalette.mix(palette.panel(), -1, 0.45f));
                part.fill(x0 + 2, y0 + 2, x0 + NODE - 1, y0 + NODE - 1, palette.panel());

                int centre = x0 + NODE / 2;
                if (!part.holds(centre))
                    continue;

                /** store the screen position so we can register link */
                int sx = x0 - part.offset();

                boolean hot = false;
                if (node.entry().isPresent())
                    hot = part.painter.link(sx, y0, NODE, NODE, "entry:" + node.entry().get());

                if (hot)
                    part.painter.fill(sx + 1, y0 + 1, sx + NODE - 1, y0 + NODE - 1, GuidePalette.alpha(palette.accent(), 64));

                icons.get(node.id()).draw(part.painter, sx + NODE / 10, y0 + NODE / 10);

                if (node.name().isPresent() && part.painter.hovered(sx, y0, NODE, NODE))
                    part.painter.tooltip(GuideText.inline(node.name().get()));
            }
        };
    }

    @Override
    public String searchText() {
        StringBuilder words = new StringBuilder(GuideText.resolve(title.orElse("")))
            .append(' ').append(GuideText.resolve(text));

        map.ifPresent(layout -> {
            for (Node node : layout.nodes())
                node.name().ifPresent(name -> words.append(' ').append(GuideText.resolve(name)));
        });

        return words.toString();
    }

    /** One face's painter and its side: 0 for the left, 1 for the right. */
    private record Part(GuidePainter painter, int side) {
        /** The gap between the two faces when the book is drawn flat. */
        private int gap() {
            return painter.flat() ? 2 * 3 : 0;
        }

        /** How far to shift this half's drawing left, such that it lands on its own side */
        int offset() {
            return side == 0 ? -gap() / 2 : PW + gap() / 2;
        }

        /** @return {@code true} if {@code x} belongs on this side */
        boolean holds(int x) {
            return side == 0 ? x < PW : x >= PW;
        }

        /** Cut a run to this side: the parts of it inside the page, and only those.
         * @return the clipped {@code [x0, x1)}, or {@code null} if none of the run is this side's
         */
        int @Nullable [] clip(int x0, int x1) {
            int a = side == 0 ? x0 : Math.max(x0, PW);
            int b = side == 0 ? Math.min(x1, PW) : x1;

            return a < b ? new int[] { a, b } : null;
        }

        /** A hairline across the spread at {@code y}, its gutter marked where the leaves fall.*/
        void rule(int y) {
            GuidePalette palette = painter.palette();
            fill(LEFT, y + 11, LEFT + WIDTH, y + 12, palette.line());
            fill(LEFT + WIDTH / 2 - 12, y + 11, LEFT + WIDTH / 2 + 12, y + 12, palette.accent());
        }

        /** The requirement list on this face, growing toward the gutter. */
        void requirements(Requirements needs, int y) {
            List<Requirements.Need> shown = needs.shown(NEEDS_SHOWN);
            int centre = LEFT + WIDTH / 2;
            int onLeft = (shown.size() + 1) / 2;

            for (int i = 0; i < shown.size(); i++) {
                boolean left = i < onLeft;
                if (left == (side == 0)) {
                    int x = left ? centre - 3 - 18 * (onLeft - i) : centre + 3 + 18 * (i - onLeft);
                    Requirements.slot(painter, shown.get(i), x - offset(), y);
                }
            }

            if (!needs.paged(NEEDS_SHOWN))
                return;

            int arrowY = y + 3;
            if (side == 0)
                needs.stepper(painter, LEFT + INNER - offset(), arrowY, false);
            else
                needs.stepper(painter, LEFT + WIDTH - 13 - offset(), arrowY, true);
        }

        /** A plate spanning the gutter: each side draws its half of the columns. */
        void plate(SceneViewport view) {
            int[] clip = clip(0, 2 * PW);
            if (clip == null) return;

            painter.scene(view, clip[0] - offset(), 0, clip[1] - clip[0], 180,
                    clip[0] / (float) (2 * PW), clip[1] / (float) (2 * PW));
        }

        /** Fill the slice of this span that falls on this side; a span wholly on the other returns
         * without touching the painter. */
        void fill(int x0, int y0, int x1, int y1, int argb) {
            int[] clip = clip(x0, x1);
            if (clip != null)
                painter.fill(clip[0] - offset(), y0, clip[1] - offset(), y1, argb);
        }

        /** A soft shadow and a framed panel within these bounds. */
        void frame(int x0, int y0, int x1, int y1) {
            GuidePalette palette = painter.palette();
            fill(x0 + 2, y1, x1 + 2, y1 + 2, 0x30000000);
            fill(x1, y0 + 2, x1 + 2, y1, 0x30000000);
            fill(x0 + 3, y1 + 2, x1 + 3, y1 + 3, 0x16000000);
            fill(x1 + 2, y0 + 3, x1 + 3, y1 + 2, 0x16000000);
            fill(x0, y0, x1, y1, GuidePalette.mix(palette.line(), palette.text(), 0.3f));
            fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, GuidePalette.mix(palette.panel(), -1, 0.4f));
            fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, palette.panel());
        }

        /** An image over this side's half of the gutter, cut to the page. */
        void texture(Identifier texture, int x, int y, int width, int height) {
            int[] clip = clip(x, x + width);
            if (clip == null) return;

            float u0 = (clip[0] - x) / (float) width;
            float u1 = (clip[1] - x) / (float) width;
            painter.texture(texture, clip[0] - offset(), y, clip[1] - clip[0], height, u0, 0, u1, 1, -1);
        }
    }

    /** Draw one page of the spread, after the framework has turned the leaf. */
    private record Half(Laid content) implements GuidePage.SpreadHalf {
        @Override
        public void draw(GuidePainter painter) {
            content.draw(painter);
        }
    }
}
