package net.lannetra.folios.internal.client.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/// The requirement list of a build: every block the build needs, summed across entries that
/// resolve to the same item (or the same tag), largest count first.
///
/// The list can be shown paged, or as a popup opened by a clasp button, with a slot grid that
/// scrolls when it overflows. `open`, `page` and `scroll` are view state only.
final class Requirements {
	/// The size of a heading button.
	static final int HEADING = 11;
	/// A grid cell, slot included.
	static final int SLOT = 18;

	/// One entry of the requirement list.
	record Need(BlockChoice choice, int count) {
		ItemStack stack(float time) {
			return choice.stack(time, count);
		}
	}

	private final List<Need> needs = new ArrayList<>();
	private final int total;
	private int page;

	Requirements(Collection<BlockChoice> blocks) {
		Map<Object, BlockChoice> kinds = new LinkedHashMap<>();
		Map<Object, Integer> counts = new LinkedHashMap<>();
		for (BlockChoice block : blocks) {
			int items = block.items();
			if (items > 0 && !block.stack(0, 1).isEmpty()) {
				// Tags are grouped by their key, plain blocks by the item they drop as.
				Object key = block.isTag() ? block.key() : block.stack(0, 1).getItem();
				kinds.putIfAbsent(key, block);
				counts.merge(key, items, Integer::sum);
			}
		}
		int sum = 0;
		for (var count : counts.entrySet()) {
			needs.add(new Need(kinds.get(count.getKey()), count.getValue()));
			sum += count.getValue();
		}
		// Largest first.
		needs.sort(Comparator.comparingInt(Need::count).reversed());
		total = sum;
	}

	boolean isEmpty() {
		return needs.isEmpty();
	}

	/// The summed item count across every line.
	int total() {
		return total;
	}

	boolean paged(int perPage) {
		return needs.size() > perPage;
	}

	/// The slice one paged page shows. The page index wraps around the list.
	List<Need> shown(int perPage) {
		int pages = Math.max(1, (needs.size() + perPage - 1) / perPage);
		page = Math.floorMod(page, pages);
		return needs.subList(page * perPage, Math.min(needs.size(), (page + 1) * perPage));
	}

	private boolean open;
	private int scroll;
	/// Inset of the popup's heading and grid from its edges.
	private static final int PAD = 3;
	/// Width of the popup's scrollbar.
	private static final int BAR = 3;

	boolean isOpen() {
		return open;
	}

	/// The button that toggles the popup, lit while it is open; its tooltip shows the total count.
	void clasp(FoliosPainter painter, int x, int y) {
		Component tooltip = open
				? Component.translatableWithFallback("folios.requires.hide", "Hide the requirement list")
				: Component.translatableWithFallback("folios.requires.show", "Requirement list · %s", total);
		boolean over = painter.action(x, y - 1, HEADING, HEADING + 1, tooltip, () -> open = !open);
		Shapes.button(painter, x, y, Shapes.Icon.BLOCKS, over || open);
	}

	/// The popup: a heading with a close button, then a grid of slots that scrolls with the wheel
	/// when it holds more lines than fit, with a scrollbar beside it.
	void popup(FoliosPainter painter, int x, int y, int width, int height) {
		FoliosPalette palette = painter.palette();
		Shapes.panel(painter, x, y, x + width, y + height);
		// The heading with the close button in its right corner and a rule under it.
		int size = Requirements.HEADING;
		int closeX = x + width - size - 2;
		boolean over = painter.action(closeX, y + 1, size, size + 1,
				Component.translatableWithFallback("folios.requires.hide", "Hide the requirement list"),
				() -> open = false);
		Shapes.button(painter, closeX, y + 2, Shapes.Icon.CLOSE, over);
		painter.text(Component.translatableWithFallback("folios.requires.list", "Requirement list:"),
				x + PAD + 1, y + 4, palette.heading());
		painter.fill(x + PAD, y + 15, x + width - PAD, y + 16, FoliosPalette.mix(palette.line(), palette.text(), 0.3F));
		// The slot grid fills the rest.
		int top = y + 18;
		int rows = Math.max(1, (y + height - PAD + 1 - top) / SLOT);
		int columns = Math.max(1, (width - 2) / SLOT);
		boolean scrolls = needs.size() > columns * rows;
		// A scrolling grid gives up room for the scrollbar.
		if (scrolls) columns = Math.max(1, (width - 2 - BAR - 1) / SLOT);
		int gridLeft = x + Math.max(1, (width - columns * SLOT - (scrolls ? BAR + 1 : 0)) / 2);
		// The wheel scrolls one row per notch, clamped to the rows that overflow.
		int allRows = (needs.size() + columns - 1) / columns;
		int most = Math.max(0, allRows - rows);
		painter.scroll(x, top, width, rows * SLOT, notches -> scroll = Math.max(0, Math.min(most, scroll - (int) Math.signum(notches))));
		scroll = Math.max(0, Math.min(most, scroll));
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int index = (scroll + row) * columns + column;
				if (index >= needs.size()) break;
				slot(painter, needs.get(index), gridLeft + column * SLOT, top + row * SLOT);
			}
		}
		if (most == 0) return;
		scrollBar(painter, gridLeft + columns * SLOT + 1, top, rows * SLOT, rows, allRows, most, painter.hovered(x, top, width, rows * SLOT));
	}

	/// The popup's scrollbar: end marks lit while there is more to scroll that way, a grooved
	/// track, and a shaded thumb with grip lines, brighter while the grid is hovered.
	private void scrollBar(FoliosPainter painter, int barX, int top, int height, int rows, int allRows, int most, boolean active) {
		FoliosPalette palette = painter.palette();
		int groove = FoliosPalette.mix(palette.panel(), palette.line(), 0.7F);
		int quiet = FoliosPalette.mix(palette.panel(), palette.line(), 0.95F);
		int lit = palette.accent();
		painter.fill(barX + 1, top, barX + 2, top + 1, scroll > 0 ? lit : quiet);
		painter.fill(barX, top + 1, barX + BAR, top + 2, scroll > 0 ? lit : quiet);
		painter.fill(barX, top + height - 2, barX + BAR, top + height - 1, scroll < most ? lit : quiet);
		painter.fill(barX + 1, top + height - 1, barX + 2, top + height, scroll < most ? lit : quiet);
		int trackTop = top + 3;
		int track = height - 6;
		painter.fill(barX, trackTop, barX + BAR, trackTop + track, groove);
		painter.fill(barX, trackTop, barX + 1, trackTop + track, FoliosPalette.mix(groove, 0xFF000000, 0.15F));
		int thumb = Math.max(7, track * rows / allRows);
		int thumbY = trackTop + (track - thumb) * scroll / most;
		int face = FoliosPalette.mix(palette.line(), palette.accent(), active ? 0.85F : 0.55F);
		painter.fill(barX, thumbY, barX + BAR, thumbY + thumb, face);
		painter.fill(barX, thumbY, barX + 1, thumbY + thumb, FoliosPalette.mix(face, 0xFFFFFFFF, 0.35F));
		painter.fill(barX + BAR - 1, thumbY, barX + BAR, thumbY + thumb, FoliosPalette.mix(face, 0xFF000000, 0.25F));
		painter.fill(barX, thumbY + thumb - 1, barX + BAR, thumbY + thumb, FoliosPalette.mix(face, 0xFF000000, 0.3F));
		int grip = FoliosPalette.mix(face, 0xFF000000, 0.35F);
		int middle = thumbY + thumb / 2;
		for (int line = -2; line <= 2; line += 2) {
			painter.fill(barX, middle + line, barX + BAR, middle + line + 1, grip);
		}
	}

	/// A requirement cell: the needed item in a slot. Tags cycle through their items over time
	/// and show their name and the count on hover.
	static void slot(FoliosPainter painter, Need need, int x, int y) {
		Shapes.slot(painter, x, y);
		painter.item(need.stack(painter.time(1.25F)), x + 1, y + 1);
		if (need.choice().isTag() && painter.hovered(x + 1, y + 1, 16, 16))
			painter.tooltip(List.of(need.choice().name(painter.time(1.25F)),
					Component.literal("\u00D7" + need.count()).withStyle(ChatFormatting.GRAY)));
	}

	/// A paging button: next page when [forward], previous page otherwise.
	void stepper(FoliosPainter painter, int x, int y, boolean forward) {
		int size = HEADING;
		boolean over = painter.action(x, y - 1, size, size + 1,
				forward ? Component.translatableWithFallback("folios.next", "Next page")
				: Component.translatableWithFallback("folios.previous", "Previous page"),
				() -> page += forward ? 1 : -1);
		Shapes.button(painter, x, y, forward ? Shapes.Icon.NEXT : Shapes.Icon.PREVIOUS, over);
	}
}
