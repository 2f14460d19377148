package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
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
 * A showcase block: a model viewport in a panel and, when there are several items, a picker
 * beneath it to switch between them, by arrows or by numbered buttons.
 */
final class Showcase {
	/** Height in texels of the picker row below the viewport, when there is a choice. */
	private static final int SELECTOR = 15;
	/** The horizontal gap between numbered picker buttons. */
	private static final int GAP = 2;

	/** How a multi-item showcase's picker is drawn beneath the model. */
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
	 * One picker entry as written: an id, optionally named. Decodes from an object or from a bare
	 * id string.
	 *
	 * @param id   the entry's identifier
	 * @param name the entry's optional name
	 */
	record Shown(String id, Optional<String> name) {
		private static final Codec<Shown> OBJECT = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("id").forGetter(Shown::id),
				Codec.STRING.optionalFieldOf("name").forGetter(Shown::name)
		).apply(instance, Shown::new));
		static final Codec<Shown> CODEC = Codec.withAlternative(OBJECT, Codec.STRING.xmap(id -> new Shown(id, Optional.empty()), Shown::id));
	}

	/**
	 * One picker entry at paint time: the blocks to show, or a message shown in place of a model.
	 */
	record State(@Nullable Map<BlockPos, BlockChoice> blocks, @Nullable Component message) {
		/** The model entry. */
		static State of(Map<BlockPos, BlockChoice> blocks) {
			return new State(blocks, null);
		}

		/** A message entry standing in for the model. */
		static State saying(Component message) {
			return new State(null, message);
		}
	}

	/**
	 * One picker entry: a name for its picker tooltip and caption, and the supplier of its state,
	 * asked while the entry is shown.
	 */
	record Item(@Nullable Component name, Supplier<State> state) {}

	private Showcase() {}

	/**
	 * Lays the showcase out as pages: the optional title and the text flowed together with the
	 * showcase body.
	 */
	static List<GuidePage.Laid> lay(GuideLayout layout, Optional<String> title, String text,
			int height, Selector selector, List<Item> items) {
		Body body = body(layout, height, selector, items);
		return layout.flow(title.orElse(null), body.height(), text, body.part());
	}

	/**
	 * The showcase as a flow part: the viewport window, and the picker row when there is more than
	 * one item.
	 */
	static Body body(GuideLayout layout, int height, Selector selector, List<Item> items) {
		SceneViewport view = layout.viewport(464, height * 4);
		view.refreshRate(30);
		view.ground(0, 1, 0x30808080, 0x55A0A0A0, false);
		Window window = new Window(view, items);
		int selectorHeight = items.size() > 1 ? SELECTOR : 0;
		return new Body(height + selectorHeight, (painter, y) -> {
			window.draw(painter, y, height);
			if (items.size() > 1) {
				selector(painter, window, selector, y + height + 3);
			}
		});
	}

	/**
	 * A live showcase window: the viewport and the shown entry. Draws itself at whatever y a page
	 * puts it; the scene is rebuilt only when the shown blocks change, not on every paint.
	 */
	private static final class Window {
		/** The scene shown in the viewport. */
		private final BuildScene scene;
		/** Draws the viewport and handles its controls. */
		private final SceneControl control;
		private final List<Item> items;
		/** Index of the shown entry. */
		private int current;
		/** The blocks the scene currently shows; a change swaps the scene's contents. */
		private @Nullable Map<BlockPos, BlockChoice> shown;

		Window(SceneViewport view, List<Item> items) {
			this.scene = new BuildScene(view);
			this.control = new SceneControl(view, 35, 28, 18);
			this.items = items;
		}

		int current() {
			return current;
		}

		int size() {
			return items.size();
		}

		/** Entry {@code index}'s name, if it has one. */
		@Nullable Component name(int index) {
			return items.get(index).name();
		}

		/** Show entry {@code index}, wrapping in both directions. */
		void pick(int index) {
			current = Math.floorMod(index, items.size());
		}

		void draw(GuidePainter painter, int y, int height) {
			final int left = 10;
			final int viewW = 126 - left;
			Shapes.panel(painter, left, y, 126, y + height);
			State state = items.get(current).state().get();
			if (state.blocks() != shown) {
				shown = state.blocks();
				scene.show(shown != null ? shown : Map.of());
			}
			if (shown == null || shown.isEmpty()) {
				// Nothing to model: the entry's message, or a fallback line, centered in the panel.
				Component message = state.message() != null ? state.message()
						: Component.translatableWithFallback("folios.showcase.empty", "Nothing to show");
				List<FormattedCharSequence> lines = painter.font().split(message, 104);
				int top = y + height / 2 - lines.size() * 10 / 2;
				for (FormattedCharSequence line : lines) {
					painter.text(line, 68 - painter.font().width(line) / 2, top, painter.palette().muted());
					top += 10;
				}
				return;
			}
			scene.update(painter.time());
			// Inset one texel all round so the panel's border stays visible around the viewport.
			control.draw(painter, left + 1, y + 1, viewW - 2, height - 2);
		}
	}

	/**
	 * The picker row beneath the model: with the numbers selector, a row of numbered buttons when
	 * they fit, each with the entry's name (or its number) as tooltip; otherwise previous and next
	 * buttons either side of the entry's name and counter.
	 */
	private static void selector(GuidePainter painter, Window window, Selector selector, int y) {
		final int left = 10;
		final int right = 126;
		final int count = window.size();
		final int width = count >= 10 ? SELECTOR : Shapes.BUTTON;
		final int span = count * width + (count - 1) * GAP;
		if (selector == Selector.NUMBERS && span <= right - left) {
			int x = 68 - span / 2;
			for (int index = 0; index < count; index++) {
				final int picked = index;
				Component name = window.name(index);
				Component tooltip = name != null ? name
						: Component.translatableWithFallback("folios.showcase.number", "%s of %s", index + 1, count);
				boolean over = painter.action(x, y - 1, width, SELECTOR - 3, tooltip, () -> window.pick(picked));
				Shapes.numberButton(painter, x, y, width, String.valueOf(index + 1), over, index == window.current());
				x += width + GAP;
			}
			return;
		}
		// The arrows, with the entry's name and counter between.
		boolean back = painter.action(left, y - 1, Shapes.BUTTON, SELECTOR - 3,
				Component.translatableWithFallback("folios.showcase.previous", "Previous"),
				() -> window.pick(window.current() - 1));
		Shapes.button(painter, left, y, Shapes.Icon.PREVIOUS, back);
		boolean on = painter.action(right - Shapes.BUTTON, y - 1, Shapes.BUTTON, SELECTOR - 3,
				Component.translatableWithFallback("folios.showcase.next", "Next"),
				() -> window.pick(window.current() + 1));
		Shapes.button(painter, right - Shapes.BUTTON, y, Shapes.Icon.NEXT, on);
		GuidePalette palette = painter.palette();
		String counter = (window.current() + 1) + "/" + count;
		Component name = window.name(window.current());
		int room = right - left - 2 * Shapes.BUTTON - 8;
		Font font = painter.font();
		if (name == null) {
			painter.centeredText(Component.literal(counter), 68, y + 2, palette.muted());
			return;
		}
		String suffix = "  " + counter;
		int nameRoom = room - font.width(suffix);
		// Cut the name to the room left beside the counter, ending in an ellipsis.
		FormattedText fitted = font.width(name) <= nameRoom ? name : FormattedText.composite(
				font.substrByWidth(name, Math.max(0, nameRoom - font.width("…"))), FormattedText.of("…"));
		FormattedCharSequence line = Language.getInstance().getVisualOrder(fitted);
		int wide = font.width(line) + font.width(suffix);
		int x = 68 - wide / 2;
		painter.text(line, x, y + 2, palette.text());
		painter.text(Component.literal(suffix), x + font.width(line), y + 2, palette.muted());
	}
}
