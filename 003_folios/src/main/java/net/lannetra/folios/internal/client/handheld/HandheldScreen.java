package net.lannetra.folios.internal.client.handheld;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.internal.client.GuideLibrary;
import net.lannetra.folios.internal.client.GuideSession;
import net.lannetra.folios.internal.client.GuideTooltips;
import net.lannetra.folios.internal.client.PageSize;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.screen.GuideBar;
import net.lannetra.folios.internal.mixin.client.MouseHandlerAccessor;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The screen that is up while a handheld book is being read.
 *
 * <p>It does not pause the game and draws no background, so the world stays visible around the
 * held book. Clicks, keys and the wheel are mapped onto the pages of the book through each
 * side's own transform. Outside first person the book can only be looked at, and the mouse may
 * turn the player instead.
 */
public final class HandheldScreen extends Screen {
    private final HandheldBook book;
    private final GuideBar bar;
    private @Nullable StyledEditBox search;
    private static final int PLATE_WIDTH = 180;

    HandheldScreen(HandheldBook book) {
        super(book.book.title());
        this.book = book;
        this.bar = new GuideBar(book, true, book::shut,
                field -> {
                    setFocused(field);
                    field.setFocused(true);
                });
        // The book keeps this bar so it can reach it.
        book.bar = this.bar;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the hint position is recomputed.
        this.hintY = Integer.MIN_VALUE;
        // Pages sized to the held book rather than the window.
        float factor = PageSize.handheldFactor();
        GuideSession sized = GuideLibrary.session(book.book.id(),
                PageSize.width(factor), PageSize.height(factor));
        // With no session, the book keeps the one it has.
        if (sized != null) book.useSession(sized);
        // The previous box is handed in; it is null on the first init.
        this.search = (StyledEditBox) addRenderableWidget(bar.search(search));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * No screen background at all, so the world stays visible.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A search box must not keep the keyboard once the book is no longer open.
        if (search != null && search.isFocused() && !book.isOpen()) {
            search.setFocused(false);
            setFocused(null);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The pointer is reprojected through each side's own transform, and parked off the
        // page (NaN) while that side is not placed.
        float[] nowhere = {Float.NaN, Float.NaN};
        book.leftPointer = book.placed ? pointer(book.leftClip, mouseX, mouseY) : nowhere;
        // Each side gets its own NaN array, so the three pointer fields never share one array.
        book.rightPointer = book.placed ? pointer(book.rightClip, mouseX, mouseY) : nowhere.clone();
        book.barPointer = book.barPlaced ? pointer(book.barClip, mouseX, mouseY) : nowhere.clone();

        // Outside first person no tooltip or hint is shown.
        if (outside()) return;

        // The tooltip. Over a closed book it shows the plate text of the cover, followed by
        // the prompt to open it.
        List<Component> tooltip = book.tooltip;
        int rule = -1;
        if (book.isShut() && book.placed && onCover(book.rightPointer)) {
            List<Component> plate = new ArrayList<>();
            for (Component said : HandheldRenderer.plateText(book, book.rightPointer)) {
                // Each plate line is wrapped to rows at most 180 pixels wide.
                for (FormattedText row : font.getSplitter().splitLines(said, PLATE_WIDTH, Style.EMPTY))
                    plate.add(Component.literal(row.getString()));
            }
            // The rule marks where the plate rows end and the prompt begins. It stays -1 when
            // there is no plate text.
            if (!plate.isEmpty()) rule = plate.size();
            plate.add(Component.translatableWithFallback("folios.open", "Click to open"));
            tooltip = plate;
        }
        if (tooltip != null && !tooltip.isEmpty())
            GuideTooltips.show(graphics, font, tooltip, mouseX, mouseY, book.book, rule);
        lookHint(graphics);
    }

    // --- the look-around hint ------------------------------------------------------------
    // Until the player has looked around once, an open book that allows it shows a card above
    // the page saying how, fading out after a few seconds.

    private static final Identifier RIGHT_CLICK =
            Identifier.withDefaultNamespace("toast/right_click");
    /**
     * lookedAbout is static: once the player has looked around in any book, the hint is never
     * shown again.
     */
    private static final long HINT_MILLIS = 6000L;
    private static final long HINT_FADE = 600L;
    private static boolean lookedAbout;
    private long openedAt;
    private int hintY = Integer.MIN_VALUE;

    private void lookHint(GuiGraphicsExtractor graphics) {
        if (!book.isOpen()) {
            openedAt = 0L;
            hintY = Integer.MIN_VALUE;
            return;
        }
        // An openedAt of 0 means the opening time is not yet stamped.
        if (openedAt == 0L) openedAt = Util.getMillis();
        // The hint timer runs from opening even while the hint is suppressed.
        if (lookedAbout || looking || !book.placed || !book.book.handling().lookAround()) return;
        long shown = Util.getMillis() - openedAt;
        if (shown > HINT_MILLIS + HINT_FADE) return;
        // The card stays fully visible for 6000 ms, then fades linearly over 600 ms. At 6300 ms
        // alpha is 0.5, so fade is 128.
        float alpha = shown <= HINT_MILLIS ? 1.0F
                : 1.0F - (shown - HINT_MILLIS) / (float) HINT_FADE;
        int fade = Math.round(alpha * 255.0F);
        // Below 8 of 255 the card is not drawn at all.
        if (fade < 8) return;
        Component hint = Component.translatableWithFallback("folios.hint.look",
                "Hold right click to look around");
        // Centered horizontally; its height is taken once from above the right page.
        int wide = 20 + font.width(hint);
        int tall = 16;
        float[] top = onScreen(book.rightClip, 0.0F, -36.0F);
        if (top == null) return;
        int x = (width - wide) / 2;
        if (hintY == Integer.MIN_VALUE)
            hintY = Math.max(14, Math.round(top[1]) - tall - 12);
        int y = hintY;
        // Its own stratum, above everything drawn before.
        graphics.nextStratum();
        GuideTooltips.frame(graphics, x, y, wide, tall, book.book, fade);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, RIGHT_CLICK, x - 2, y - 2, 20, 20, alpha);
        int ink = GuideTooltips.titleColor(book.book);
        // The fade goes in the top (alpha) byte. Only the RGB of the title colour is kept.
        graphics.text(font, hint, x + 20, y + 4, (fade << 24) | (ink & 0xFFFFFF), true);
    }

    /** The page point ({@code x}, {@code y}) reprojected to GUI space, or {@code null} when behind the viewer. */
    private float @Nullable [] onScreen(Matrix4f clip, float x, float y) {
        Vector4f at = clip.transform(new Vector4f(x, y, 0.0F, 1.0F));
        // A w of zero or less means the point is at or behind the camera. Dividing by it would
        // give a mirrored or infinite position.
        if (at.w <= 0.0F) return null;
        // Clip space runs from -1 to 1 with y pointing up, and GUI space runs from 0 to width or
        // height with y pointing down. So x/w = 0 maps to width / 2, and y/w = 1 maps to the top
        // edge, 0.
        return new float[] {(at.x / at.w + 1.0F) / 2.0F * width, (1.0F - at.y / at.w) / 2.0F * height};
    }

    /**
     * Where the mouse falls on a side's page, as a point in that side's local pixels, or
     * {@code NaN}s when it falls on no point of the page.
     */
    private float[] pointer(Matrix4f clip, int mouseX, int mouseY) {
        float[] at = HandheldRenderer.onPage(clip, mouseX, mouseY, width, height);
        return at != null ? at : new float[] {Float.NaN, Float.NaN};
    }

    @Override
    public void tick() {
        // The screen closes once another book, or none, is current.
        if (HandheldBook.current() != book) minecraft.gui.setScreen(null);
    }

    // --- mouse ----------------------------------------------------------------------------

    /** Whether the camera is outside first person. */
    private boolean outside() {
        return !minecraft.options.getCameraType().isFirstPerson();
    }

    /**
     * Hand raw mouse movement to the player - the turning vanilla's {@code MouseHandler} would
     * have done, had a screen not been open.
     */
    private void turn(double dx, double dy) {
        double scale = minecraft.getWindow().getGuiScale();
        // vanilla's sensitivity curve
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        // For example, a sensitivity setting of 0.5 gives 0.5, and 0.5³ × 8 = 1.0. Multiplying by
        // the GUI scale turns GUI-unit deltas into window pixels.
        double speed = sensitivity * sensitivity * sensitivity * 8.0;
        if (minecraft.player != null) minecraft.player.turn(
                (minecraft.options.invertMouseX().get() ? -dx : dx) * scale * speed,
                (minecraft.options.invertMouseY().get() ? -dy : dy) * scale * speed);
    }

    private double lastX = Double.NaN, lastY = Double.NaN;
    private GuidePainter.@Nullable Drag dragging;
    private @Nullable Matrix4f draggedOn;

    @Override
    public void mouseMoved(double x, double y) {
        // Outside first person, with look-around allowed, the mouse turns the player.
        // Otherwise it moves the cursor as usual.
        if (outside() && book.book.handling().lookAround()) {
            // The first move after a reset only records the position.
            if (!Double.isNaN(lastX)) turn(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        } else {
            // Clearing lastX makes the next look-around start fresh instead of jumping.
            lastX = Double.NaN;
            super.mouseMoved(x, y);
        }
    }

    /**
     * Grab the mouse for looking around, or release it back to where it was grabbed.
     */
    private void look(boolean on, double x, double y) {
        // Repeated calls are ignored. This way a second grab cannot overwrite the point the mouse
        // is released back to.
        if (looking == on) return;
        looking = on;
        Window window = minecraft.getWindow();
        if (on) {
            // The point is stored in window pixels, which is what grab and release take.
            lookFromX = x * window.getGuiScale();
            lookFromY = y * window.getGuiScale();
            ((MouseHandlerAccessor) minecraft.mouseHandler).folios$setMouseGrabbed(true);
            InputConstants.grabMouse(window, lookFromX, lookFromY);
        } else {
            ((MouseHandlerAccessor) minecraft.mouseHandler).folios$setMouseGrabbed(false);
            InputConstants.releaseMouse(window, lookFromX, lookFromY);
        }
    }

    private boolean looking;
    private double lookFromX, lookFromY;

    /**
     * Is this one of the player's own movement keys, while the book allows walking?
     */
    private boolean walks(KeyEvent event) {
        if (!book.book.handling().walk()) return false;
        Options options = minecraft.options;
        for (KeyMapping key : new KeyMapping[] {
                options.keyUp, options.keyDown, options.keyLeft, options.keyRight,
                options.keyJump, options.keyShift, options.keySprint}) {
            if (key.matches(event)) return true;
        }
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Movement keys are released directly on their bindings.
        if (walks(event)) KeyMapping.set(InputConstants.getKey(event), false);
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Outside first person the book is not touched: clicks are swallowed.
        if (outside()) return true;
        // Right click starts looking unless a search is being typed. It also retires the hint for
        // good.
        if (event.button() == 1 && book.book.handling().lookAround() && !bar.typing()) {
            lookedAbout = true;
            look(true, event.x(), event.y());
            return true;
        }
        // Widgets such as the search box get the click before the pages do.
        if (super.mouseClicked(event, doubleClick)) return true;
        // A click anywhere else ends a search.
        if (search != null && search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }
        // The bar is checked before either page.
        if (event.button() == 0 && book.barPlaced && press(book.barHits, book.barPointer, book.barClip))
            return true;
        // The fourth mouse button turns back.
        if (event.button() == 3) { book.turn(-1); return true; }
        if (event.button() != 0) return false;

        // A closed book answers a click on its cover, but only when it is placed in the hand.
        if (book.isShut()) {
            // A closed book that is not yet placed swallows the click.
            if (!book.placed) return true;
            if (onCover(book.rightPointer)) book.openCover();
            else if (book.book.clickOutsideCloses()) this.onClose();
            return true;
        }
        // A book that is neither shut nor open does not handle the click.
        if (!book.isOpen()) return false;

        // Clicking a drawn button presses it.
        if (press(book.rightHits, book.rightPointer, book.rightClip)
                || press(book.leftHits, book.leftPointer, book.leftClip)) return true;

        float[] right = book.rightPointer;
        float[] left = book.leftPointer;

        // Both bounds are clamped to the 136-wide page. The turn zones are the outer 40% of each
        // page: 81.6 to 136 on the right page and 0 to 54.4 on the left page, where 54.4 = 0.4 ×
        // 136.
        if (inside(right, 0.0f, 300.0f) || inside(left, 0.0f, 300.0f))
        {
            // The outer part of the right page turns forward, the outer part of the left page
            // turns back; the middle of a page does nothing.
            if (inside(right, 81.600006f, 400.0f)) book.turn(1);
            else if (inside(left, 0.0f, 54.4f)) book.turn(-1);
        } else if (book.book.clickOutsideCloses()) {
            this.onClose();
        }
        return true;
    }

    /**
     * Over the cover of the closed book, with some slack around it.
     */
    private static boolean onCover(float[] at) {
        float slack = 6.0f;
        // With 6 pixels of slack, x from -6 up to 142 and y from -6 up to 186 count as the cover.
        return !Float.isNaN(at[0]) && at[0] >= -slack && at[0] < 136.0f + slack
                && at[1] >= -slack && at[1] < 180.0f + slack;
    }

    /** Over the page between {@code x0} and {@code x1} (at most the page width). */
    private static boolean inside(float[] at, float x0, float x1) {
        return !Float.isNaN(at[0]) && at[0] >= x0 && at[0] < Math.min(x1, 136.0f)
                && at[1] >= 0.0f && at[1] < 180.0f;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While looking, right-button drags are consumed.
        if (looking && event.button() == 1 && !outside()) return true;
        // Drag deltas travel through the same transform as the click that started them.
        if (dragging != null && draggedOn != null && event.button() == 0) {
            // The delta is the difference of two reprojections, so it is in page pixels even when
            // the page is tilted. If either point misses the page, the move is dropped but still
            // consumed.
            float[] now = HandheldRenderer.onPage(draggedOn, event.x(), event.y(), width, height);
            float[] before = HandheldRenderer.onPage(draggedOn, event.x() - dx, event.y() - dy,
                    width, height);
            if (now != null && before != null) dragging.moved(now[0] - before[0], now[1] - before[1]);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 1 && looking) {
            look(false, 0, 0);
            return true;
        }
        if (event.button() == 0) {
            dragging = null;
            draggedOn = null;
        }
        return super.mouseReleased(event);
    }

    /**
     * Press the topmost hit under the side-local point {@code at}: start a drag, or click it.
     */
    private boolean press(List<AbstractPainter.Hit> hits, float[] at, Matrix4f clip) {
        if (Float.isNaN(at[0])) return false;
        // Hits are walked from last to first, so the topmost one wins.
        for (int index = hits.size() - 1; index >= 0; index--) {
            AbstractPainter.Hit hit = hits.get(index);
            // Scroll areas are never pressed.
            if (hit.scroll() == null && hit.contains(at[0], at[1])) {
                if (hit.drag() != null) {
                    dragging = hit.drag();
                    // This is a copy, so the drag keeps the transform it started on.
                    draggedOn = new Matrix4f(clip);
                    return true;
                }
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.5F));
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // A purely horizontal scroll is consumed without turning a page.
        if (scrollY == 0) return true;
        // Scrollable areas under the pointer come first.
        if (book.isOpen()) {
            GuidePainter.Scroll scroll = null;
            // The right page is asked before the left.
            if (!Float.isNaN(book.rightPointer[0]))
                scroll = AbstractPainter.Hit.scrollAt(book.rightHits, book.rightPointer[0], book.rightPointer[1]);
            if (scroll == null && !Float.isNaN(book.leftPointer[0]))
                scroll = AbstractPainter.Hit.scrollAt(book.leftHits, book.leftPointer[0], book.leftPointer[1]);
            if (scroll != null) {
                scroll.scrolled(scrollY);
                return true;
            }
        }
        // scrolling up turns back, down turns forward
        book.turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Changing perspective cycles the camera and grabs or frees the mouse for looking around.
        if (minecraft.options.keyTogglePerspective.matches(event) && !bar.typing()) {
            minecraft.options.setCameraType(minecraft.options.getCameraType().cycle());
            boolean free = outside() && book.book.handling().lookAround();
            // Looking follows the new camera, grabbing at the screen centre. Clearing lastX makes
            // the first move afterwards only record the position.
            look(free, width / 2.0, height / 2.0);
            lastX = Double.NaN;
            return true;
        }
        // Ctrl+F focuses the search box.
        if (event.key() == 70 /* F */ && event.hasControlDownWithQuirk()
                && search != null && book.isOpen()) {
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        // A search box gets the keyboard whole.
        if (bar.typing()) return super.keyPressed(event);
        // Movement keys go to the game when the book allows walking.
        boolean walking = walks(event);
        // A closed book opens on these keys, unless they are movement keys.
        if (book.isShut()) switch (event.key()) {
            case 68 /* D */, 257 /* Enter */, 32 /* Space */, 262 /* Right */ -> {
                // A movement key that is also an open key, like D, falls through to walking
                // instead.
                if (!walking) { book.openCover(); return true; }
            }
            default -> {}
        }
        // Walking keys are handled before the page-turn keys, so with walking allowed, A and D
        // move the player.
        if (walking) {
            KeyMapping.set(InputConstants.getKey(event), true);
            return true;
        }
        switch (event.key()) {
            case 65 /* A */, 266 /* Page Up */, 263 /* Left */ -> { book.turn(-1); return true; }
            case 68 /* D */, 267 /* Page Down */, 262 /* Right */ -> { book.turn(1); return true; }
            case 259 /* Backspace */ -> { book.back(); return true; }
            case 268 /* Home */ -> { book.home(); return true; }
            default -> {}
        }
        // the inventory key closes the book
        if (minecraft.options.keyInventory.matches(event)) {
            this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing goes through the book and not the default screen close.
        book.close();
    }

    @Override
    public void removed() {
        // Give the mouse back and let go of any movement keys taken.
        look(false, 0, 0);
        // Any binding pressed while the book was up would otherwise stay down.
        KeyMapping.releaseAll();
        // Close the book if it is still the current one and not already closing.
        if (HandheldBook.current() == book && !book.closing) book.close();
    }
}
