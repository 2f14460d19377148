package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringRepresentable;

import org.jspecify.annotations.Nullable;

/**
 * Shared body of the scene elements: one build viewport framed in a panel, with a
 * selector beneath it for paging between builds when there is more than one.
 */
final class Showcase {
    /** Height reserved for the selector strip. */
    private static final int SELECTOR = 15;
    /** Space between numbered buttons. */
    private static final int GAP = 2;

    /**
     * Lays out the showcase as a flowed block with an optional title and a caption.
     */
    static List<FoliosPageElement.Laid> lay(FoliosLayout layout, Optional<String> title, String text,
                          int height, Selector selector, List<Item> items) {
        Body body = body(layout, height, selector, items);
        return layout.flow(title.orElse(null), body.height(), text, body.part());
    }

    static Body body(FoliosLayout layout, int authoredHeight, Selector selector, List<Item> items) {
        int height = layout.scaled(authoredHeight);
        int contentWidth = layout.contentWidth();

        /*
         * One viewport behind the whole window rather than one per shown build.
         */
        SceneViewport view = layout.viewport(contentWidth * 4, height * 4);
        view.refreshRate(240);
        view.ground(0.0D, 1, 0x30808080, 0x55A0A0A0, false);
        Window window = new Window(view, items);

        // The strip is reserved only when there is something to page between, and its height is
        // added to the body's height.
        int selectorHeight = items.size() > 1 ? SELECTOR : 0;
        return new Body(height + selectorHeight, (painter, y) -> {
            window.draw(painter, y, height);
            if (items.size() > 1) {
                // Places the strip 3 pixels below the panel.
                selector(painter, window, selector, y + height + 3);
            }
        });
    }

    /**
     * One position: an optional name and a supplier of what to show, asked for
     * each time the window is drawn.
     */
    record Item(@Nullable Component name, Supplier<State> state) {
    }

    /**
     * Blocks to build, or a message to show in their place when there are none.
     */
    record State(@Nullable Map<BlockPos, BlockChoice> blocks, @Nullable Component message) {
        static State of(Map<BlockPos, BlockChoice> blocks) {
            return new State(blocks, null);
        }

        static State saying(Component message) {
            return new State(null, message);
        }
    }

    /**
     * How the strip beneath the window pages between items: previous/next arrows
     * or numbered buttons.
     */
    enum Selector implements StringRepresentable {
        ARROWS("arrows"),
        NUMBERS("numbers");

        static final Codec<Selector> CODEC = StringRepresentable.fromEnum(Selector::values);

        private final String name;

        Selector(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * A shown entry by id with an optional label; accepts a bare id string, and a
     * single entry or a list of them.
     */
    record Shown(String id, Optional<String> label) {
        private static final Codec<Shown> OBJECT = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Shown::id),
                FoliosText.CODEC.optionalFieldOf("label").forGetter(Shown::label)
        ).apply(instance, Shown::new));
        /**
         * The object form is tried first. A bare string gives an entry with no label. Encoding
         * always writes the object form.
         */
        static final Codec<Shown> ONE = Codec.withAlternative(OBJECT,
                Codec.STRING.xmap(id -> new Shown(id, Optional.empty()), Shown::id));
        /**
         * Decoding tries a list of 1 to 32 entries first, then a single entry wrapped in a
         * one-element list. Encoding always writes the list form.
         */
        static final Codec<List<Shown>> CODEC = Codec.withAlternative(ONE.listOf(1, 32),
                ONE.xmap(List::of, List::getFirst));
    }

    /**
     * The panel showing the current item's build; the scene is rebuilt only when
     * the shown blocks change.
     */
    private static final class Window {
        private final BuildScene scene;
        private final SceneControl control;
        private final List<Item> items;

        private int current;

        private @Nullable Map<BlockPos, BlockChoice> shown;

        Window(SceneViewport view, List<Item> items) {
            this.scene = new BuildScene(view);
            this.control = new SceneControl(view, 35.0F, 28.0F, 18.0F);
            this.items = items;
        }

        int current() {
            return current;
        }

        int size() {
            return items.size();
        }

        @Nullable Component name(int index) {
            return items.get(index).name();
        }

        void pick(int index) {
            // Wraps in both directions: with 3 items, pick(-1) gives 2 and pick(3) gives 0. An
            // empty item list makes floorMod throw ArithmeticException.
            current = Math.floorMod(index, items.size());
        }

        void draw(FoliosPainter painter, int y, int height) {
            int left = 12;
            int contentWidth = painter.contentRight() - left;
            Shapes.panel(painter, left, y, left + contentWidth, y + height);

            // The supplier is asked on every draw. At least one item is required, or this get
            // throws.
            State state = items.get(current).state().get();
            /*
             * Rebuild the scene only when the supplied blocks are a different map.
             */
            if (state.blocks() != shown) {
                shown = state.blocks();
                // A null block map clears the scene to an empty map, so a message state never
                // leaves the previous build visible.
                scene.show(shown != null ? shown : Map.of());
            }

            // Here shown already equals state.blocks(), so this tests the current state.
            if (shown == null || shown.isEmpty()) {
                Component message = state.message() != null ? state.message()
                        : Component.translatableWithFallback("folios.showcase.empty", "Nothing to show");
                List<FormattedCharSequence> lines = painter.font().split(message, contentWidth - 12);
                // Centres the lines vertically at 10 pixels per line. Three lines in a 100-high
                // panel start at y + 50 - 15 = y + 35.
                int top = y + height / 2 - (lines.size() * 10) / 2;
                for (FormattedCharSequence line : lines) {
                    painter.text(line, painter.pageWidth() / 2 - painter.font().width(line) / 2, top,
                            painter.palette().muted());
                    top += 10;
                }
                return;
            }

            scene.update(painter.time());
            control.draw(painter, left + 1, y + 1, contentWidth - 2, height - 2);
        }
    }

    private static void selector(FoliosPainter painter, Window window, Selector selector, int y) {
        int count = window.size();
        /*
         * Numbered buttons only when asked for and when they all fit; otherwise
         * previous/next arrows with the current name and a counter between them.
         */
        int width = count >= 10 ? 15 : Shapes.BUTTON;
        // Total strip width, for example 5 buttons of width w: 5w + 4 × 2.
        int across = count * width + (count - 1) * GAP;
        // The 12 subtracted matches the panel's left inset, so numbers must fit from that inset to
        // contentRight.
        if (selector != Selector.NUMBERS || across > painter.contentRight() - 12) {
            int left = 12;
            int right = painter.contentRight() - Shapes.BUTTON;
            // The hit area starts one pixel above the drawn button and is one pixel taller than
            // it.
            boolean back = painter.action(left, y - 1, Shapes.BUTTON, Shapes.BUTTON + 1,
                    Component.translatableWithFallback("folios.showcase.previous", "Previous"),
                    () -> window.pick(window.current() - 1));
            Shapes.button(painter, left, y, Shapes.Icon.PREVIOUS, back);
            boolean on = painter.action(right, y - 1, Shapes.BUTTON, Shapes.BUTTON + 1,
                    Component.translatableWithFallback("folios.showcase.next", "Next"),
                    () -> window.pick(window.current() + 1));
            Shapes.button(painter, right, y, Shapes.Icon.NEXT, on);

            /*
             * The name is cut with an ellipsis so that it and the counter fit
             * between the arrows.
             */
            FoliosPalette palette = painter.palette();
            // The counter is 1-based: current 0 of 3 items shows "1/3".
            String counter = (window.current() + 1) + "/" + count;
            Component name = window.name(window.current());
            // Free space between the two arrows, less 8 pixels of padding.
            int room = right - left - Shapes.BUTTON - 8;
            Font font = painter.font();
            if (name == null) {
                // Without a name, only the counter is centred between the arrows.
                painter.centeredText(Component.literal(counter), painter.pageWidth() / 2, y + 2, palette.muted());
                return;
            }

            String suffix = "  " + counter;
            int nameRoom = room - font.width(suffix);
            FormattedText fitted = font.width(name) <= nameRoom ? name
                    : FormattedText.composite(
                    font.substrByWidth(name, Math.max(0, nameRoom - font.width("…"))),
                    FormattedText.of("…"));
            FormattedCharSequence line = Language.getInstance().getVisualOrder(fitted);
            int wide = font.width(line) + font.width(suffix);
            // Centres the name and counter as one run, so the counter follows the name directly.
            int x = painter.pageWidth() / 2 - wide / 2;
            painter.text(line, x, y + 2, palette.text());
            painter.text(Component.literal(suffix), x + font.width(line), y + 2, palette.muted());
            return;
        }

        int x = painter.pageWidth() / 2 - across / 2;
        for (int index = 0; index < count; index++) {
            // Copied into a local because the lambda needs an effectively final index.
            int picked = index;
            Component name = window.name(index);
            Component tooltip = name != null ? name
                    : Component.translatableWithFallback("folios.showcase.number", "%s of %s",
                            index + 1, count);
            // Hovering shows the item's name, or "n of count" when it has none.
            boolean over = painter.action(x, y - 1, width, 12, tooltip, () -> window.pick(picked));
            Shapes.numberButton(painter, x, y, width, String.valueOf(index + 1), over, index == window.current());
            x += width + GAP;
        }
    }

    private Showcase() {
    }
}
