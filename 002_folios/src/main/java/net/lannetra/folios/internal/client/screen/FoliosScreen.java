package net.lannetra.folios.internal.client.screen;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.internal.client.FoliosClock;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosMentions;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosSession;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.PageSize;
import net.lannetra.folios.internal.client.page.Shapes;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.lannetra.folios.internal.client.paint.ScreenAtlas;
import net.lannetra.folios.internal.client.paint.ScreenPainter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The open book: two pages either side of the spine, the search bar above, the ribbon tabs
 * hanging off the right edge, and the leaf that turns between spreads.
 */
public final class FoliosScreen extends Screen {

    public static final int BORDER = 7;
    private static final int SPINE = 6;
    /** The book's default width in its own pixels. */
    public static final int BOOK_WIDTH = 136 * 2 + SPINE + BORDER * 2;
    private static final int BAR = 24;
    private static final int BAR_GAP = 5;
    private static final int TAB = 22;

    /**
     * The share of the full gutter shadow given to a page that is half of a spread.
     */
    private static final float SPREAD_FOLD = 0.35F;


    private static final float OPEN_MILLIS = 260;



    private record Hit(float x0, float y0, float x1, float y1, Runnable action) {
        boolean contains(double x, double y) {
            // Half-open: a point on the right or bottom edge is outside.
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final FoliosReader reader;
    private final FoliosBook book;

    /** The reader behind the pages. */
    public FoliosReader reader() {
        return reader;
    }

    /** When the screen opened; the opening animation counts from here. */
    private final long openedAt = FoliosClock.millis();

    private final FoliosBar bar;
    private @Nullable StyledEditBox search;

    /** Bar and tab hits in book space, re-recorded each frame. */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * The hits of the left page drawn last frame, in page space, walked for scrolling and for
     * presses. Only recorded while no leaf is turning.
     */
    private final List<AbstractPainter.Hit> leftHits = new ArrayList<>();
    /** The hits of the right page drawn last frame, in page space. */
    private final List<AbstractPainter.Hit> rightHits = new ArrayList<>();

    private final BookCache cache = new BookCache();
    /** Input events seen so far; a new one invalidates the cached book. */
    private int inputs;
    private int ticks;
    private float seconds;

    /** How far past the book's edges the cached draw reaches. */
    private static final int CACHE_MARGIN = 16;

    /** Strips per leaf. More is a finer bend for a little more draw work. */
    private static final int LEAF_STRIPS = 18;

    /** Extra turn of a bending leaf's outer edge, in radians, at full lift. */
    private static final float LEAF_BEND = 1F;

    private static final int TAB_SMALL = 18;
    private static final int PAGER_PLATE = 12;
    private static final int PAGER_LABEL = 10;
    /**
     * The length of a whole swap, both halves.
     */
    private static final float TAB_SWAP_MILLIS = 380F;
    /**
     * The delay between neighbouring tabs, as a fraction of one half of the swap.
     */
    private static final float TAB_STAGGER = 0.08F;

    /** First category tab of the column's current page. */
    private int tabFirst;
    /** How many category tabs one page of the column holds. */
    private int tabShown = 1;
    /** The column the viewer is looking at; trails {@link #tabFirst} between swaps. */
    private int tabShownFirst = -1;
    /** When the swap began, or {@code -1} for at rest. */
    private long tabSwapAt = -1;
    /** Which category the column was last steered to — so a jump scrolls, but a hover does not. */
    private @Nullable String tabFollowed;
    /** The column's bounds in book space while it pages, or {@code null} when every tab fits. */
    private float @Nullable [] tabColumn;
    /** Whether the new column is on screen yet — the midpoint fires it once. */
    private boolean tabSwapped;
    /** The drag the mouse is holding, if any. */
    private FoliosPainter.@Nullable Drag dragging;

    public FoliosScreen(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location at) {
        this(book, session, at, null);
    }

    /** A book opened from a hand, which the reader is told about. */
    public FoliosScreen(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location at, @Nullable InteractionHand hand) {
        super(book.title());
        this.book = book;
        this.reader = new FoliosReader(book, session, at, hand);
        this.bar = new FoliosBar(reader, true, this::onClose, field -> {
            setFocused(field);
            field.setFocused(true);
        });
    }

	// ------------------------------------------------------------------------
	// Layout — the book is centered as a whole, bar above
	// ------------------------------------------------------------------------

    /** Each page's own size, in its own pixels — the framed box the page draws inside. */
    private int pw = 136, ph = 180;
    /** Drawn interior size of the book, in the book's own pixels. */
    private int bookWidth = BOOK_WIDTH, bookHeight = 180 + BORDER * 2;

    /** The largest whole multiple of the window's pixels that fits the book, as a scale over the GUI scale. */
    private float bookScale(final int needWidth, final int needHeight) {
        Window window = Minecraft.getInstance().getWindow();
        // At least 1, so the division below never divides by zero.
        int guiScale = Math.max(1, Math.round(window.getGuiScale()));
        // The scale an automatic GUI setting would give this window; the book may draw above the
        // chosen GUI scale, up to this.
        int auto = window.calculateScale(0, Minecraft.getInstance().isEnforceUnicode());
        // Whole window pixels per book pixel that fit both ways.
        int fits = (int) Math.min(
                (float) window.getWidth() / needWidth,
                (float) window.getHeight() / needHeight);
        // With GUI scale 2, automatic 3, a 1920 × 1080 window and a need of 344 × 231, fits is 4,
        // so pixels is 3 and the scale 1.5.
        int pixels = Math.min(Math.max(auto, guiScale), fits);
        // A window smaller than the book in real pixels falls back to a fractional fit in GUI
        // units.
        if (pixels < 1) return Math.min((float) width / needWidth, (float) height / needHeight);
        return (float) pixels / guiScale;
    }

    @Override
    protected void init() {
        float factor = PageSize.factor();
	        float drawn = PageSize.drawn();
            int chromeWidth = 72;
            int chromeHeight = 51;
            // Pages shrink so two of them plus 72 of chrome fit across, and one plus 51 fits down.
            // At 480 × 270 with drawn 2, that is min((240 − 72) / 2 / 136, (135 − 51) / 180) ≈
            // min(0.62, 0.47).
            factor = Math.min(factor, Math.min(
                    (width / drawn - chromeWidth) / 2F / 136F,
                    (height / drawn - chromeHeight) / 180F));
        pw = PageSize.width(factor);
        ph = PageSize.height(factor);
        bookWidth = pw * 2 + SPINE + BORDER * 2;
        bookHeight = ph + BORDER * 2;
        // Re-lay the book for the fitted page size, when the library has a session for it.
        FoliosSession sized = FoliosLibrary.session(book.id(), pw, ph);
        if (sized != null) reader.useSession(sized);
        int needWidth = bookWidth + 44 + 8;
        int needHeight = bookHeight + BAR + BAR_GAP + 8;
        // Enlarged pages draw at PageSize.drawn(); otherwise the book takes a whole-pixel fit.
        scale = factor > 1 ? drawn : bookScale(needWidth, needHeight);
        originX = (width - bookWidth * scale) / 2F;
        // The book and the bar above it are centred together, then the origin moves down past the
        // bar. With height 300, bookHeight 194 and scale 1, the bar's top is at 38.5 and the
        // book's at 67.5.
        originY = (height - (bookHeight + BAR + BAR_GAP) * scale) / 2F + (BAR + BAR_GAP) * scale;
        // The previous field is handed to the bar, and the result is re-added each time init runs.
        search = addRenderableWidget(bar.search(search));
    }

    /** The palette the pages draw in: each book's accent over two shared bases. */
    private FoliosPalette palette() {
        return pagePalette(book);
    }

    /**
     * The palette one book's pages draw in, for the dark or the light style, under the book's
     * own color overrides. The accent is made opaque.
     */
    public static FoliosPalette pagePalette(final FoliosBook book) {
        final int accent = 0xFF000000 | book.accent();
        if (ConfigStyle.mode() == ConfigTheme.Mode.DARK) {
            final int bright = FoliosPalette.mix(accent, 0xFFFFFFFF, 0.25F);
            return book.colors().over(new FoliosPalette(0xFF1F222C, 0xFFD5D8E2, 0xFF878DA0, 0xFFFFFFFF, bright, FoliosPalette.mix(bright, 0xFFFFFFFF, 0.25F),
                    0xFF282C38, 0xFF393E4E), true);
        }
        return book.colors().over(new FoliosPalette(0xFFF8F4EB, 0xFF35312B, 0xFF8E877B, 0xFF1A1814, accent, FoliosPalette.mix(accent, 0xFF000000, 0.2F), 0xFFEEE7D9,
                0xFFD8CEBA), false);
    }

	// ------------------------------------------------------------------------
	// Mouse, in book space
	// ------------------------------------------------------------------------

    /** The book's own origin and fit, whichever way {@link #bookScale} sized it. */
    private float scale = 1, originX, originY;

    private float bookX(final double mouseX) {
        return (float) ((mouseX - originX) / scale);
    }

    private float bookY(final double mouseY) {
        return (float) ((mouseY - originY) / scale);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
		inputs++;
        // Popups see left presses first, before any widget or page.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && popups.click(reader, event.x(), event.y())) return true;
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_4) {
            reader.back();
            return true;
        }
        // Widgets, the search field included, come before pages; a press that none takes then
        // moves focus off the field.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (search != null && search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;

        final float x = bookX(event.x());
        final float y = bookY(event.y());
        // Tab hits hang past the right edge, so they sit in book space with the book itself.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(x, y)) {
                click();
                hit.action.run();
                return true;
            }
        }
        // Pages take presses only while no leaf is turning.
        if (reader.flip == null) {
            // Page hits are in page space: the left page starts at BORDER, the right at BORDER +
            // pw + SPINE.
            if (press(leftHits, x - BORDER, y - BORDER)) return true;
            if (press(rightHits, x - BORDER - pw - SPINE, y - BORDER)) return true;
        }
        // The book counts with a margin: 2 px at the left and bottom, the 29 px bar plus 2 above,
        // and 36 px past the right edge.
        final boolean onBook = x >= -2F && x < bookWidth + 36 && y >= -31F && y < bookHeight + 2;
        if (!onBook && book.clickOutsideCloses()) {
            onClose();
            return true;
        }
        return false;
    }

    private boolean press(final List<AbstractPainter.Hit> pageHits, final float x, final float y) {
        // Last drawn is topmost, matching paint order the way hover does.
        for (int index = pageHits.size() - 1; index >= 0; index--) {
            final AbstractPainter.Hit hit = pageHits.get(index);
            // Scroll areas are left to the wheel. A hit with a drag starts that drag instead of
            // running its action, and makes no click.
            if (hit.scroll() == null && hit.contains(x, y)) {
                if (hit.drag() != null) {
                    dragging = hit.drag();
                    AbstractPainter.hold(hit);
                    return true;
                }
                click();
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
		inputs++;
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && popups.drag(dx, dy)) return true;
        if (dragging != null && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Screen pixels to book pixels: the book is drawn at {@code scale}.
            dragging.moved((float) (dx / scale), (float) (dy / scale));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
		inputs++;
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) popups.release();
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            dragging = null;
            // Let go of the held hit too.
            AbstractPainter.hold(null);
        }
        return super.mouseReleased(event);
    }

    private void click() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1F, 0.5F));
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
		inputs++;
        if (popups.scroll(reader, x, y, scrollY)) return true;
        // Purely horizontal scrolling is swallowed rather than passed on.
        if (scrollY == 0) return true;
        // The tab column scrolls as a column, not as part of the book — so its wheel reads as
        // turning tabs, where the same gesture over the page below turns pages.
        float[] column = tabColumn;
        if (column != null && over(bookX(x), bookY(y), column[0], column[1], column[2], column[3])) {
            // Wheel up pages back by one page of tabs; the bound is applied in drawTabs.
            tabFirst += scrollY > 0 ? -tabShown : tabShown;
            return true;
        }
        // A hovered scrolled page scrolls under the wheel; everything else turns the page.
        if (reader.flip == null) {
            float bx = bookX(x);
            float by = bookY(y);
            FoliosPainter.Scroll scroll = AbstractPainter.Hit.scrollAt(leftHits, bx - BORDER, by - BORDER);
            if (scroll == null) scroll = AbstractPainter.Hit.scrollAt(rightHits, bx - BORDER - pw - SPINE, by - BORDER);
            if (scroll != null) {
                scroll.scrolled(scrollY);
                return true;
            }
        }
        // Wheel up turns back a page, wheel down forward.
        reader.turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
		inputs++;
        // The mention key acts on the hovered page, unless the bar is being typed in.
        if (!bar.typing() && FoliosMentions.KEY.matches(event) && mentionHovered()) return true;
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && popups.escape(reader)) return true;
        // The bar owns the keyboard while its field is focused: its keys are text, not ours.
        final boolean typing = bar.typing();
        if (event.key() == GLFW.GLFW_KEY_F && event.hasControlDownWithQuirk() && search != null) {
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        // Arrows, the page keys, Home and Backspace steer the book only when the field is not
        // focused, so while typing they edit text.
        if (!typing) {
            switch (event.key()) {
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> {
                    reader.turn(-1);
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> {
                    reader.turn(1);
                    return true;
                }
                case GLFW.GLFW_KEY_HOME -> {
                    reader.home();
                    return true;
                }
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    reader.back();
                    return true;
                }
            }
            // The inventory key closes the book.
            if (minecraft.options.keyInventory.matches(event)) {
                onClose();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        reader.save();
        cache.close();
    }

	/** Reading does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

	// ------------------------------------------------------------------------
	// The open
	// ------------------------------------------------------------------------

    /** The opening animation, eased out, in {@code [0, 1]}; instant when transitions are off. */
	private float opening() {
        // Runs from 0 to 1 over 260 ms; 1 − (1 − t)³ gives 0.875 at t = 0.5.
        float t = Math.min(1F, (FoliosClock.millis() - openedAt) / OPEN_MILLIS);
        if (!StyleSettings.transitions()) t = 1F;
        final float u = 1F - t;
        return 1F - u * u * u;
    }

	// ------------------------------------------------------------------------
	// The frame
	// ------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // ticks is part of the cache key, so a settled book is redrawn at least once per tick even
        // with no input.
        ticks++;
        reader.keepCurrent();
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final Identifier backdrop = book.textures().backdrop();
        if (backdrop != null) {
            // The book's backdrop texture fades in over the whole screen.
			layer(graphics, backdrop, 0, 0, width, height, FoliosPalette.alpha(0xFFFFFFFF, Math.round(255 * opening())));
            return;
        }
        // Darkest at the top and bottom edges, up to alpha 144, and half that at the middle.
        final int alpha = Math.round(144 * opening());
        graphics.fillGradient(0, 0, width, height / 2, alpha << 24, (alpha / 2) << 24);
        graphics.fillGradient(0, height / 2, width, height, (alpha / 2) << 24, alpha << 24);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Hits, tooltip and hovered popup are rebuilt every frame; the painters below only set
        // them.
        hits.clear();
        tooltip = null;
        hoveredPopup = null;
		float bx = bookX(mouseX), by = bookY(mouseY);
        // Kept for the key handlers, which run between frames.
        pointerX = bx;
        pointerY = by;
        // The book rises into place while it opens; everything below counts in book pixels.
        graphics.pose().pushMatrix();
        graphics.pose().translate(originX, originY + (1F - opening()) * 12F);
        graphics.pose().scale(scale, scale);
        reader.tabs.frame();
        final List<AbstractPainter.Hit> barHits = new ArrayList<>();
        // The bar draws above the book, so its painter sits BAR + BAR_GAP higher and sees the
        // pointer that much lower. Its hits are shifted back into book space below.
        final ScreenPainter barPainter = new ScreenPainter(graphics, 0, -BAR - BAR_GAP, 1, bar.palette(), reader.session, reader, reader.seconds(), bx, by + BAR + BAR_GAP, barHits);
        bar.draw(barPainter, bookWidth, 1F);
        barPainter.end();
        for (AbstractPainter.Hit hit : barHits) hit(hit.x0(), hit.y0() - BAR - BAR_GAP, hit.x1(), hit.y1() - BAR - BAR_GAP, hit.action());
        if (barPainter.tooltipLines() != null) tooltip = barPainter.tooltipLines();

        shadow(graphics);
		// Mid-flip the book changes every frame, so it is drawn live rather than cached.
        seconds = reader.seconds();
		if (reader.flip != null) {
            drawBook(graphics, bx, by);
        } else {
			// The cached book is redrawn when the pointer, the input count, the ticks, the spot
			// or the transform change.
			BookCache.Inputs state = new BookCache.Inputs(mouseX, mouseY, inputs, ticks, reader.spot, new Matrix3x2f(graphics.pose()));
            boolean drawn = cache.draw(graphics, mouseX, mouseY, -CACHE_MARGIN, -CACHE_MARGIN, bookWidth + CACHE_MARGIN, bookHeight + CACHE_MARGIN, state, seconds,
                    offscreen -> {
                        drawBook(offscreen, bx, by);
                        // Keep the tooltip and popup of the cached draw for the frames that reuse it.
                        bookTooltip = tooltip;
						bookPopup = hoveredPopup;
                    });
            // A reused frame runs no drawBook, so leftHits and rightHits keep the last draw's.
            if (!drawn) {
                tooltip = bookTooltip;
				hoveredPopup = bookPopup;
            }
        }
        drawTabs(graphics, bx, by);
        graphics.pose().popMatrix();

        // Widgets, the search field among them, draw after the pop, in screen space.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// Popups go over everything, the bar and the tabs included.
		boolean popped = popups.draw(graphics, reader, palette(), hoveredPopup, mouseX, mouseY, scale, width, height);
        // A shown popup hides the page tooltip behind it.
		if (!popped && tooltip != null && !tooltip.isEmpty()) FoliosTooltips.show(graphics, font, tooltip, mouseX, mouseY, book, -1, scale);
    }

	// ------------------------------------------------------------------------
	// Paint
	// ------------------------------------------------------------------------

    /** Where the pointer was last frame, in book space; NaN before the first frame. */
    private float pointerX = Float.NaN, pointerY = Float.NaN;

    private boolean mentionHovered() {
        // Only a settled page under the pointer takes the mention key.
		if (reader.flip != null || Float.isNaN(pointerX) || pointerY < BORDER || pointerY >= BORDER + ph) return false;
        // The spine gap between the pages takes no mention.
        if (pointerX >= BORDER && pointerX < BORDER + pw) return reader.mention(false);
        if (pointerX >= BORDER + pw + SPINE && pointerX < BORDER + pw * 2 + SPINE) return reader.mention(true);
        return false;
    }

    /** A chrome hit in book space, drawn this frame. */
    private void hit(final float x0, final float y0, final float x1, final float y1, final Runnable action) {
        hits.add(new Hit(x0, y0, x1, y1, action));
    }

    private static boolean over(final float x, final float y, final float x0, final float y0, final float x1, final float y1) {
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    /** A texture stretched over the box and tinted, from the atlas when it holds it. */
    private static void layer(final GuiGraphicsExtractor graphics, final Identifier texture, final int x, final int y, final int width, final int height, final int tint) {
        if (ScreenAtlas.blit(graphics, texture, x, y, x + width, y + height, 0, 0, 1, 1, tint)) return;
        // Outside the atlas, the whole texture is stretched over the box at the size ConfigStyle
        // reports.
        final int[] size = ConfigStyle.textureSize(texture);
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height, size[0], size[1], size[0], size[1], tint);
    }

    /** A filled box with its corners cut. */
    private static void rounded(final GuiGraphicsExtractor graphics, final int x0, final int y0, final int x1, final int y1, final int color) {
        // The outermost columns lose two pixels at each end and the next ones lose one; the rest
        // are full height.
        ScreenAtlas.fill(graphics, x0 + 2, y0, x1 - 2, y1, color);
        ScreenAtlas.fill(graphics, x0 + 1, y0 + 1, x0 + 2, y1 - 1, color);
        ScreenAtlas.fill(graphics, x1 - 2, y0 + 1, x1 - 1, y1 - 1, color);
        ScreenAtlas.fill(graphics, x0, y0 + 2, x0 + 1, y1 - 2, color);
        ScreenAtlas.fill(graphics, x1 - 1, y0 + 2, x1, y1 - 2, color);
    }

    /** A soft drop shadow under the book. */
    private void shadow(final GuiGraphicsExtractor graphics) {
        for (int step = 1; step <= 4; step++) {
            // Four boxes at alpha 0x18, each a pixel wider each side and lower than the last,
            // stack up to four deep near the book and thin outward.
            rounded(graphics, -step + 2, step + 1, bookWidth + step - 2, bookHeight + step + 2, 0x18000000);
        }
    }

    private void drawBook(final GuiGraphicsExtractor graphics, final float mouseX, final float mouseY) {
        final FoliosPalette palette = palette();
        // Cover
		final int cover = 0xFF000000 | book.cover();
        rounded(graphics, 0, 0, bookWidth, bookHeight, cover);
        final FoliosBook.Textures textures = book.textures();
        layer(graphics, textures.cover(), 1, 1, bookWidth - 2, bookHeight - 2, cover);
        ScreenAtlas.fill(graphics, 2, 1, bookWidth - 2, 2, FoliosPalette.mix(cover, 0xFFFFFFFF, 0.18F));
        ScreenAtlas.fill(graphics, 2, bookHeight - 2, bookWidth - 2, bookHeight - 1, FoliosPalette.mix(cover, 0xFF000000, 0.30F));
		int gilt = FoliosPalette.alpha(FoliosPalette.mix(palette.accent(), 0xFFFFFFFF, 0.20F), 0x90);
        ScreenAtlas.fill(graphics, 3, 3, bookWidth - 3, 4, gilt);
        ScreenAtlas.fill(graphics, 3, bookHeight - 4, bookWidth - 3, bookHeight - 3, gilt);

        final int leftX = BORDER;
        final int rightX = BORDER + pw + SPINE;
        final int top = BORDER;
        // Paper
		final int paper = palette.paper();
        final int spine = leftX + pw + 3;
        ScreenAtlas.fill(graphics, leftX, top, rightX + pw, top + ph, paper);
        // Each half of the page texture is pw + 3 wide: the left runs from leftX to the spine, the
        // right from the spine to rightX + pw. With pw 136 that is 7 to 146 and 146 to 285.
        layer(graphics, textures.page(), leftX, top, pw + 3, ph, paper);
        layer(graphics, textures.page(), spine, top, pw + 3, ph, paper);

        final float turned = reader.flipProgress();
        final FoliosReader.Flip flip = reader.flip;
        final FoliosReader.Spot spot = reader.spot;
		// Forward turns run the angle from 0 to π, backward ones from π back to 0, eased both
		// ways.
		float angle = flip == null ? 0 : ease(flip.forward() ? turned : (1F - turned)) * (float) Math.PI;
		// Settled, these are the spread being read; mid-turn they are the pages the leaf
		// uncovers and the ones it has not reached yet.
		FoliosPageElement.Laid left = flip == null ? reader.page(spot, 0) : (flip.forward() ? flip.oldLeft() : flip.newLeft());
        FoliosPageElement.Laid right = flip == null ? reader.page(spot, 1) : (flip.forward() ? flip.newRight() : flip.oldRight());

        // The gutter shadow either side of the spine.
		int leftFold = foldStrength(left), rightFold = foldStrength(right);
        for (int step = 0; step < 8; step++) {
			float fade = 1F - step / 8F;
            // Eight one-pixel columns each side fade linearly from the full fold to an eighth of
            // it.
            ScreenAtlas.fill(graphics, spine - step - 1, top, spine - step, top + ph, Math.round(leftFold * fade) << 24);
            ScreenAtlas.fill(graphics, spine + step, top, spine + step + 1, top + ph, Math.round(rightFold * fade) << 24);
        }

        // The page edges: fore-edges, worn edges and deckles, baked once.
		final ScreenPainter edges = new ScreenPainter(graphics, 0, 0, 1, palette, reader.session, reader, seconds, Float.NaN, Float.NaN, unpressable);
        edges.baked("edges", () -> {
			Shapes.foreEdge(edges, leftX, top + 1, top + ph - 1, false);
			Shapes.foreEdge(edges, rightX + pw, top + 1, top + ph - 1, true);
            Shapes.wornEdges(edges, leftX, top, leftX + pw, top + ph, false, cover);
            Shapes.wornEdges(edges, rightX, top, rightX + pw, top + ph, true, cover);
            Shapes.deckle(edges, leftX, rightX + pw, top, false, cover);
            Shapes.deckle(edges, leftX, rightX + pw, top + ph - 1, true, cover);
        });
		edges.end();

		// Only settled pages take their hits.
		boolean settled = flip == null;
		// Cleared on every draw. Mid-flip, pages record into unpressable, so these stay empty
		// until the leaf settles.
		leftHits.clear();
        rightHits.clear();
		page(graphics, palette, left, leftX, top, mouseX, mouseY, settled, leftHits, settled ? spot : flip.staticLeft(), false);
        page(graphics, palette, right, rightX, top, mouseX, mouseY, settled, rightHits, settled ? spot : flip.staticRight(), true);

        if (flip == null) return;
        // A new stratum, so the leaf lands over the pages and shadows already drawn.
        graphics.nextStratum();
        leaf(graphics, palette, flip, angle, spine, top);
    }

    private static int foldStrength(final FoliosPageElement.@Nullable Laid page) {
        // Darker in the dark style, softer on a page that is half of a spread.
		int fold = ConfigStyle.mode() == ConfigTheme.Mode.DARK ? 112 : 44;
        // For a spread half, 44 × 0.35 rounds to 15 and 112 × 0.35 to 39.
        return page instanceof FoliosPageElement.SpreadHalf ? Math.round(fold * SPREAD_FOLD) : fold;
    }

    /** Cubic ease in and out. */
    private static float ease(final float t) {
        float clamped = Mth.clamp(t, 0, 1);
        // Gives 0.0625 at 0.25 and 0.9375 at 0.75; input outside [0, 1] is clamped first.
        return clamped < 0.5F ? 4 * clamped * clamped * clamped : 1 - (float) Math.pow(-2 * clamped + 2, 3) / 2;
    }

    /** One page in page space: its frame, content and chrome, recording its hits when pressable. */
    private void page(final GuiGraphicsExtractor graphics, final FoliosPalette palette, final FoliosPageElement.@Nullable Laid page, final int x, final int y,
                      final float mouseX, final float mouseY, final boolean pressable, final List<AbstractPainter.Hit> pageHits, final FoliosReader.Spot spot,
                      final boolean right) {
        float pointerX = mouseX - x;
        float pointerY = mouseY - y;
        // Only a pressable page sees the pointer.
		boolean on = pressable && pointerX >= 0 && pointerX < pw && pointerY >= 0 && pointerY < ph;
        // unpressable is shared, so it is emptied before each painter that may write to it.
        unpressable.clear();
        ScreenPainter painter = new ScreenPainter(graphics, x, y, 1, palette, reader.session, reader, seconds, on ? pointerX : Float.NaN, on ? pointerY : Float.NaN,
				pressable ? pageHits : unpressable);
		// end runs even when drawing throws.
		try {
			Shapes.pageFrame(painter, book.textures().frame(), pw, ph, page, right);
			if (page != null) reader.drawRevealed(painter, page, spot, right);
			reader.chrome(painter, spot, right, pressable, null);
		} finally {
			painter.end();
		}
		// The right page is drawn after the left, so its tooltip wins when both set one.
		if (painter.tooltipLines() != null) tooltip = painter.tooltipLines();
        if (painter.popup() != null) hoveredPopup = painter.popup();
    }

	/** One leaf, straight or bent — above the page and the shadows, below the chrome on top of it. */
    private void leaf(final GuiGraphicsExtractor graphics, final FoliosPalette palette, final FoliosReader.Flip flip, final float angle, final int spine, final int top) {
        final float upright = Mth.sin(angle);
		// Up to a quarter turn the leaf shows its face; past it, the page on its back.
		final boolean faceShown = angle < (float) Math.PI / 2;
        final FoliosPageElement.Laid shown = faceShown
                ? (flip.forward() ? flip.oldRight() : flip.newRight())
                : (flip.forward() ? flip.newLeft() : flip.oldLeft());

        // The cast shadow widens and fades as the leaf lifts off the page it just left.
        final int shadow = Math.round(pw * 0.45F * upright);
        // The shadow is up to 45% of a page wide, 61 px for pw 136 when upright, cut into six
        // bands that fade away from the spine. While the face shows it lies left of the spine;
        // past the midpoint, right of it.
        for (int step = 0; step < 6 && shadow > 0; step++) {
            int alpha = Math.round(0x40 * upright * (1 - step / 6F));
            int from = Math.round(shadow * step / 6F);
            int to = Math.round(shadow * (step + 1) / 6F);
            if (faceShown) ScreenAtlas.fill(graphics, spine - to, top, spine - from, top + ph, alpha << 24);
            else ScreenAtlas.fill(graphics, spine + from, top, spine + to, top + ph, alpha << 24);
        }

		// The leaf is as wide as each half of the page texture laid either side of the spine.
		float length = pw + 3F;
		// BEND turns each strip further the farther it is from the spine; FLAT keeps the leaf straight.
		boolean bend = book.pageTurn() == FoliosBook.PageTurn.BEND;
		// The curl scales with sin(angle), so a leaf lying flat at either end of the turn is
		// straight. Its sign follows the turn's direction, so the outer edge trails behind the
		// spine side.
		float curl = bend ? (flip.forward() ? -LEAF_BEND : LEAF_BEND) * upright : 0;
		final float[] edges = new float[LEAF_STRIPS + 1];
		final float[] turns = new float[LEAF_STRIPS];
		edges[0] = spine;
		// Each edge is the previous one plus the strip's width foreshortened by the cosine of its
		// turn. Edges run right of the spine while a strip faces up, and left of it past a quarter
		// turn. Flat and unbent with pw 136, eighteen strips of 139 / 18 ≈ 7.7 px span 146 to 285.
		for (int strip = 0; strip < LEAF_STRIPS; strip++) {
			float along = (strip + 0.5F) / LEAF_STRIPS;
			// along is squared, so strips near the spine barely bend and the outer ones take most
			// of the curl. The last strip sits at along ≈ 0.97.
			turns[strip] = angle + curl * along * along;
			edges[strip + 1] = edges[strip] + Mth.cos(turns[strip]) * length / LEAF_STRIPS;
		}

		FoliosReader.Spot spot = faceShown ? flip.face() : flip.back();
		int fold = foldStrength(shown);
		for (int strip = 0; strip < LEAF_STRIPS; strip++) {
			float s0 = strip * length / LEAF_STRIPS, s1 = (strip + 1) * length / LEAF_STRIPS;
			// On the back the page is mirrored: strip 0 at the spine shows the far end of the
			// page, so u counts down from length.
			float u0 = faceShown ? s0 : length - s1, u1 = faceShown ? s1 : length - s0;
			// x0 is the strip's left end on screen for the side shown, so a positive stretch means
			// the strip faces the viewer.
			float x0 = faceShown ? edges[strip] : edges[strip + 1];
			float x1 = faceShown ? edges[strip + 1] : edges[strip];
			float stretch = (x1 - x0) / (u1 - u0);
			// Strips seen edge-on, or bent past the vertical away from the side shown, have a
			// stretch at or below 0.01 and are left out.
			if (stretch <= 0.01F) continue;
			// Each strip reaches a pixel past the joint it shares with the next, so no seam
			// shows between neighbouring strips.
			int clipFrom = Math.round(Math.min(x0, x1));
			// Rounded ends can meet on one pixel; this keeps every clip at least one pixel wide.
			int clipTo = Math.max(clipFrom + 1, Math.round(Math.max(x0, x1)));
			if (strip + 1 < LEAF_STRIPS) {
				if (edges[strip + 1] >= edges[strip]) clipTo++;
				else clipFrom--;
			}
			graphics.enableScissor(clipFrom, top, clipTo, top + ph);
            graphics.pose().pushMatrix();
			graphics.pose().translate(x0, top);
			// Squeeze the strip's slice of the page horizontally onto its place on screen.
			graphics.pose().scale(stretch, 1);
			graphics.pose().translate(-u0, 0);
			// Content is painted only on strips wider than 15% of their flat width. Narrower ones
			// get paper and shading alone.
			leafPage(graphics, palette, shown, spot, faceShown, fold, stretch > 0.15F);
			// Darken each strip by how far it faces away.
			ScreenAtlas.fill(graphics, 0, 0, Math.round(length), ph, Math.round(0x60 * (1F - Math.abs(Mth.cos(turns[strip])))) << 24);
			graphics.pose().popMatrix();
			graphics.disableScissor();
        }
		float outer = edges[LEAF_STRIPS];
        // The edge line moves one pixel in when the outer edge is right of the spine, so it stays
        // on the leaf.
        int edgeX = Math.round(outer) - (outer > spine ? 1 : 0);
        ScreenAtlas.fill(graphics, edgeX, top, edgeX + 1, top + ph, FoliosPalette.mix(palette.paper(), palette.line(), 0.8F));
    }

    /** The face of the turning leaf, in leaf space: paper, gutter shadow and, if wide enough, the page. */
    private void leafPage(final GuiGraphicsExtractor graphics, final FoliosPalette palette, final FoliosPageElement.@Nullable Laid shown, final FoliosReader.Spot spot,
                          final boolean faceShown, final int fold, final boolean content) {
		ScreenAtlas.fill(graphics, 0, 0, pw + 3, ph, palette.paper());
		layer(graphics, book.textures().page(), 0, 0, pw + 3, ph, palette.paper());
		// The gutter shadow on the spine side of the face shown.
        for (int step = 0; step < 8; step++) {
			int color = Math.round(fold * (1F - step / 8F)) << 24;
            // The spine side is x 0 on the face and the far end on the mirrored back.
            int at = faceShown ? step : pw + 3 - step - 1;
            ScreenAtlas.fill(graphics, at, 0, at + 1, ph, color);
        }
        if (!content) return;

        // Nothing on a turning leaf takes presses.
		unpressable.clear();
		// On the face the page sits 3 px in from the spine, as the right page does at BORDER + pw
		// + SPINE, 3 px past the spine at BORDER + pw + 3. The mirrored back leaves those 3 px at
		// its far end.
		final ScreenPainter painter = new ScreenPainter(graphics, faceShown ? 3 : 0, 0, 1, palette, reader.session, reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
        try {
			Shapes.pageFrame(painter, book.textures().frame(), pw, ph, shown, faceShown);
            if (shown != null) reader.drawRevealed(painter, shown, spot, faceShown);
			reader.chrome(painter, spot, faceShown, false, null);
        } finally {
            painter.end();
        }
    }

	// ------------------------------------------------------------------------
	// Journal tabs
	// ------------------------------------------------------------------------

    /** One ribbon tab, whichever tree its navigation spot belongs to. */
    private record TabSpot(boolean here, Component name, Runnable action, @Nullable FoliosCategory category, String part, int order) {}

    private void drawTabs(final GuiGraphicsExtractor graphics, final float mouseX, final float mouseY) {
        final FoliosPalette palette = palette();
		int x = bookWidth - 2 + book.layout().tabX(), spacing = book.layout().tabSpacing();
		String chapter = reader.spot.chapter();
        FoliosCategory open = reader.category();
        // The index and bookmarks tabs stack up from the foot; the category tabs page in a
        // column when they cannot all fit above them.
		int foot = bookHeight - 6, order = 0x63;
        foot = footTab(graphics, mouseX, mouseY, x, foot, palette,
                new TabSpot("index".equals(chapter), Component.translatableWithFallback("folios.index", "Index"), reader::index, null, "index", order--)) - spacing;
        if (!reader.memory.bookmarks().isEmpty()) {
            foot = footTab(graphics, mouseX, mouseY, x, foot, palette,
                    new TabSpot("bookmarks".equals(chapter), Component.translatableWithFallback("folios.bookmarks", "Bookmarks"), reader::bookmarks, null, "bookmarks", order--)) - spacing;
        }
        // Home starts the column at the top.
        int y = BORDER + book.layout().tabY();
        // The column's room starts below the home tab at its full height TAB, whatever height it
        // draws at.
        int top = y + TAB + spacing;
        order = 0;
        y = tab(graphics, mouseX, mouseY, x, y, palette,
                new TabSpot("home".equals(chapter), Component.translatableWithFallback("folios.introduction", "Introduction"), reader::home, null, "home", order++)) + spacing;
        final java.util.List<FoliosCategory> categories = book.visibleCategories().stream().filter(FoliosCategory::isOpen).toList();
        int room = foot - top;
        // Every category at the small height, plus the 4 px one tab grows when fully out: 5
        // categories with spacing 2 need 5 × 20 + 4 = 104.
        boolean fits = categories.size() * (TAB_SMALL + spacing) + TAB - TAB_SMALL <= room;
        // Paging reserves a small tab's height for the pager, its label and 4 px. With room 100
        // and spacing 2, that is (100 − 32) / 20 = 3 tabs per page. There is always at least one,
        // so the divisions below never see zero.
        int shown = fits ? Math.max(1, categories.size()) : Math.max(1, (room - TAB_SMALL - PAGER_LABEL - 4) / (TAB_SMALL + spacing));
        // Ceiling division. With no categories, pages is 0 and last is negative, which the clamps
        // below turn into 0.
        int pages = (categories.size() + shown - 1) / shown;
        int last = (pages - 1) * shown;
        // Only a change of the open category scrolls the column, and only when that category
        // is off the current page.
		this.tabShown = shown;
		String openId = open != null ? open.id() : null;
        if (openId != null && !openId.equals(tabFollowed)) {
            int at = categories.indexOf(open);
			// The jump sets tabFirst to the category's own index; the snap below moves it to the
			// start of its page.
			if (at >= 0 && (at < tabFirst || at >= tabFirst + shown)) tabFirst = at;
        }
        tabFollowed = openId;
        // Clamped, then floored to a page start: with shown 3, tabFirst 7 becomes 6. This also
        // settles the unclamped steps from the wheel and the pager.
        tabFirst = Mth.clamp(tabFirst, 0, Math.max(0, last)) / shown * shown;
		// The column's band, where the wheel pages the tabs.
		tabColumn = fits ? null : new float[]{x, y, x + 38, foot};
		float phase = tabSwapPhase();
        boolean leaving = phase < 0.5F;
        // The drawn window follows tabShownFirst, which catches up with tabFirst only at the
        // swap's midpoint.
        int first = Mth.clamp(tabShownFirst, 0, Math.max(0, last));
        java.util.List<FoliosCategory> window = categories.subList(first, Math.min(categories.size(), first + shown));
        // Each tab starts its slide a little after the one above it. The stagger shortens to
        // fit the column into the half of the swap it has.
		float step = Math.min(TAB_STAGGER, 0.4F / Math.max(1, window.size() - 1));
        float half = leaving ? phase * 2F : (phase - 0.5F) * 2F;
		for (int index = 0; index < window.size(); index++) {
            FoliosCategory category = window.get(index);
			// Each tab starts at index × step and all finish together at 1. With 6 tabs, step 0.08
			// and a span of 0.6, the top tab runs over 0 to 0.6 of the half and the last over 0.4
			// to 1.
			float t = Mth.clamp((half - index * step) / (1F - (window.size() - 1) * step), 0, 1);
            // At rest every tab is fully out. Leaving tabs retreat along a smoothstep from 1 to 0;
            // arriving ones ease out along a cubic from 0 to 1.
            float slide = phase >= 1 ? 1F : leaving ? 1 - t * t * (3 - 2 * t) : 1 - (1 - t) * (1 - t) * (1 - t);
			y = tab(graphics, mouseX, mouseY, x, y, palette,
                    new TabSpot(open != null && open.id().equals(category.id()), category.title(), () -> reader.category(category.id()), category, "category", order++), slide) + spacing;
        }
        if (!fits) tabPager(graphics, mouseX, mouseY, x, foot - TAB_SMALL, tabFirst > 0, tabFirst < last, tabFirst / shown + 1, pages, palette);
    }

    /**
     * How far the column swap has run, in {@code [0, 1]}: the old column slides in toward the
     * edge until the midpoint, where the shown column changes, and the new one slides out.
     */
    private float tabSwapPhase() {
        final long now = FoliosClock.millis();
        // The first frame, where tabShownFirst is still -1, and turned-off transitions jump
        // straight to the wanted column.
        if (tabShownFirst < 0 || !StyleSettings.transitions()) {
            tabShownFirst = tabFirst;
            tabSwapAt = -1;
            return 1F;
        }
        if (tabSwapAt < 0) {
            if (tabShownFirst == tabFirst) return 1F;
            tabSwapAt = now;
            tabSwapped = false;
        }
        float phase = (now - tabSwapAt) / TAB_SWAP_MILLIS;
        // The midpoint takes whatever tabFirst is by then, so changes during the first half need
        // no restart.
        if (!tabSwapped && phase >= 0.5F) {
            tabShownFirst = tabFirst;
            tabSwapped = true;
        } else if (tabSwapped && tabShownFirst != tabFirst && phase < 1F) {
            // The column moved again mid-swap: turn back from where the tabs are now.
            tabSwapAt = now - Math.round((1F - phase) * TAB_SWAP_MILLIS);
            tabSwapped = false;
            // A change at phase 0.7 continues from 0.3, so the tabs slide back out from about
            // where they stood.
            phase = 1F - phase;
        }
        // A change landing on the frame the swap ends starts a fresh swap from 0 rather than being
        // dropped.
        if (phase >= 1F) {
            tabSwapAt = -1;
            if (tabShownFirst == tabFirst) return 1F;
            tabSwapAt = now;
            tabSwapped = false;
            return 0F;
        }
        return phase;
    }

    /** One arrow plate of the tab pager. */
	private void pagerPlate(GuiGraphicsExtractor graphics, float mouseX, float mouseY, int x, int y, boolean next, boolean enabled, FoliosPalette palette) {
        // The hover area and the hit both reach 1 px past the plate on every side.
        boolean hovered = enabled && over(mouseX, mouseY, x - 1, y - 1, x + PAGER_PLATE + 1, y + PAGER_PLATE + 1);
        int plate = palette.paper() | 0xFF000000;
        if (hovered) plate = FoliosPalette.mix(plate, palette.accent() | 0xFF000000, 0.20F);
		if (!enabled) plate = FoliosPalette.alpha(plate, 128);
		layer(graphics, book.textures().tabPlate(), x, y, PAGER_PLATE, PAGER_PLATE, plate);
		PixelIcon arrow = (next ? Shapes.Icon.NEXT : Shapes.Icon.PREVIOUS).image();
		int ink = !enabled ? FoliosPalette.alpha(palette.muted(), 112) : hovered ? (palette.accent() | 0xFF000000) : FoliosPalette.mix(palette.muted(), palette.text(), 0.35F);
		arrow.draw(graphics, x + (PAGER_PLATE - arrow.width()) / 2, y + (PAGER_PLATE - arrow.height()) / 2, ink);
		// A disabled plate is drawn dimmed, but shows no tooltip and records no hit.
		if (!enabled) return;
		if (hovered) tooltip = List.of(next
				? Component.translatableWithFallback("folios.tabs.next", "Next")
				: Component.translatableWithFallback("folios.tabs.previous", "Back"));
		hit(x - 1, y - 1, x + PAGER_PLATE + 1, y + PAGER_PLATE + 1, () -> scrollTabs(next ? tabShown : -tabShown));
	}

	/** The pager under the category column: a ribbon with two arrow plates and the page count above it. */
	private void tabPager(GuiGraphicsExtractor graphics, float mouseX, float mouseY, int x, int y, boolean earlier, boolean later, int page, int pages,
			FoliosPalette palette) {
		int reach = 34;
        // The pager is passed as never hovered and always current.
        float moved = reader.tabs.out("pager", false, true);
		float pressed = reader.tabs.pressed("pager");
		// Pushed 4 px by a full press, and another 4 px when the ribbon is not out.
		int push = Math.round(4F * pressed + 4F * (1F - moved));
		int firstX = x + 1 - push;
		int secondX = firstX + PAGER_PLATE + 2;
		int depth = Shapes.tabDepth(6, moved);
        int edge = bookWidth - BORDER;
		// 38 − depth − push past x.
		int out = Math.round(reach + 4) - depth - push;
		int color = FoliosPalette.mix(reader.tabColor(null, palette, moved), 0xFF000000, 0.12F + 0.15F * pressed + 0.06F * depth);
        int root = Shapes.ribbonRoot(edge, depth);
        layer(graphics, book.textures().tab(), root, y, x - root + out, TAB_SMALL, color);
		ScreenPainter tuck = new ScreenPainter(graphics, 0, 0, 1, palette, reader.session, reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
		tuck.baked("tuck_pager", () -> Shapes.tuck(tuck, edge, y, TAB_SMALL, depth, color));
		tuck.end();
		int plateY = y + 3;
		pagerPlate(graphics, mouseX, mouseY, firstX, plateY, false, earlier, palette);
		pagerPlate(graphics, mouseX, mouseY, secondX, plateY, true, later, palette);
        String label = page + "/" + pages;
        // firstX + push is x + 1 again, so the label stays centred at x + 14 while the plates are
        // pushed.
        int middle = firstX + push + PAGER_PLATE + 1;
        graphics.text(font, label, middle - font.width(label) / 2, y - PAGER_LABEL + 1, 0xFFF2EEE6, true);
    }

    /** Pages the tab column by the given count of tabs. */
    private void scrollTabs(final int by) {
        // Not clamped here; drawTabs clamps and snaps tabFirst on the next frame.
        tabFirst += by;
		reader.tabs.press("pager");
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1F, 0.5F));
    }

    /** A tab growing upward from the given foot; returns its top. */
    private int footTab(final GuiGraphicsExtractor graphics, final float mouseX, final float mouseY, final int x, final int bottom, final FoliosPalette palette, final TabSpot spot) {
        boolean hovered = over(mouseX, mouseY, x, bottom - TAB_SMALL, x + 38, bottom);
		float moved = reader.tabs.out(FoliosReader.tabKey(spot.category, spot.part), hovered, spot.here);
        int tall = tabTall(moved);
        tab(graphics, x, bottom - tall, tall, spot, palette, moved, hovered, 1F);
        return bottom - tall;
    }

    /** A tab at rest in the column; returns the y below it. */
    private int tab(final GuiGraphicsExtractor graphics, final float mouseX, final float mouseY, final int x, final int top, final FoliosPalette palette, final TabSpot spot) {
        return tab(graphics, mouseX, mouseY, x, top, palette, spot, 1F);
    }

    private int tab(final GuiGraphicsExtractor graphics, final float mouseX, final float mouseY, final int x, final int top, final FoliosPalette palette, final TabSpot spot, final float slide) {
		// A tab still in transit must not catch hovers until it lands.
		boolean hovered = slide >= 1F && over(mouseX, mouseY, x, top, x + 38, top + TAB_SMALL);
		float moved = reader.tabs.out(FoliosReader.tabKey(spot.category, spot.part), hovered, spot.here);
        int tall = tabTall(moved);
        tab(graphics, x, top, tall, spot, palette, moved, hovered, slide);
        return top + tall;
    }

    /** How far a tab has grown taller, once it reaches past {@link #HOVER_OUT}. */
    private static float tabGrow(final float moved) {
        // Growth starts at moved 0.55 and is complete at 1.0. At 0.775 it is 0.5, and the tab is
        // 20 px tall.
        return Mth.clamp((moved - HOVER_OUT) / 0.45F, 0F, 1F);
    }

    private static int tabTall(final float moved) {
        return Math.round(Mth.lerp(tabGrow(moved), TAB_SMALL, TAB));
    }

    /** The tooltip detail line of a tab, if any. */
	private @Nullable Component tabDetail(final @Nullable FoliosCategory category, final String part) {
		return reader.tabDetail(category, part);
	}

    private void tab(final GuiGraphicsExtractor graphics, final int x, final int y, final int tall, final TabSpot spot, final FoliosPalette palette,
                     final float moved, final boolean hovered, final float slide) {
        String key = FoliosReader.tabKey(spot.category, spot.part);
		float pressed = reader.tabs.pressed(key);
		float grow = tabGrow(moved);
		int depth = Shapes.tabDepth(Math.min(spot.order, 6), moved);
        int edge = bookWidth - BORDER;
		// Hover carries the tab outward, press pulls it back toward the edge.
		int full = Math.round(24F + 15F * moved - 4F * pressed) - depth;
		// Sliding in or out moves the whole tab between the book's edge and its full reach.
		int out = slide >= 1F ? full : Math.round(Mth.lerp(slide, edge - x, full));
		// At slide 0 the tab would end at the book's edge, so it is not drawn and records no hit.
		if (slide <= 0F) return;
		int color = FoliosPalette.mix(reader.tabColor(spot.category, palette, moved), 0xFF000000, 0.15F * pressed + 0.06F * depth);
		int root = Shapes.ribbonRoot(edge, depth);
        layer(graphics, book.textures().tab(), root, y, x - root + out, tall, color);
		ScreenPainter tuck = new ScreenPainter(graphics, 0, 0, 1, palette, reader.session, reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
		tuck.baked("tuck_" + key, () -> Shapes.tuck(tuck, edge, y, tall, depth, color));
		tuck.end();
		// The plate grows from 14 to 18 px with the tab, and its icon fills it less 1 px each
		// side.
		int plate = Math.round(Mth.lerp(grow, 14F, 18F));
        int icon = plate - 2;
		// The plate rides along with the tab's reach.
		int plateX = Math.round(x + 3 + (full * 0.8F - 3 - plate) / 2F) - (full - out);
		int plateY = y + (tall - plate) / 2;
		// While sliding, drawing is clipped between the book's edge and 2 px past the tab's
		// current end, so the plate never shows beyond its ribbon.
		if (slide < 1F) graphics.enableScissor(edge, y - 2, x + out + 2, y + tall + 2);
		layer(graphics, book.textures().tabPlate(), plateX, plateY, plate, plate, palette.paper() | 0xFF000000);
		// A category draws its own icon, and the bookmarks and index tabs their pixel icons. Any
		// other part, here only home, draws the book's icon.
		if (spot.category != null) {
			spot.category.icon().draw(graphics, plateX + 1, plateY + 1, icon, reader.seconds());
		} else if (spot.part.equals("bookmarks")) {
			FoliosBar.pixels(graphics, FoliosBar.STAR, plateX + 1, plateY + 1, icon, palette.accent());
        } else if (spot.part.equals("index")) {
			FoliosBar.pixels(graphics, FoliosBar.INDEX, plateX + 1, plateY + 1, icon, palette.accent());
        } else {
			book.icon().draw(graphics, plateX + 1, plateY + 1, icon, reader.seconds());
        }
		// A sliding tab returns before its tooltip and hit, so it cannot be used until it lands.
		if (slide < 1F) {
			graphics.disableScissor();
			return;
		}
		if (hovered) tooltip = FoliosTooltips.of(spot.name, tabDetail(spot.category, spot.part));
        hit(x, y, x + 38, y + tall, () -> {
			// The tab of the chapter already open does not animate a press.
			if (!spot.here) reader.tabs.press(key);
            spot.action.run();
        });
    }

	/** How far out a tab must reach before it starts growing taller. */
	private static final float HOVER_OUT = 0.55F;

    private @Nullable List<Component> bookTooltip;
    private @Nullable FoliosPopup bookPopup;

	/** The popup under the pointer this frame. */
	private @Nullable FoliosPopup hoveredPopup;
	/** The popups drawn over the screen. */
	private final PopupLayer popups = new PopupLayer();
	/** Where painters that take no presses record their hits. */
	private final List<AbstractPainter.Hit> unpressable = new ArrayList<>();

	/** The tooltip to show this frame. */
	private @Nullable List<Component> tooltip;
}
