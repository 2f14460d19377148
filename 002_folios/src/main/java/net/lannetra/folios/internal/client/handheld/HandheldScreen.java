package net.lannetra.folios.internal.client.handheld;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.StyledEditBox;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.internal.client.FoliosClock;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosMentions;
import net.lannetra.folios.internal.client.FoliosSession;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.PageSize;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.screen.FoliosBar;
import net.lannetra.folios.internal.client.screen.PopupLayer;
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

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The screen over a handheld book. It draws no backdrop, so the world and the book stay visible;
 * the bar's widgets, popups, tooltips and hints go on top.
 */
public final class HandheldScreen extends Screen {

    private final PopupLayer popups = new PopupLayer();
    private final HandheldBook book;
    private final FoliosBar bar;
    /** The bar's search box, mounted as a widget in {@link #init()}. */
    private @Nullable StyledEditBox search;
    /** Width the cover plate's text is wrapped to. */
    private static final int PLATE_WIDTH = 180;

    HandheldScreen(HandheldBook book) {
        super(book.book.title());
        this.book = book;
        this.bar = new FoliosBar(book, true, book::shut, field -> {
            setFocused(field);
            field.setFocused(true);
        });
        book.bar = this.bar;
    }

    @Override
    protected void init() {
        // Re-place the hint, and size the session to the handheld pages.
        this.hintY = Integer.MIN_VALUE;
        float factor = PageSize.handheldFactor();
        FoliosSession sized = FoliosLibrary.session(book.book.id(),
                PageSize.width(factor), PageSize.height(factor));
        if (sized != null) book.useSession(sized);
        this.search = addRenderableWidget(bar.search(search));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** No backdrop: the world stays visible behind the book. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The search belongs to the open book: drop its focus once the book is not open.
        if (search != null && search.isFocused() && !book.isOpen()) {
            search.setFocused(false);
            setFocused(null);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Where the cursor lands on each page and on the bar; NaN when off it or not placed.
        float[] none = {Float.NaN, Float.NaN};
        book.leftPointer = book.placed ? pointer(book.leftClip, mouseX, mouseY) : none;
        book.rightPointer = book.placed ? pointer(book.rightClip, mouseX, mouseY) : none.clone();
        book.barPointer = book.barPlaced ? pointer(book.barClip, mouseX, mouseY) : none.clone();

        // In third person no tooltips, popups or hints are drawn.
        if (outside()) {
            return;
        }

        List<Component> tooltip = book.tooltip;
        int rule = -1;
        // Hovering a shut cover shows the plate's text, wrapped, with a rule before the prompt to open.
        if (book.isShut() && book.placed && onCover(book.rightPointer)) {
            List<Component> lines = new ArrayList<>();
            for (Component said : HandheldRenderer.plateText(book, book.rightPointer))
                for (FormattedText row : font.getSplitter().splitLines(said, PLATE_WIDTH, Style.EMPTY))
                    lines.add(Component.literal(row.getString()));
            if (!lines.isEmpty()) rule = lines.size();
            lines.add(Component.translatableWithFallback("folios.open", "Click to open"));
            tooltip = lines;
        }
        boolean popped = popups.draw(graphics, book, HandheldRenderer.palette(book.book), book.popup,
                mouseX, mouseY, 1.0f, width, height);
        // A popup on screen hides the tooltip.
        if (!popped && tooltip != null && !tooltip.isEmpty())
            FoliosTooltips.show(graphics, font, tooltip, mouseX, mouseY, book.book, rule);

        lookHint(graphics);
    }

    /*------------------------------------------ Look about ----------------------------------------*/

    private static final Identifier RIGHT_CLICK = Identifier.withDefaultNamespace("toast/right_click");
    /** How long the hint shows at full strength, and how long it then spends fading out. */
    private static final long HINT_MILLIS = 6_000L;
    private static final long HINT_FADE = 600L;
    /** Set once the player has looked about; the hint is not shown again after that. */
    private static boolean lookedAbout;

    /** When the open book was first drawn, for timing the hint; 0 while it is not open. */
    private long openedAt;

    /** The hint's top, fixed on the first frame it is placed so it does not move afterwards. */
    private int hintY = Integer.MIN_VALUE;

    /** Shows a fading hint to hold right click to look around, for a while after the book opens. */
    private void lookHint(GuiGraphicsExtractor graphics) {
        if (!book.isOpen()) {
            openedAt = 0L;
            this.hintY = Integer.MIN_VALUE;
            return;
        }
        if (openedAt == 0L) openedAt = FoliosClock.millis();
        if (lookedAbout || looking || !book.placed || !book.book.handling().lookAround()) return;
        long shown = FoliosClock.millis() - openedAt;
        if (shown > HINT_MILLIS + HINT_FADE) return;
        float alpha = shown <= HINT_MILLIS ? 1f : 1f - (float) (shown - HINT_MILLIS) / (float) HINT_FADE;
        int fade = Math.round(alpha * 255f);
        if (fade < 8) return;
        Component hint = Component.translatableWithFallback(
                "folios.hint.look", "Hold right click to look around");
        int wide = 20 + font.width(hint);
        int tall = 16;
        // Placed above the right page's top; skipped while that point is behind the camera.
        float[] top = onScreen(book.rightClip, 0f, -36f);
        if (top == null) return;
        int x = (this.width - wide) / 2;
        if (hintY == Integer.MIN_VALUE) hintY = Math.max(14,
                Math.round(top[1]) - tall - 12);
        int y = hintY;
        // Draw above everything drawn so far.
        graphics.nextStratum();
        FoliosTooltips.frame(graphics, x, y, wide, tall, book.book, fade);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, RIGHT_CLICK, x - 2, y - 2, 20, 20, alpha);
        int ink = FoliosTooltips.titleColor(book.book);
        graphics.text(font, hint, x + 20, y + 4, (fade << 24) | (ink & 0xffffff), true);
    }

    /** Where a point of {@code clip}'s plane lands on screen, or null when it is behind the camera. */
    private float @Nullable [] onScreen(Matrix4f clip, float x, float y) {
        Vector4f at = clip.transform(new Vector4f(x, y, 0, 1));
        if (at.w <= 0) return null;
        return new float[]{(at.x / at.w + 1) / 2 * this.width, (1 - at.y / at.w) / 2 * this.height};
    }

    /** The cursor's place on the page, or NaNs when it is off it. */
    private float[] pointer(Matrix4f clip, int mouseX, int mouseY) {
        float[] at = HandheldRenderer.onPage(clip, mouseX, mouseY, this.width, this.height);
        return at != null ? at : new float[]{Float.NaN, Float.NaN};
    }

    @Override
    public void tick() {
        if (HandheldBook.current() != book) {
            // This book is no longer the current one: close the screen.
            minecraft.gui.setScreen(null);
        } else {
            book.keepCurrent();
        }
    }

    /** True when the camera is not in first person. */
    private boolean outside() {
        return !minecraft.options.getCameraType().isFirstPerson();
    }

    /** Turns the camera the way the player would have with no screen open. */
    private void turn(double dx, double dy) {
        double scale = minecraft.getWindow().getGuiScale();
        double sensitivity = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        double speed = sensitivity * sensitivity * sensitivity * 8.0D;
        if (minecraft.player != null)
            minecraft.player.turn(
                    (minecraft.options.invertMouseX().get() ? -dx : dx) * scale * speed,
                    (minecraft.options.invertMouseY().get() ? -dy : dy) * scale * speed);
    }

    /**
     * The mouse, last seen while looking about in third person. NaN otherwise, so the first move
     * does not turn the camera by a stale distance.
     */
    private double lastX = Double.NaN;
    private double lastY = Double.NaN;

    /** What a press grabbed, and the page transform it was grabbed on. */
    private FoliosPainter.@Nullable Drag dragging;
    private @Nullable Matrix4f draggedOn;

    @Override
    public void mouseMoved(double x, double y) {
        if (outside() && book.book.handling().lookAround()) {
            if (!Double.isNaN(lastX)) turn(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        } else {
            lastX = Double.NaN;
            super.mouseMoved(x, y);
        }
    }

    /*-------------------------------------------- Looking about -------------------------------------*/

    /** True while the cursor is captured for looking about. */
    private boolean looking;

    /** Where the cursor was, restored when looking stops. */
    private double lookFromX;
    private double lookFromY;

    private void look(boolean on, double x, double y) {
        if (looking == on) return;
        looking = on;
        Window window = minecraft.getWindow();
        if (on) {
            lookFromX = x * window.getGuiScale();
            lookFromY = y * window.getGuiScale();
            GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        } else {
            GLFW.glfwSetInputMode(window.handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
            GLFW.glfwSetCursorPos(window.handle(), lookFromX, lookFromY);
        }
    }

    /*-------------------------------------------- Walking about -------------------------------------*/

    /** True when the key is one of the player's movement keys, rebinding included. */
    private boolean walks(KeyEvent event) {
        if (!book.book.handling().walk()) return false;
        Options options = minecraft.options;
        for (KeyMapping key : new KeyMapping[]{options.keyUp, options.keyDown, options.keyLeft,
                options.keyRight, options.keyJump, options.keyShift, options.keySprint})
            if (key.matches(event)) return true;
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (walks(event)) KeyMapping.set(InputConstants.getKey(event), false);
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The popup first: it overlays the book.
        if (event.button() == 0 && popups.click(book, event.x(), event.y())) return true;
        // In third person, clicks do nothing else.
        if (outside()) return true;
        if (event.button() == 1 && book.book.handling().lookAround() && !bar.typing()) {
            lookedAbout = true;
            look(true, event.x(), event.y());
            return true;
        }
        // Bar widgets take the click before the book.
        if (super.mouseClicked(event, doubleClick)) return true;
        // A click elsewhere drops the search box's focus.
        if (search != null) if (search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }
        if (event.button() == 0 && book.barPlaced && press(book.barHits, book.barPointer, book.barClip)) return true;
        if (event.button() == 3) { book.turn(-1); return true; }
        if (event.button() != 0) return false;

        if (book.isShut()) {
            // A click on the cover opens it; elsewhere it may close the screen.
            if (!book.placed) return true;
            if (onCover(book.rightPointer)) book.openCover();
            else {
                if (book.book.clickOutsideCloses()) onClose();
            }
            return true;
        }
        if (!book.isOpen()) return false;
        // Page components first, then page turning by where the click landed.
        if (press(book.rightHits, book.rightPointer, book.rightClip)
                || press(book.leftHits, book.leftPointer, book.leftClip)) return true;
        float[] right = book.rightPointer;
        float[] left = book.leftPointer;
        if (inside(right, 0, 300) || inside(left, 0, 300)) {
            if (inside(right, 136 * 0.6f, 400)) book.turn(1);
            else if (inside(left, 0, 136 * 0.4f)) book.turn(-1);
        } else {
            // Off both pages.
            if (book.book.clickOutsideCloses()) onClose();
        }
        return true;
    }

    /** True when {@code at} is on the cover, allowing a small margin around it. */
    private static boolean onCover(float[] at) {
        float margin = 6f;
        return !Float.isNaN(at[0])
                && at[0] >= -margin && at[0] < 136f + margin
                && at[1] >= -margin && at[1] < 180f + margin;
    }

    private static boolean inside(float[] at, float x0, float x1) {
        return !Float.isNaN(at[0]) && at[0] >= x0 && at[0] < Math.min(x1, 136f)
                && at[1] >= 0 && at[1] < 180f;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // The popup's drags answer first.
        if (event.button() == 0 && popups.drag(dx, dy)) return true;
        if (looking && event.button() == 1 && !outside()) { turn(dx, dy); return true; }
        if (dragging != null && draggedOn != null && event.button() == 0) {
            // Move the drag by the distance both ends make on the page it was grabbed on.
            float[] now = HandheldRenderer.onPage(draggedOn, event.x(), event.y(), this.width, this.height);
            float[] before = HandheldRenderer.onPage(draggedOn,
                    event.x() - dx, event.y() - dy, this.width, this.height);
            if (now != null && before != null) dragging.moved(now[0] - before[0], now[1] - before[1]);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) popups.release();
        if (event.button() == 1 && looking) { look(false, 0, 0); return true; }
        if (event.button() == 0) {
            dragging = null;
            draggedOn = null;
            AbstractPainter.hold(null);
        }
        return super.mouseReleased(event);
    }

    /** Presses the component under the pointer; the last drawn wins the click. */
    private boolean press(List<AbstractPainter.Hit> hits, float[] at, Matrix4f clip) {
        if (Float.isNaN(at[0])) return false;
        for (int i = hits.size() - 1; i >= 0; i--) {
            AbstractPainter.Hit hit = hits.get(i);
            if (hit.scroll() != null || !hit.contains(at[0], at[1])) continue;
            if (hit.drag() != null) {
                dragging = hit.drag();
                AbstractPainter.hold(hit);
                draggedOn = new Matrix4f(clip);
                return true;
            }
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.5f));
            hit.action().run();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (popups.scroll(book, x, y, scrollY)) return true;
        if (scrollY == 0) return true;
        // A scrollable component under either pointer takes the wheel; otherwise the page turns.
        if (book.isOpen()) {
            FoliosPainter.Scroll scroll = null;
            if (!Float.isNaN(book.rightPointer[0]))
                scroll = AbstractPainter.Hit.scrollAt(book.rightHits, book.rightPointer[0], book.rightPointer[1]);
            if (scroll == null && !Float.isNaN(book.leftPointer[0]))
                scroll = AbstractPainter.Hit.scrollAt(book.leftHits, book.leftPointer[0], book.leftPointer[1]);
            if (scroll != null) { scroll.scrolled(scrollY); return true; }
        }
        book.turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!bar.typing()) {
            if (book.isOpen() && FoliosMentions.KEY.matches(event)) {
                // The mention goes to the page under the cursor, the right one first.
                boolean answered = !Float.isNaN(book.rightPointer[0])
                        ? book.mention(true)
                        : !Float.isNaN(book.leftPointer[0]) && book.mention(false);
                if (answered) return true;
            }
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && popups.escape(book)) return true;
        // The camera cycles over this screen too; in third person the cursor is freed for looking about.
        if (minecraft.options.keyTogglePerspective.matches(event) && !bar.typing()) {
            Options options = minecraft.options;
            options.setCameraType(options.getCameraType().cycle());
            boolean free = outside() && book.book.handling().lookAround();
            look(free, (double) width / 2, (double) height / 2);
            lastX = Double.NaN;
            return true;
        }
        // Ctrl+F focuses the bar's search box.
        if (event.key() == GLFW.GLFW_KEY_F && event.hasControlDownWithQuirk()
                && search != null && book.isOpen()) {
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        // While typing, keys belong to the box.
        if (bar.typing()) return super.keyPressed(event);
        // Movement keys walk rather than open or turn the book.
        boolean walking = walks(event);
        if (book.isShut()) switch (event.key()) {
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_D:
                if (!walking) { book.openCover(); return true; }
            default:
                break;
        }
        if (walking) {
            KeyMapping.set(InputConstants.getKey(event), true);
            return true;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_PAGE_UP:
                book.turn(-1); return true;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_PAGE_DOWN:
                book.turn(1); return true;
            case GLFW.GLFW_KEY_BACKSPACE:
                book.back(); return true;
            case GLFW.GLFW_KEY_HOME:
                book.home(); return true;
            default:
                // The inventory key closes the book as well.
                if (minecraft.options.keyInventory.matches(event)) { onClose(); return true; }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        book.close();
    }

    @Override
    public void removed() {
        // Release the cursor and the movement keys, however the screen closes.
        look(false, 0, 0);
        KeyMapping.releaseAll();
        // Close the book if it is still current and not already closing.
        if (HandheldBook.current() == book && !book.closing) book.close();
    }

}
