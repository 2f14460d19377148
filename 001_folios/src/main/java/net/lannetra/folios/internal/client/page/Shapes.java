package net.lannetra.folios.internal.client.page;

import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The shared shapes of the paper motif: a panel and a slot, the page frame, the worn paper edges
 * and fore-edge stack, tab tucks, and the clipped buttons with their icons.
 */
public final class Shapes {
	public static final int SCREEN_SPINE = 6;
	/** Width (texels) of each side strip of the page frame texture. */
	private static final int FRAME_SIDE = 12;
	/** Default number of leaves shown in the fore-edge stack. */
	public static final int FORE_EDGE = 3;
	private static final int AGED = 0xFF9A7A42;
	/** Side length of the square, clipped buttons. */
	public static final int BUTTON = 11;

	private Shapes() {}

	/** A panel: the panel color inside a line-colored border with clipped corners. */
	public static void panel(GuidePainter painter, int x0, int y0, int x1, int y1) {
		GuidePalette palette = painter.palette();
		painter.fill(x0 + 1, y0, x1 - 1, y1, palette.line());
		painter.fill(x0, y0 + 1, x1, y1 - 1, palette.line());
		painter.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, palette.panel());
	}

	/** An 18x18 slot: a darker bevel around a re-shaded well. */
	public static void slot(GuidePainter painter, int x, int y) {
		GuidePalette palette = painter.palette();
		painter.fill(x, y, x + 18, y + 18, GuidePalette.mix(palette.panel(), palette.line(), 0.55F));
		painter.fill(x + 1, y + 1, x + 17, y + 17, GuidePalette.mix(palette.panel(), palette.paper(), 0.35F));
	}

	/** Paints the page frame texture over the whole page, tinted to the theme. */
	public static void pageFrame(GuidePainter painter, Identifier texture, int width, int height) {
		painter.texture(texture, 0, 0, width, height, 0, 0, 1, 1, frameTint(painter));
	}

	/**
	 * Paints the page frame at page size. For a half of a spread, the inner side strip is left out
	 * and replaced by a stretched one-texel column from the middle of the texture, reaching into the
	 * fold when the book is drawn flat.
	 */
	public static void pageFrame(GuidePainter painter, Identifier texture, int width, int height,
			GuidePage.@Nullable Laid page, boolean right) {
		if (!(page instanceof GuidePage.SpreadHalf)) {
			pageFrame(painter, texture, width, height);
			return;
		}
		int tint = frameTint(painter);
		int over = painter.flat() ? FORE_EDGE : 0;
		float side = (float) FRAME_SIDE / width;
		float middle = 40.0F / width;
		float column = 1.0F / width;
		if (!right) {
			painter.texture(texture, 0, 0, width - FRAME_SIDE, height, 0, 0, 1 - side, 1, tint);
			painter.texture(texture, width - FRAME_SIDE, 0, FRAME_SIDE + over, height, middle, 0, middle + column, 1, tint);
		} else {
			painter.texture(texture, -over, 0, FRAME_SIDE + over, height, middle, 0, middle + column, 1, tint);
			painter.texture(texture, FRAME_SIDE, 0, width - FRAME_SIDE, height, side, 0, 1, 1, tint);
		}
	}

	/** Draws the letters of a line centered across the fold that fall on this page's side of it. */
	public static void acrossFold(GuidePainter painter, FormattedCharSequence line, int y, int color, boolean right) {
		Font font = painter.font();
		int width = 136;
		int gap = painter.flat() ? 2 * FORE_EDGE : 0;
		int offset = right ? width + gap / 2 : -gap / 2;
		int[] x = {width - font.width(line) / 2};
		line.accept((index, style, codePoint) -> {
			FormattedCharSequence letter = FormattedCharSequence.codepoint(codePoint, style);
			int letterWidth = font.width(letter);
			if ((x[0] + letterWidth / 2.0F >= width) == right) {
				painter.text(letter, x[0] - offset, y, color);
			}
			x[0] += letterWidth;
			return true;
		});
	}

	/** A leaf's tone in the stack: alternating light and dark, darkening with depth. */
	private static int leaf(GuidePalette palette, int leaf) {
		int paper = palette.paper() | 0xFF000000;
		float depth = leaf / 2.0F;
		float shade = (leaf % 2 == 0 ? 0.14F : 0.42F) + 0.22F * depth;
		return GuidePalette.mix(paper, palette.line(), Math.min(1.0F, shade));
	}

	/** Paints the uneven fore-edge of the page stack along a page side. */
	public static void foreEdge(GuidePainter painter, int x, int y0, int y1, boolean right) {
		foreEdge(painter, x, y0, y1, right, FORE_EDGE);
	}

	public static void foreEdge(GuidePainter painter, int x, int y0, int y1, boolean right, int leaves) {
		GuidePalette palette = painter.palette();
		int paper = palette.paper() | 0xFF000000;
		for (int leaf = 0; leaf < leaves; leaf++) {
			int at = right ? x + leaf : x - leaf - 1;
			int color = leaf(palette, leaf);
			int aged = GuidePalette.mix(color, AGED, 0.20F);
			for (int y = y0; y < y1; ) {
				int h = hash(leaf * 7919 + (right ? 1 : 0), y - y0);
				int end = Math.min(y1, y + 3 + (h & 7));
				boolean nick = leaf > 0 && ((h >>> 3) & 7) < leaf;
				int tone = (h >>> 9) % 5 < 2 ? aged : color;
				if (!nick) {
					painter.fill(at, y, at + 1, end,
							(h >>> 6 & 3) == 0 ? GuidePalette.mix(tone, paper, 0.30F) : tone);
				}
				y = end;
			}
		}
	}

	/** A ragged paper edge along a row, with torn notches showing the color behind. */
	public static void deckle(GuidePainter painter, int x0, int x1, int y, boolean down, int behind) {
		deckle(painter, x0, x1, y, down, behind, 1.0F);
	}

	/**
	 * wear above 1 makes the notches more frequent and deeper.
	 */
	public static void deckle(GuidePainter painter, int x0, int x1, int y, boolean down, int behind, float wear) {
		GuidePalette palette = painter.palette();
		int worn = GuidePalette.mix(palette.paper() | 0xFF000000, palette.line(), 0.28F);
		int inward = down ? -1 : 1;
		int x = x0;
		while (x < x1) {
			int h = hash(down ? 31 : 17, x - x0);
			int end = Math.min(x1, x + 2 + (h & 7));
			painter.fill(x, y, end, y + 1, worn);
			if ((h >>> 9 & 3) == 0) {
				painter.fill(x, y + inward, Math.min(end, x + 2), y + inward + 1, worn);
			}
			x = end;
			if (x < x1 && ((h >>> 4 & (wear > 1.0F ? 1 : 3)) == 0)) {
				int bite = Math.min(x1 - x, 1 + (h >>> 6 & 3) + (wear > 1.0F ? h >>> 12 & 1 : 0));
				painter.fill(x, y, x + bite, y + 1, behind);
				int deep = wear > 1.0F
						? Math.min(Math.round(wear), 1 + (h >>> 14 & 3))
						: bite >= 3 ? 2 : 1;
				for (int row = 1; row < deep; row++) {
					int in = row + (h >>> 16 + row & 1);
					if (bite - 2 * in + 1 <= 0) {
						break;
					}
					painter.fill(x + in, y + inward * row, x + bite - in + 1, y + inward * row + 1, behind);
				}
				x += bite;
			}
		}
	}

	/**
	 * Aged paper edges: stained bands along the top, bottom and outer side, bitten notches on the
	 * outer side, and a few faint stains inside the page.
	 */
	public static void wornEdges(GuidePainter painter, int x0, int y0, int x1, int y1, boolean outerRight, int behind) {
		wornEdges(painter, x0, y0, x1, y1, outerRight, behind, 1.0F);
	}

	/**
	 * wear scales the stain strength and depth, the notches and the number of stains; above 1 the
	 * outer corners are darkened as well.
	 */
	public static void wornEdges(GuidePainter painter, int x0, int y0, int x1, int y1,
			boolean outerRight, int behind, float wear) {
		int seed = outerRight ? 71 : 37;
		int strength = Math.round(40 * wear);
		int extra = (int) Math.round(wear) - 1;
		for (int x = x0; x < x1; ) {
			int h = hash(seed, x - x0);
			int end = Math.min(x1, x + 3 + (h & 7));
			stain(painter, x, end, y0, 1, 1 + ((h >>> 4) & 1) + extra, strength);
			stain(painter, x, end, y1 - 1, -1, 1 + ((h >>> 7) & 1) + extra, strength);
			x = end;
		}
		int outer = outerRight ? x1 - 1 : x0;
		int inward = outerRight ? -1 : 1;
		for (int y = y0; y < y1; ) {
			int h = hash(seed * 3, y - y0);
			int end = Math.min(y1, y + 3 + (h & 7));
			int deep = 1 + ((h >>> 4) & 1) + extra;
			for (int step = 0; step < deep; step++) {
				painter.fill(outer + inward * step, y, outer + inward * step + 1, end,
						alpha(AGED, strength - strength * 3 * step / 8));
			}
			if ((h >>> 9 & (wear > 1.0F ? 3 : 31)) == 0) {
				int bite = Math.min(end - y, wear > 1.0F
						? 2 + (h >>> 13 & 3) + (h >>> 15 & 1) : 1 + ((h >>> 13) & 1));
				int depth = wear > 1.0F
						? Math.min(Math.round(wear), 1 + (h >>> 17 & 3))
						: 1;
				for (int step = 0; step < depth && bite - 2 * step > 0; step++) {
					painter.fill(outer + inward * step, y + step,
							outer + inward * step + 1, y + bite - step, behind);
				}
				painter.fill(outer + inward * depth, y,
						outer + inward * depth + 1, y + bite, alpha(AGED, Math.round(70 * Math.min(wear, 1.6F))));
			}
			y = end;
		}
		for (int spot = 0; spot < 2 + extra * 2; spot++) {
			int h = hash(seed * 7, spot);
			int sx = x0 + 10 + (h & 0x7fff) % Math.max(1, x1 - x0 - 26);
			int sy = y0 + 14 + ((h >>> 15) & 0x7fff) % Math.max(1, y1 - y0 - 34);
			int size = 3 + ((h >>> 11) & 3);
			painter.fill(sx, sy, sx + size, sy + size - 1, alpha(AGED, Math.round(12 * wear)));
			painter.fill(sx + 1, sy - 1, sx + size - 1, sy + size, alpha(AGED, Math.round(9 * wear)));
		}
		if (wear > 1.0F) {
			int size = 3 + extra * 2;
			for (int corner = 0; corner < 2; corner++) {
				int cy = corner == 0 ? y0 : y1 - 1;
				int down = corner == 0 ? 1 : -1;
				for (int row = 0; row < size; row++) {
					int across = size - row;
					int from = outerRight ? x1 - across : x0;
					painter.fill(from, cy + down * row, from + across, cy + down * row + 1,
							alpha(AGED, Math.round(strength * 0.6F * across / size)));
				}
			}
		}
	}

	/** A stain band of deep rows, fading as it goes inward from row y. */
	private static void stain(GuidePainter painter, int x0, int x1, int y, int inward, int deep, int strength) {
		for (int step = 0; step < deep; step++) {
			painter.fill(x0, y + inward * step, x1, y + inward * step + 1,
					alpha(AGED, strength - strength * 3 * step / 8));
		}
	}

	private static int alpha(int color, int alpha) {
		return GuidePalette.alpha(color, Math.max(0, alpha));
	}

	/** A cheap deterministic blend of two ints, for frays and nicks that must not flicker. */
	private static int hash(int a, int b) {
		int h = (a * 0x27D4EB2D) ^ (b * 0x165667B1);
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		return h & 0x7FFFFFFF;
	}

	/**
	 * How deep into the fore-edge stack a tab reaches, in whole leaves: half a leaf per order, at
	 * most the last leaf, shrinking to nothing as the tab slides fully out.
	 */
	public static int tabDepth(int order, float out) {
		return tabDepth(order, out, FORE_EDGE);
	}

	public static int tabDepth(int order, float out, int leaves) {
		float depth = Math.min(order * 0.5F, leaves - 1);
		return Math.round(depth * (1 - Math.max(0, Math.min(1, out))));
	}

	/** The x where a tab's ribbon begins: one past the edge, plus its depth into the stack. */
	public static int ribbonRoot(int edge, int depth) {
		return edge + 1 + depth;
	}

	/**
	 * The tab's tucked-under stretch: the fore-edge leaves from the edge up to the ribbon's root,
	 * then the ribbon's root shaded darker toward the stack, with darker top and bottom rows.
	 */
	public static void tuck(GuidePainter painter, int edge, int y, int height, int depth, int ribbon) {
		GuidePalette palette = painter.palette();
		int root = ribbonRoot(edge, depth);
		for (int leaf = 0; edge + leaf < root; leaf++) {
			painter.fill(edge + leaf, y, edge + leaf + 1, y + height, leaf(palette, leaf));
		}
		painter.fill(root, y, root + 1, y + height, GuidePalette.mix(ribbon, 0xFF000000, 0.34F));
		painter.fill(root + 1, y, root + 2, y + height, GuidePalette.mix(ribbon, 0xFF000000, 0.20F));
		painter.fill(root + 2, y, root + 3, y + height, GuidePalette.mix(ribbon, 0xFF000000, 0.08F));
		painter.fill(root, y, root + 4, y + 1, GuidePalette.mix(ribbon, 0xFF000000, 0.25F));
		painter.fill(root, y + height - 1, root + 4, y + height, GuidePalette.mix(ribbon, 0xFF000000, 0.25F));
	}

	private static int frameTint(GuidePainter painter) {
		GuidePalette palette = painter.palette();
		return GuidePalette.mix(palette.line(), palette.accent(), 0.35F) | 0xFF000000;
	}

	/** A pixel-art control's pattern, painted in the current theme's ink. */
	public enum Icon {
		NEXT(PixelIcon.of("button_next", 3, 5)),
		PREVIOUS(PixelIcon.of("button_previous", 3, 5)),
		BACK(PixelIcon.of("button_back", 5, 5)),
		CLOSE(PixelIcon.of("button_close", 5, 5)),
		RESET(PixelIcon.of("button_reset", 7, 7)),
		EYE(PixelIcon.of("button_eye", 7, 5)),
		BLOCKS(PixelIcon.of("button_blocks", 7, 5));

		private final PixelIcon image;

		Icon(PixelIcon image) {
			this.image = image;
		}
	}

	/**
	 * A clipped, bordered square button at (x, y) with its icon centered; hovering lights the
	 * border, tints the face and lifts the button over a shadow.
	 */
	public static void button(GuidePainter painter, int x, int y, Icon icon, boolean hovered) {
		GuidePalette palette = painter.palette();
		int rim = GuidePalette.mix(palette.line(), palette.accent(), hovered ? 0.6F : 0.2F);
		int face = GuidePalette.mix(GuidePalette.mix(palette.panel(), palette.paper(), 0.4F), palette.accent(), hovered ? 0.14F : 0);
		if (hovered) {
			// Raised: a shadow down-right and the button lifted a texel.
			octagon(painter, x + 1, y + 1, BUTTON, GuidePalette.mix(palette.paper(), 0xFF000000, 0.22F), 0);
			y--;
		}
		octagon(painter, x, y, BUTTON, rim, face);
		int ink = hovered ? palette.accent() : GuidePalette.mix(palette.muted(), palette.text(), 0.35F);
		icon.image.draw(painter, x + (BUTTON - icon.image.width()) / 2, y + (BUTTON - icon.image.height()) / 2, ink);
	}

	/**
	 * A numbered button of the given width in the same clipped shape: filled and lettered in the
	 * theme heading's color when picked, lit and lifted under the cursor otherwise.
	 */
	public static void numberButton(GuidePainter painter, int x, int y, int width, String number, boolean hovered, boolean picked) {
		GuidePalette palette = painter.palette();
		int rim = GuidePalette.mix(palette.line(), palette.accent(), picked || hovered ? 0.6F : 0.2F);
		int face = picked
				? GuidePalette.mix(palette.panel(), palette.accent(), 0.4F)
				: GuidePalette.mix(GuidePalette.mix(palette.panel(), palette.paper(), 0.4F), palette.accent(), hovered ? 0.14F : 0);
		if (hovered && !picked) {
			octagon(painter, x + 1, y + 1, width, GuidePalette.mix(palette.paper(), 0xFF000000, 0.22F), 0);
			y--;
		}
		octagon(painter, x, y, width, rim, face);
		int ink = picked ? palette.heading()
				: hovered ? palette.accent() : GuidePalette.mix(palette.muted(), palette.text(), 0.35F);
		Component text = Component.literal(number);
		painter.text(text, x + (width - painter.font().width(text)) / 2 + 1, y + 2, ink);
	}

	/** The clipped octagon shape of the buttons; a face of 0 leaves it unfilled. */
	private static void octagon(GuidePainter painter, int x, int y, int width, int rim, int face) {
		final int size = BUTTON;
		painter.fill(x + 2, y, x + width - 2, y + size, rim);
		painter.fill(x, y + 2, x + width, y + size - 2, rim);
		painter.fill(x + 1, y + 1, x + width - 1, y + size - 1, rim);
		if (face == 0) {
			return;
		}
		painter.fill(x + 2, y + 1, x + width - 2, y + size - 1, face);
		painter.fill(x + 1, y + 2, x + width - 1, y + size - 2, face);
	}

	/** A small eastward arrow: a shaft along y + 3 and a head with its tip at (x + 8, y + 3). */
	public static void arrow(GuidePainter painter, int x, int y, int color) {
		painter.fill(x, y + 3, x + 6, y + 4, color);
		for (int step = 0; step < 4; step++) {
			painter.fill(x + 5 + step, y + step, x + 6 + step, y + 7 - step, color);
		}
	}
}
