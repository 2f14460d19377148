/*
 * Shows one popup at a time, either following the mouse while hovered or fixed in place once the
 * reader pins it. Each hovered frame records the popup's position, and a newly pinned popup
 * freezes at that position and scale. The pinned popup is then repainted there, so the hit areas
 * gathered while painting line up with later input. Click, drag and scroll turn screen coordinates
 * into popup-local units by subtracting the stored origin and dividing by the stored scale, then
 * check those hits. Because hits are cleared and refilled on every draw, input uses whatever the
 * last draw produced.
 */
package net.lannetra.folios.internal.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.ScreenPainter;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/** Draws a hovered or pinned popup and routes clicks, drags and scrolls to it. */
public final class PopupLayer {
	private static final int PAD = 4;
	private static final int TITLE = 13;

	/**
	 * Hit areas in popup-local units, filled by the painter during the latest box call.
	 */
	private final List<AbstractPainter.Hit> hits = new ArrayList<>();
	/**
	 * The pinned popup that x, y and scale describe; placedAt is the reader spot it was pinned on.
	 */
	private @Nullable FoliosPopup placed;
	private FoliosReader.@Nullable Spot placedAt;
	private float x;
	private float y;
	private float scale = 1F;
	/**
	 * Last hover position, which a newly pinned popup inherits so it stays where it was seen.
	 */
	private float hoverX;
	private float hoverY;
	private FoliosPainter.@Nullable Drag dragging;

	public boolean draw(GuiGraphicsExtractor graphics, FoliosReader reader, FoliosPalette palette, @Nullable FoliosPopup hovered, int mouseX, int mouseY, float scale, int width, int height) {
		this.hits.clear();
		FoliosPopup pinned = reader.pinned();
		if (pinned != null && this.placed == pinned && this.placedAt != null && !this.placedAt.equals(reader.spot)) { // The spot changed underneath a pinned popup — close it.
			reader.unpin();
			pinned = null;
		}
		if (pinned != null) {
			// Position and scale are captured only on the first frame a different popup is pinned,
			// so later scale arguments are ignored.
			if (this.placed != pinned) {
				this.placed = pinned;
				this.placedAt = reader.spot;
				this.x = this.hoverX;
				this.y = this.hoverY;
				this.scale = scale;
			}
			// Repaint and collect input against the same recorded rectangle.
			box(graphics, reader, palette, pinned, this.x, this.y, this.scale, mouseX, mouseY, true);
			return false;
		}

		// With nothing pinned, any stored placement and drag are dropped.
		this.placed = null;
		this.dragging = null;
		if (hovered == null) return false;
		float w = (hovered.width() + PAD * 2) * scale;
		float h = (hovered.height() + PAD * 2 + TITLE) * scale;
		// Flips to the cursor's left when the right edge would overflow. With width 400, w 100 and
		// mouseX 320, 332 + 100 exceeds 396, so hoverX = max(4, 208) = 208.
		this.hoverX = mouseX + 12 + w > width - PAD ? Math.max(PAD, mouseX - 12 - w) : mouseX + 12;
		// Clamped between the top and bottom margins. With height 300, h 80 and mouseY 250,
		// min(238, 216) gives 216.
		this.hoverY = Math.max(PAD, Math.min(mouseY - 12, height - PAD - h));
		box(graphics, reader, palette, hovered, this.hoverX, this.hoverY, scale, mouseX, mouseY, false);
		return true;
	}

	/** Draws a popup, the shared body both the hover and pinned states render through. */
	private void box(GuiGraphicsExtractor graphics, FoliosReader reader, FoliosPalette palette, FoliosPopup popup, float x, float y, float scale, int mouseX, int mouseY, boolean pinned) {
		int outerWidth = popup.width() + PAD * 2;
		int outerHeight = popup.height() + PAD * 2 + TITLE;
		// Draw the popup on its own stratum, above what was drawn before it.
		graphics.nextStratum();
		FoliosTooltips.frame(graphics, Math.round(x), Math.round(y), Math.round(outerWidth * scale), Math.round(outerHeight * scale), reader.book);
		ScreenPainter painter = new ScreenPainter(graphics, x, y, scale, palette, reader.session, reader, reader.seconds(),
												  pinned ? (mouseX - x) / scale : Float.NaN, pinned ? (mouseY - y) / scale : Float.NaN, this.hits);
		try {
			FoliosPainter page = painter;
			page.centeredText(popup.title().copy().withStyle(ChatFormatting.BOLD), outerWidth / 2, PAD + 1, FoliosTooltips.titleColor(reader.book));
			page.push();
			page.translate(PAD, PAD + TITLE);
			popup.draw(page, pinned);
			page.pop();
		} finally {
			// Runs even if popup.draw throws.
			painter.end();
		}
	}

	private boolean over(FoliosReader reader, double mouseX, double mouseY) {
		FoliosPopup pinned = reader.pinned();
		if (pinned == null || this.placed != pinned) return false;
		return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + (pinned.width() + PAD * 2) * this.scale
			   && mouseY < this.y + (pinned.height() + PAD * 2 + TITLE) * this.scale;
	}

	public boolean click(FoliosReader reader, double mouseX, double mouseY) {
		if (reader.pinned() == null || this.placed == null) return false;
		if (!over(reader, mouseX, mouseY)) {
			reader.unpin(); // Dismissal does not forward the click behind it.
			return true;
		}
		double localX = (mouseX - this.x) / this.scale;
		double localY = (mouseY - this.y) / this.scale;
		// Scans from the last hit so later-drawn areas take precedence; scroll-only areas are
		// skipped.
		for (int index = this.hits.size() - 1; index >= 0; index--) {
			AbstractPainter.Hit hit = this.hits.get(index);
			if (hit.scroll() != null || !hit.contains(localX, localY)) continue;
			if (hit.drag() != null) {
				// The drag target is kept so drag() can forward movement until release() clears
				// it.
				this.dragging = hit.drag();
				AbstractPainter.hold(hit);
			} else hit.action().run();
			return true;
		}
		return true; // The pinned popup absorbs the click even without a handler.
	}

	public boolean drag(double dx, double dy) {
		if (this.dragging == null) return false;
		// Deltas become local units: at scale 2, dx 10 moves by 5.
		this.dragging.moved((float) (dx / this.scale), (float) (dy / this.scale));
		return true;
	}

	public void release() {
		this.dragging = null;
		AbstractPainter.hold(null);
	}

	public boolean scroll(FoliosReader reader, double mouseX, double mouseY, double notches) {
		// The scroll is consumed anywhere over the pinned popup, even with no scroll area beneath
		// the cursor.
		if (!over(reader, mouseX, mouseY)) return false;
		FoliosPainter.Scroll scroll = AbstractPainter.Hit.scrollAt(this.hits, (mouseX - this.x) / this.scale, (mouseY - this.y) / this.scale);
		if (scroll != null) scroll.scrolled(notches);
		return true;
	}

	public boolean escape(FoliosReader reader) {
		if (reader.pinned() == null) return false;
		reader.unpin();
		return true;
	}
}
