package net.lannetra.folios.internal.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideCategory;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.internal.client.GuideReader;
import net.lannetra.folios.internal.client.GuideSession;
import net.lannetra.folios.internal.client.GuideTooltips;
import net.lannetra.folios.internal.client.page.Shapes;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.ScreenPainter;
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
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The grimoire itself: a real book rendered in its own coordinate space and scaled
 * to fit the window. paper, pages, print, tabs and flip are all drawn here — this
 * screen is the book; the reader decides what its pages say.
 */
public final class GuideScreen extends Screen {

    private static final int PW = 136, PH = 180;
    public static final int BORDER = 7;
    private static final int SPINE = 6;
    public static final int BOOK_WIDTH = BORDER * 2 + PW * 2 + SPINE;
    private static final int BOOK_HEIGHT = BORDER * 2 + PH;
    private static final int BAR = 24;
    private static final int BAR_GAP = 5;
    private static final int TAB = 22;

    private final GuideBook book;
    private final GuideReader reader;

    /** A clickable rectangle in book space. */
    private record Hit(float x0, float y0, float x1, float y1, Runnable action) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    public GuideReader reader() {return reader;}

    /** When the grimoire opened, so it can rise out of the screen. */
    private final long openedAt = Util.getMillis();

    // ---- toolbar -------------------------------------------------------------

    private final GuideBar bar;
    private @Nullable StyledEditBox search;

    // ---- layout & interaction -----------------------------------------------

    private final List<Hit> hits = new ArrayList<>();
    private final List<AbstractPainter.Hit> leftHits = new ArrayList<>();
    private final List<AbstractPainter.Hit> rightHits = new ArrayList<>();
    private final List<AbstractPainter.Hit> unpressable = new ArrayList<>();
    private @Nullable List<Component> tooltip;
    private float originX, originY, scale = 1f;
    private GuidePainter.@Nullable Drag dragging;

    /** How many flat strips a turning leaf is built from, so a curve reads as
     *  several flat planes rather than one stretched sheet. */
    private static final int LEAF_STRIPS = 18;
    /** How far the leaf bows on a bending turn. */
    private static final float LEAF_BEND = 1.0f;

    public GuideScreen(GuideBook book, GuideSession session, GuideBook.@Nullable Location at) {
        this(book, session, at, null);
    }

    /**
     * @param summoned the hand the book was opened from, if any.
     */
    public GuideScreen(GuideBook book, GuideSession session, GuideBook.@Nullable Location at, @Nullable InteractionHand summoned) {
        super(book.title());
        this.book = book;
        this.reader = new GuideReader(book, session, at, summoned);
        this.bar = new GuideBar(reader, true, this::onClose, field -> {
            setFocused(field);
            field.setFocused(true);
        });
    }

    // ---- geometry ------------------------------------------------------------

    @Override
    protected void init() {
        int needWidth = 344;
        int needHeight = 231;
        // The book shrinks to fit the window, but never grows past its natural size.
        scale = Math.min(1f, Math.min((float) width / needWidth, (float) height / needHeight));
        originX = (width - BOOK_WIDTH * scale) / 2f;
        originY = (height - (BOOK_HEIGHT + BAR + BAR_GAP) * scale) / 2f + (BAR + BAR_GAP) * scale;
        search = (StyledEditBox) addRenderableWidget(bar.search(search));
    }

    private GuidePalette palette() {
        return pagePalette(book);
    }

    /**
     * The paper a book is read on, dark or light.
     */
    public static GuidePalette pagePalette(GuideBook book) {
        int accent = 0xFF000000 | book.accent();
        // A dark interface gets a dark book — the same pages, printed in pale ink on
        // charcoal — rather than a paper square dropped into the dark.
        if (ConfigStyle.mode() == ConfigTheme.Mode.DARK) {
            int bright = GuidePalette.mix(accent, 0xFFFFFFFF, 0.25f);
            return book.colors().over(new GuidePalette(
                    0xFF1F222C, 0xFFD5D8E2, 0xFF878DA0, 0xFFFFFFFF, bright, GuidePalette.mix(bright, 0xFFFFFFFF, 0.25f),
                    0xFF282C38, 0xFF393E4E), true);
        }
        // Warm vellum for the light theme.
        return book.colors().over(new GuidePalette(
                0xFFF8F4EB, 0xFF35312B, 0xFF8E877B, 0xFF1A1814, accent, GuidePalette.mix(accent, 0xFF000000, 0.2f),
                0xFFEEE7D9, 0xFFD8CEBA), false);
    }

    private float bookX(double mouseX) {return (float) ((mouseX - originX) / scale);}

    private float bookY(double mouseY) {return (float) ((mouseY - originY) / scale);}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 3) {
            reader.back();
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) return true;
        if (search != null && search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }
        if (event.button() != 0) return false;
        float x = bookX(event.x());
        float y = bookY(event.y());

        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(x, y)) {
                click();
                hit.action.run();
                return true;
            }
        }
        // Page elements answer only while no leaf is turning.
        if (reader.flip == null) {
            if (press(leftHits, x - BORDER, y - BORDER)) return true;
            if (press(rightHits, x - BORDER - PW - SPINE, y - BORDER)) return true;
        }
        // Off the book: close, or let the click pass to whatever is behind.
        // The bar above and the tabs to the right count as part of the book.
        boolean onBook = x >= -2f && x < 328f
                && y >= -31f && y < 196f;
        if (!onBook && book.clickOutsideCloses()) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * The topmost element under a page-space point that awaits a press; surfaces
     * that only scroll are skipped. Returns whether the element took the press.
     */
    private boolean press(List<AbstractPainter.Hit> pageHits, float x, float y) {
        for (int i = pageHits.size() - 1; i >= 0; i--) {
            AbstractPainter.Hit hit = pageHits.get(i);
            if (hit.scroll() == null && hit.contains(x, y)) {
                if (hit.drag() != null) {
                    dragging = hit.drag();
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
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging != null && event.button() == 0) {
            dragging.moved((float) (dx / scale), (float) (dy / scale));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) dragging = null;
        return super.mouseReleased(event);
    }

    private void click() {
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.5f));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (scrollY == 0) return true;
        // Over a scrolling part of the page, the wheel moves that part — not the book.
        if (reader.flip == null) {
            float bx = bookX(x);
            float by = bookY(y);
            GuidePainter.Scroll scroll = AbstractPainter.Hit.scrollAt(leftHits, bx - BORDER, by - BORDER);
            if (scroll == null) scroll = AbstractPainter.Hit.scrollAt(rightHits, bx - BORDER - PW - SPINE, by - BORDER);
            if (scroll != null) {
                scroll.scrolled(scrollY);
                return true;
            }
        }
        // Up turns back, like rolling paper toward you.
        reader.turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean typing = bar.typing();
        if (event.key() == GLFW.GLFW_KEY_F && event.hasControlDownWithQuirk() && search != null) {
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        if (!typing) {
            switch (event.key()) {
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    reader.back();
                    return true;
                }
                case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> {
                    reader.turn(1);
                    return true;
                }
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> {
                    reader.turn(-1);
                    return true;
                }
                case GLFW.GLFW_KEY_HOME -> {
                    reader.home();
                    return true;
                }
                default -> {
                    if (minecraft.options.keyInventory.matches(event)) {
                        onClose();
                        return true;
                    }
                }
            }
        }
        return super.keyPressed(event);
    }

    // ---- rendering -----------------------------------------------------------

    @Override
    public void removed() {
        reader.save();
    }

    @Override
    public boolean isPauseScreen() {return false;}

    /** Ease-out-cubic progress of the opening, 0 to 1. */
    private float opening() {
        // A grimoire does not pop into the room: it rises out of it. Everything the
        // screen draws is lifted in from below while the world dims behind it.
        float t = Math.min(1f, (Util.getMillis() - openedAt) / (float) OPEN_MILLIS);
        if (!StyleSettings.transitions()) t = 1f;
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static final float OPEN_MILLIS = 260f;

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // A book with backdrop art shows it in place of the dimmed world.
        @Nullable Identifier backdrop = book.textures().backdrop();
        if (backdrop != null) {
            layer(graphics, backdrop, 0, 0, width, height,
                    GuidePalette.alpha(0xFFFFFFFF, Math.round(255 * opening())));
        } else {
            int alpha = Math.round(144 * opening());
            graphics.fillGradient(0, 0, width, height / 2, alpha << 24, alpha / 2 << 24);
            graphics.fillGradient(0, height / 2, width, height, alpha / 2 << 24, alpha << 24);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        hits.clear();
        tooltip = null;

        float bx = bookX(mouseX);
        float by = bookY(mouseY);

        graphics.pose().pushMatrix();
        graphics.pose().translate(originX, originY + (1f - opening()) * 12f);
        graphics.pose().scale(scale, scale);
        reader.tabs.frame();

        // The bar above the book is painted in its own space; its hitboxes are
        // shifted back into book space.
        List<AbstractPainter.Hit> barHits = new ArrayList<>();
        ScreenPainter barPainter = new ScreenPainter(graphics, 0, -BAR - BAR_GAP, 1f,
                bar.palette(), reader.session, reader, reader.seconds(),
                bx, by + BAR + BAR_GAP, barHits);
        bar.draw(barPainter, BOOK_WIDTH, 1f);
        barPainter.end();
        for (AbstractPainter.Hit hit : barHits) {
            hit(hit.x0(), hit.y0() - BAR - BAR_GAP, hit.x1(), hit.y1() - BAR - BAR_GAP, hit.action());
        }
        if (barPainter.tooltipLines() != null) tooltip = barPainter.tooltipLines();

        drawBook(graphics, bx, by);
        drawTabs(graphics, bx, by);

        graphics.pose().popMatrix();

        super.extractRenderState(graphics, mouseX, mouseY, a);

        if (tooltip != null && !tooltip.isEmpty()) {
            GuideTooltips.show(graphics, font, tooltip, mouseX, mouseY, book);
        }
    }

    private void hit(float x0, float y0, float x1, float y1, Runnable action) {
        hits.add(new Hit(x0, y0, x1, y1, action));
    }

    /** @return whether (x, y) lies inside the given page-space rectangle. */
    private static boolean over(float x, float y, float x0, float y0, float x1, float y1) {
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    private static void layer(
            GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height, int tint) {
        int[] size = ConfigStyle.textureSize(texture);
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                0, 0, width, height, size[0], size[1], size[0], size[1], tint);
    }

    private static void rounded(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0 + 2, y0, x1 - 2, y1, color);
        graphics.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 1, color);
        graphics.fill(x1 - 2, y0 + 1, x1 - 1, y1 - 1, color);
        graphics.fill(x0, y0 + 2, x0 + 1, y1 - 2, color);
        graphics.fill(x1 - 1, y0 + 2, x1, y1 - 2, color);
    }

    /** Cover, paper and pages: everything that makes the object a book. */
    private void drawBook(GuiGraphicsExtractor graphics, float mouseX, float mouseY) {
        GuidePalette palette = palette();
        int cover = 0xFF000000 | book.cover();

        // A soft shadow under the board.
        for (int step = 1; step <= 4; step++) {
            int a = 0x18 << 24;
            rounded(graphics, -step + 2, step + 1,
                    BOOK_WIDTH + step - 2, BOOK_HEIGHT + step + 2, a);
        }

        rounded(graphics, 0, 0, BOOK_WIDTH, BOOK_HEIGHT, cover);

        GuideBook.Textures textures = book.textures();
        layer(graphics, textures.cover(), 1, 1, BOOK_WIDTH - 2, BOOK_HEIGHT - 2, cover);

        // Gilt edge along the top and bottom, the way a worked cover reads.
        graphics.fill(2, 1, BOOK_WIDTH - 2, 2, GuidePalette.mix(cover, 0xFFFFFFFF, 0.18f));
        graphics.fill(2, BOOK_HEIGHT - 2, BOOK_WIDTH - 2, BOOK_HEIGHT - 1,
                GuidePalette.mix(cover, 0xFF000000, 0.30f));
        int gilt = GuidePalette.alpha(GuidePalette.mix(palette.accent(), 0xFFFFFFFF, 0.20f), 0x90);
        graphics.fill(3, 3, BOOK_WIDTH - 3, 4, gilt);
        graphics.fill(3, BOOK_HEIGHT - 4, BOOK_WIDTH - 3, BOOK_HEIGHT - 3, gilt);

        // The two pages, laid as one sheet across the spine.
        int leftX = BORDER;
        int rightX = BORDER + PW + SPINE;
        int top = BORDER;
        int paper = palette.paper();
        int spine = leftX + PW + SPINE / 2;
        graphics.fill(leftX, top, leftX + PW * 2 + SPINE, top + PH, paper);
        layer(graphics, textures.page(), leftX, top, PW + SPINE / 2, PH, paper);
        layer(graphics, textures.page(), rightX - SPINE / 2, top, PW + SPINE / 2, PH, paper);

        // Mid-flip, the pages at rest are the ones the turning leaf uncovers.
        float turned = reader.flipProgress();
        GuideReader.Flip flip = reader.flip;
        GuideReader.Spot spot = reader.spot;
        float angle = flip == null ? 0f : ease(flip.forward() ? turned : 1f - turned) * Mth.PI;
        GuidePage.@Nullable Laid left = flip == null ? reader.page(spot, 0)
                : flip.forward() ? flip.oldLeft() : flip.newLeft();
        GuidePage.@Nullable Laid right = flip == null ? reader.page(spot, 1)
                : flip.forward() ? flip.newRight() : flip.oldRight();

        // The gutter in shadow, the way a bound page opens.
        int leftFold = foldStrength(left);
        int rightFold = foldStrength(right);
        for (int step = 0; step < 8; step++) {
            float fade = 1f - step / 8f;
            graphics.fill(spine - step - 1, top, spine - step, top + PH,
                    Math.round(leftFold * fade) << 24);
            graphics.fill(spine + step, top, spine + step + 1, top + PH,
                    Math.round(rightFold * fade) << 24);
        }

        // The leaves' edges, wear and deckle around the two pages.
        ScreenPainter edges = new ScreenPainter(graphics, 0, 0, 1f, palette,
                reader.session, reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
        Shapes.foreEdge(edges, leftX, top + 1, top + PH - 1, false);
        Shapes.foreEdge(edges, rightX + PW, top + 1, top + PH - 1, true);
        Shapes.wornEdges(edges, leftX, top, leftX + PW, top + PH, false, cover);
        Shapes.wornEdges(edges, rightX, top, rightX + PW, top + PH, true, cover);
        Shapes.deckle(edges, leftX, rightX + PW, top, false, cover);
        Shapes.deckle(edges, leftX, rightX + PW, top + PH - 1, true, cover);
        edges.end();

        // The printing. While a leaf turns, the pages beneath it take no presses.
        boolean settled = flip == null;
        leftHits.clear();
        rightHits.clear();
        page(graphics, palette, left, leftX, top, mouseX, mouseY, settled, leftHits,
                settled ? spot : flip.staticLeft(), false);
        page(graphics, palette, right, rightX, top, mouseX, mouseY, settled, rightHits,
                settled ? spot : flip.staticRight(), true);
        if (!settled) {
            leaf(graphics, palette, flip, angle, spine, top);
        }
    }

    /** How deep the spine's shadow runs: stronger on dark paper, and weaker on a
     *  page that is half of a spread. */
    private static int foldStrength(GuidePage.@Nullable Laid page) {
        int fold = ConfigStyle.mode() == ConfigTheme.Mode.DARK ? 0x70 : 0x2C;
        return page instanceof GuidePage.SpreadHalf ? Math.round(fold * SPREAD_FOLD) : fold;
    }

    /** How deep a spread's own fold runs, against the gutter's. */
    private static final float SPREAD_FOLD = 0.35f;

    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    private void page(GuiGraphicsExtractor graphics, GuidePalette palette, GuidePage.@Nullable Laid page,
            int x, int y, float mouseX, float mouseY, boolean pressable, List<AbstractPainter.Hit> pageHits,
            GuideReader.Spot spot, boolean right) {
        float pointerX = mouseX - x, pointerY = mouseY - y;
        boolean on = pressable && pointerX >= 0 && pointerX < PW && pointerY >= 0 && pointerY < PH;
        unpressable.clear();
        ScreenPainter painter = new ScreenPainter(graphics, x, y, 1f, palette, reader.session,
                reader, reader.seconds(), on ? pointerX : Float.NaN, on ? pointerY : Float.NaN,
                pressable ? pageHits : unpressable);
        try {
            Shapes.pageFrame(painter, book.textures().frame(), PW, PH, page, right);
            if (page != null) reader.drawRevealed(painter, page, spot, right);
            reader.chrome(painter, spot, right, pressable, null);
        } finally {
            painter.end();
        }
        if (painter.tooltipLines() != null) tooltip = painter.tooltipLines();
    }

    /**
     * The leaf mid-turn, drawn as strips across its arc. While it stands up it casts
     * a shadow on the page it is lifting clear of.
     */
    private void leaf(GuiGraphicsExtractor graphics, GuidePalette palette, GuideReader.Flip flip,
            float angle, int spine, int top) {
        float upright = Mth.sin(angle);
        boolean faceShown = angle < Mth.HALF_PI;
        GuidePage.@Nullable Laid shown = faceShown
                ? (flip.forward() ? flip.oldRight() : flip.newRight())
                : (flip.forward() ? flip.newLeft() : flip.oldLeft());

        // The shadow the leaf casts on the page it is lifting clear of.
        int shadow = Math.round(PW * 0.45f * upright);
        for (int step = 0; step < 6 && shadow > 0; step++) {
            int alpha = Math.round(64 * upright * (1f - step / 6f));
            int from = Math.round(shadow * step / 6f);
            int to = Math.round(shadow * (step + 1) / 6f);
            if (faceShown) graphics.fill(spine - to, top, spine - from, top + PH, alpha << 24);
            else graphics.fill(spine + from, top, spine + to, top + PH, alpha << 24);
        }

        // The leaf spans a page and half the spine.
        float length = PW + SPINE / 2f;
        // On a bending turn the leaf curls most while it stands upright.
        boolean bend = book.pageTurn() == GuideBook.PageTurn.BEND;
        float curl = bend ? (flip.forward() ? -1 : 1) * LEAF_BEND * upright : 0f;
        float[] edges = new float[LEAF_STRIPS + 1];
        float[] turns = new float[LEAF_STRIPS];
        edges[0] = spine;
        for (int strip = 0; strip < LEAF_STRIPS; strip++) {
            // A quadratic arc: flat at the hinge, sagging away to the corner.
            float along = (strip + 0.5f) / LEAF_STRIPS;
            turns[strip] = angle + curl * along * along;
            edges[strip + 1] = edges[strip] + Mth.cos(turns[strip]) * length / LEAF_STRIPS;
        }

        // Each strip draws the whole sheet, scaled to its span and scissored to it.
        GuideReader.Spot spot = faceShown ? flip.face() : flip.back();
        int fold = foldStrength(shown);
        for (int strip = 0; strip < LEAF_STRIPS; strip++) {
            float s0 = strip * length / LEAF_STRIPS;
            float s1 = (strip + 1) * length / LEAF_STRIPS;
            // A face strip is the page through s0..s1; a back strip is that page's
            // mirror, so it draws strips in the other order.
            float u0 = faceShown ? s0 : length - s1;
            float u1 = faceShown ? s1 : length - s0;
            float x0 = faceShown ? edges[strip] : edges[strip + 1];
            float x1 = faceShown ? edges[strip + 1] : edges[strip];
            float stretch = (x1 - x0) / (u1 - u0);
            if (stretch <= 0.01f) continue;
            int clipFrom = Math.round(Math.min(x0, x1));
            int clipTo = Math.max(clipFrom + 1, Math.round(Math.max(x0, x1)));
            graphics.enableScissor(clipFrom, top, clipTo, top + PH);
            graphics.pose().pushMatrix();
            graphics.pose().translate(x0, top);
            graphics.pose().scale(stretch, 1f);
            graphics.pose().translate(-u0, 0f);
            // Strips seen nearly edge-on draw only the sheet, not its content.
            leafPage(graphics, palette, shown, spot, faceShown, fold, stretch > 0.15f);
            // The strip darkens as it turns edge-on to the light.
            float slope = Math.abs(Mth.cos(turns[strip]));
            graphics.fill(0, 0, Math.round(length), PH, Math.round(96 * (1f - slope)) << 24);
            graphics.pose().popMatrix();
            graphics.disableScissor();
        }

        // Keep the fore edge of the leaf visible at the far corner.
        float outer = edges[LEAF_STRIPS];
        int edgeX = Math.round(outer) - (outer > spine ? 1 : 0);
        graphics.fill(edgeX, top, edgeX + 1, top + PH,
                GuidePalette.mix(palette.paper(), palette.line(), 0.80f));
    }

    /**
     * A leaf's sheet in its own space: the paper, its fold at the hinge and, when
     * content is asked for, the page printed on it without taking presses.
     */
    private void leafPage(GuiGraphicsExtractor graphics, GuidePalette palette, GuidePage.@Nullable Laid shown,
            GuideReader.Spot spot, boolean faceShown, int fold, boolean content) {
        graphics.fill(0, 0, PW + SPINE / 2, PH, palette.paper());
        layer(graphics, book.textures().page(), 0, 0, PW + SPINE / 2, PH, palette.paper());
        // The gutter's fold, on the side nearest the hinge.
        int width = PW + SPINE / 2;
        for (int step = 0; step < 8; step++) {
            int color = Math.round(fold * (1f - step / 8f)) << 24;
            int at = faceShown ? step : width - step - 1;
            graphics.fill(at, 0, at + 1, PH, color);
        }
        if (!content) return;
        unpressable.clear();
        ScreenPainter painter = new ScreenPainter(graphics, faceShown ? SPINE / 2f : 0, 0, 1f,
                palette, reader.session, reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
        try {
            Shapes.pageFrame(painter, book.textures().frame(), PW, PH, shown, faceShown);
            if (shown != null) reader.drawRevealed(painter, shown, spot, faceShown);
            reader.chrome(painter, spot, faceShown, false, null);
        } finally {
            painter.end();
        }
    }

    // ---- tabs ----------------------------------------------------------------

    /** One tab, with its place in the stack. */
    private record TabSpot(boolean here, Component name, Runnable action,
                           @Nullable GuideCategory category, String part, int order) {}

    private void drawTabs(GuiGraphicsExtractor graphics, float mouseX, float mouseY) {
        GuidePalette palette = palette();
        int x = BOOK_WIDTH - 2 + book.layout().tabX();
        int gap = book.layout().tabSpacing();

        String chapter = reader.spot.chapter();
        GuideCategory open = reader.category();

        // Index, and bookmarks when there are any, stack up from the foot.
        int foot = BOOK_HEIGHT - 6;
        int order = 99;

        foot = footTab(graphics, mouseX, mouseY, x, foot, palette, new TabSpot("index".equals(chapter),
                Component.translatableWithFallback("folios.index", "Index"), reader::index, null, "index", order--)) - gap;

        if (!reader.memory.bookmarks().isEmpty()) {
            foot = footTab(graphics, mouseX, mouseY, x, foot, palette, new TabSpot("bookmarks".equals(chapter),
                    Component.translatableWithFallback("folios.bookmarks", "Bookmarks"), reader::bookmarks, null, "bookmarks", order--)) - gap;
        }

        // Home and the open categories stack down from the top, stopping before
        // they would meet the foot.
        int y = BORDER + book.layout().tabY();
        order = 0;

        y = tab(graphics, mouseX, mouseY, x, y, palette, new TabSpot("home".equals(chapter),
                Component.translatableWithFallback("folios.introduction", "Introduction"), reader::home, null, "home", order++)) + gap;

        for (GuideCategory category : book.visibleCategories()) {
            if (y + TAB > foot) break;
            if (!category.isOpen()) continue;
            y = tab(graphics, mouseX, mouseY, x, y, palette, new TabSpot(open != null && open.id().equals(category.id()),
                    category.title(), () -> reader.category(category.id()), category, "category", order++)) + gap;
        }
    }

    /** @return the tab's top edge, so the next tab can stand above it. */
    private int footTab(GuiGraphicsExtractor graphics, float mouseX, float mouseY, int x, int bottom,
                        GuidePalette palette, TabSpot spot) {
        boolean hovered = over(mouseX, mouseY, x, bottom - TAB + 4, x + 38, bottom);
        float moved = reader.tabs.out(GuideReader.tabKey(spot.category, spot.part), hovered, spot.here);
        int tall = tabTall(moved);
        tab(graphics, x, bottom - tall, tall, spot, palette, moved, hovered);
        return bottom - tall;
    }

    /** @return the tab's bottom edge, so the next tab can be placed beneath it. */
    private int tab(GuiGraphicsExtractor graphics, float mouseX, float mouseY, int x, int top,
                    GuidePalette palette, TabSpot spot) {
        // The hover box is a fixed plate, so a tab growing under the cursor does not
        // change what counts as hovering it.
        boolean hovered = over(mouseX, mouseY, x, top, x + 38, top + TAB - 4);
        float moved = reader.tabs.out(GuideReader.tabKey(spot.category, spot.part), hovered, spot.here);
        int tall = tabTall(moved);
        tab(graphics, x, top, tall, spot, palette, moved, hovered);
        return top + tall;
    }

    /** How far a tab has leaned out toward its full height. */
    private static float tabGrow(float moved) {
        return Mth.clamp((moved - HOVER_OUT) / (1f - HOVER_OUT), 0f, 1f);
    }

    /** The height a tab stands at: the smaller size at rest, the full height once
     *  it has come out. */
    private static int tabTall(float moved) {
        return Math.round(Mth.lerp(tabGrow(moved), TAB_SMALL, TAB));
    }

    /** A line for a given tab, or null if the tab has nothing specific to add. */
    private @Nullable Component tabDetail(@Nullable GuideCategory category, String part) {
        return reader.tabDetail(category, part);
    }

    /** How far a tab must be out before it starts to grow taller. */
    private static final float HOVER_OUT = 0.55f;
    /** The height of a tab at rest. */
    private static final int TAB_SMALL = 18;

    private void tab(GuiGraphicsExtractor graphics, int x, int y, int tall, TabSpot spot,
                     GuidePalette palette, float moved, boolean hovered) {
        String key = GuideReader.tabKey(spot.category, spot.part);
        float pressed = reader.tabs.pressed(key);
        float grow = tabGrow(moved);
        // How far this tab sits behind the ones before it.
        int depth = Shapes.tabDepth(Math.min(spot.order, 6), moved);
        // A pressed tab sinks back a little; its depth takes from its reach.
        int out = Math.round(24 + 15 * moved - 4 * pressed) - depth;
        // Pressed and deeper tabs are shaded darker.
        int color = GuidePalette.mix(reader.tabColor(spot.category, palette, moved),
                0xFF000000, 0.15f * pressed + 0.06f * depth);
        int edge = BORDER + PW * 2 + SPINE;
        int root = Shapes.ribbonRoot(edge, depth);
        layer(graphics, book.textures().tab(), root, y, x - root + out, tall, color);
        // The tuck where the ribbon meets the cover.
        ScreenPainter tuck = new ScreenPainter(graphics, 0, 0, 1f, palette, reader.session,
                reader, reader.seconds(), Float.NaN, Float.NaN, unpressable);
        Shapes.tuck(tuck, edge, y, tall, depth, color);
        tuck.end();

        // The icon plate grows as the tab comes out.
        int plate = Math.round(Mth.lerp(grow, 14f, 18f));
        int icon = plate - 2;
        int plateX = Math.round(x + 3 + (out * 0.8f - 3 - plate) / 2f);
        int plateY = y + (tall - plate) / 2;
        layer(graphics, book.textures().tabPlate(), plateX, plateY, plate, plate,
                palette.paper() | 0xFF000000);
        if (spot.category != null) {
            spot.category.icon().draw(graphics, plateX + 1, plateY + 1, icon, reader.seconds());
        } else if (spot.part.equals("bookmarks")) {
            GuideBar.pixels(graphics, GuideBar.STAR, plateX + 1, plateY + 1, icon, palette.accent());
        } else if (spot.part.equals("index")) {
            GuideBar.pixels(graphics, GuideBar.INDEX, plateX + 1, plateY + 1, icon, palette.accent());
        } else {
            book.icon().draw(graphics, plateX + 1, plateY + 1, icon, reader.seconds());
        }

        if (hovered) {
            tooltip = GuideTooltips.of(spot.name, tabDetail(spot.category, spot.part));
        }
        hit(x, y, x + 38, y + tall, () -> {
            reader.tabs.press(key);
            spot.action.run();
        });
    }
}
