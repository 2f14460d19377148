package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosLinks;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosStructures;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/// Link popups that show a 3D scene. Registered link kinds: `entity` (an entity type by id),
/// `structure` (a structure by id), `build` (an authored build, a full id or a name under the
/// book's `builds/`), and `multiblock` (the multiblock pattern of an entry, as `<entry>` or
/// `<entry>#<marker>`).
public final class ScenePopups {
	/// The popup's width.
	private static final int WIDTH = 124;
	/// The popup's height.
	private static final int HEIGHT = 84;

	private ScenePopups() {
	}

	public static void register() {
		FoliosLinks.register("entity", new FoliosLinks.Kind() {
			@Override
			public @Nullable FoliosPopup popup(FoliosLayout layout, String target) {
				var id = Identifier.tryParse(target);
				EntityType<?> type = id == null ? null
						: BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
				return type == null ? null : entity(layout, type);
			}
		});
		FoliosLinks.register("structure", new FoliosLinks.Kind() {
			@Override
			public @Nullable FoliosPopup popup(FoliosLayout layout, String target) {
				var id = Identifier.tryParse(target);
				return id == null ? null : structure(layout, id);
			}
		});
		FoliosLinks.register("build", new FoliosLinks.Kind() {
			@Override
			public @Nullable FoliosPopup popup(FoliosLayout layout, String target) {
				return build(layout, target);
			}
		});
		FoliosLinks.register("multiblock", new FoliosLinks.Kind() {
			@Override
			public @Nullable FoliosPopup popup(FoliosLayout layout, String target) {
				return multiblock(layout, target);
			}

			@Override
			public boolean isOpen(FoliosBook book, String target) {
				// The marker is dropped the same way multiblock() does it, so the link is open
				// whenever its entry is.
				var entry = book.entry(target.contains("#") ? target.substring(0, target.indexOf('#')) : target);
				return entry != null && entry.isOpen();
			}
		});
	}

	/// A spinning entity on a ground circle, framed to its bounding box.
	private static FoliosPopup entity(FoliosLayout layout, EntityType<?> type) {
		var view = viewport(layout);
		view.ground(0, 1, 0x30808080, 0x55A0A0A0, true);
		var control = new SceneControl(view, 45, 30, 24);
		// A one-slot array lets the draw lambda keep the entity it created, so it is made only
		// once per popup.
		Entity[] shown = new Entity[1];
		return new Popup(type.getDescription(), (painter, pinned) -> {
			// The entity is created on first draw, once a level exists.
			if (shown[0] == null && Minecraft.getInstance().level != null) {
				// If create returns null, it is tried again on every draw while the popup stays
				// open.
				shown[0] = type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
				if (shown[0] != null) {
					// It only lives in the viewport: a preview id and preview tracking.
					shown[0].setId(EntityPageElement.SHOWN_IDS.decrementAndGet());
					PreviewEntities.track(shown[0]);
					view.entity(shown[0], 0, 0, 0, 0);
					float width = shown[0].getBbWidth() * 1.45F;
					// Framing example: a box 0.6 wide and 1.8 tall gives 0.87 and about 2.66. The
					// larger is scaled by 1.75 to a distance of about 4.65, never below 2.2,
					// looking at y = 0.936.
					float tall = shown[0].getBbHeight() * 1.4761904F;
					view.frame(Math.max(Math.max(width, tall) * 1.75F, 2.2F), 0,
							shown[0].getBbHeight() * 0.52, 0);
				}
			}
			window(painter, control, pinned);
		});
	}

	/// A structure's blocks, with a message while it loads, when it is missing, or when it is
	/// too large to show.
	private static FoliosPopup structure(FoliosLayout layout, Identifier id) {
		var loading = Component.translatableWithFallback("folios.structure.loading", "Loading the structure…");
		var missing = Component.translatableWithFallback("folios.structure.missing", "No structure %s", id.toString());
		var large = Component.translatableWithFallback("folios.structure.too_large", "%s is too large to show", id.toString());
		return blocks(layout, Component.literal(prettyName(id.getPath())), () -> {
			var known = FoliosStructures.get(id);
			// While no answer is known yet this says loading. The supplier runs on every draw, so
			// the popup switches by itself once the structure arrives. Any status other than FOUND
			// or TOO_LARGE reads as missing.
			return known == null ? Showcase.State.saying(loading) : switch (known.status()) {
				case FoliosPayloads.Structure.FOUND -> Showcase.State.of(known.blocks());
				case FoliosPayloads.Structure.TOO_LARGE -> Showcase.State.saying(large);
				default -> Showcase.State.saying(missing);
			};
		});
	}

	/// The build the link points at — a full `ns:path` or a bare name under the book's
	/// `builds/`. A build that can't be read says so.
	private static @Nullable FoliosPopup build(FoliosLayout layout, String target) {
		var book = layout.book().id();
		// A target with a colon is a full id. Otherwise, for a book `ns:guide`, the target `tower`
		// becomes `ns:guide/builds/tower`.
		var id = target.contains(":") ? Identifier.tryParse(target)
				: book.withPath(book.getPath() + "/builds/" + target);
		JsonObject json = id == null ? null : FoliosLibrary.build(id);
		// An unparsable id or an unknown build gives no popup at all.
		if (json == null) return null;
		Component name = json.has("name") ? FoliosText.inline(json.get("name").getAsString())
				: Component.literal(prettyName(target));
		Showcase.State state;
		// A build that fails to parse still opens a popup, showing the message instead of blocks.
		try {
			state = Showcase.State.of(BuildPageElement.read(json));
		} catch (Exception e) {
			state = Showcase.State.saying(Component.translatableWithFallback("folios.build.unreadable",
					"The build %s couldn't be read", target));
		}
		var known = state;
		return blocks(layout, name, () -> known);
	}

	/// The first multiblock pattern of the targeted entry, or of the page with the given marker
	/// when the target reads `<entry>#<marker>`.
	private static @Nullable FoliosPopup multiblock(FoliosLayout layout, String target) {
		int hash = target.indexOf('#');
		var entry = layout.book().entry(hash >= 0 ? target.substring(0, hash) : target);
		if (entry == null) return null;
		String marker = hash >= 0 ? target.substring(hash + 1) : null;
		for (var reference : entry.pages()) {
			// Without a marker the first page holding a multiblock wins. With a marker, only pages
			// carrying exactly that marker are tried.
			if (marker != null && !marker.equals(reference.marker())) continue;
			var page = find(reference.page());
			if (page == null) continue;
			Component title = page.title().map(FoliosText::inline).orElse(entry.title());
			var state = Showcase.State.of(MultiblockPageElement.blocks(page.pattern(), page.mapping()));
			return blocks(layout, title, () -> state);
		}
		return null;
	}

	/// A multiblock page, standalone or among a text page's elements.
	private static @Nullable MultiblockPageElement find(FoliosPageElement page) {
		if (page instanceof MultiblockPageElement multiblock) return multiblock;
		if (page instanceof TextPage text) {
			for (var item : text.elements()) {
				// Only the first multiblock among a text page's elements counts.
				if (item.element() instanceof MultiblockPageElement multiblock) return multiblock;
			}
		}
		return null;
	}

	/// The shared popup for block scenes: a [BuildScene] in the popup's viewport, updated when
	/// the state's blocks change, or the state's message while there are no blocks to show.
	private static FoliosPopup blocks(FoliosLayout layout, Component title, Supplier<Showcase.State> state) {
		var view = viewport(layout);
		view.ground(0, 1, 0x30808080, 0x55A0A0A0, false);
		var scene = new BuildScene(view);
		var control = new SceneControl(view, 35, 28, 18);
		Map<BlockPos, BlockChoice>[] shown = new Map[1];
		return new Popup(title, (painter, pinned) -> {
			var now = state.get();
			// The scene is rebuilt only when the state's blocks change.
			if (now.blocks() != shown[0]) {
				shown[0] = now.blocks();
				// Null blocks clear the scene rather than leaving the previous blocks in it.
				scene.show(shown[0] != null ? shown[0] : Map.of());
			}
			if (shown[0] == null || shown[0].isEmpty()) {
				// The message, centred where the scene would be.
				Shapes.panel(painter, 0, 0, WIDTH, HEIGHT);
				var message = now.message() != null ? now.message()
						: Component.translatableWithFallback("folios.showcase.empty", "Nothing to show");
				List<FormattedCharSequence> lines = painter.font().split(message, WIDTH - 12);
				// Lines are 10 pixels apart. Three lines start at 42 - 15 = 27, centring the block
				// vertically.
				int top = HEIGHT / 2 - (lines.size() * 10) / 2;
				for (var line : lines) {
					painter.text(line, WIDTH / 2 - painter.font().width(line) / 2, top, painter.palette().muted());
					top += 10;
				}
				return;
			}
			scene.update(painter.time());
			window(painter, control, pinned);
		});
	}

	/// A popup's viewport, rendered at four times the popup's size.
	private static SceneViewport viewport(FoliosLayout layout) {
		// For the 124 by 84 popup this is a 496 by 336 viewport.
		var view = layout.viewport(WIDTH * 4, HEIGHT * 4);
		view.refreshRate(240);
		return view;
	}

	/// The framed scene; only a pinned popup takes drag and zoom input.
	private static void window(FoliosPainter painter, SceneControl control, boolean pinned) {
		Shapes.panel(painter, 0, 0, WIDTH, HEIGHT);
		// An unpinned popup only shows the scene; drag, wheel and buttons need it pinned.
		if (pinned) control.draw(painter, 1, 1, WIDTH - 2, HEIGHT - 2);
		else control.look(painter, 1, 1, WIDTH - 2, HEIGHT - 2);
	}

	/// A title out of a path: slashes and underscores become spaces, each word capitalised.
	private static String prettyName(String path) {
		var out = new StringBuilder();
		// Example: `ruins/old_tower` becomes `Ruins Old Tower`. Empty words from doubled
		// separators are skipped, so no double spaces appear.
		for (var word : path.replace('/', ' ').replace('_', ' ').split(" "))
			if (!word.isEmpty()) {
				if (!out.isEmpty()) out.append(' ');
				out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		return out.toString();
	}

	/// What a popup draws.
	private interface Body {
		void draw(FoliosPainter painter, boolean pinned);
	}

	/// A popup of fixed size drawing its body.
	private record Popup(Component title, Body body) implements FoliosPopup {
		@Override
		public int width() {
			return WIDTH;
		}

		@Override
		public int height() {
			return HEIGHT;
		}

		@Override
		public void draw(FoliosPainter painter, boolean pinned) {
			body.draw(painter, pinned);
		}
	}
}
