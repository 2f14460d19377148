package net.lannetra.folios.internal.client.handheld;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosSession;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.screen.FoliosBar;
import net.lannetra.folios.internal.client.screen.FoliosScreen;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * A guide held in hand: it is raised, its cover opens, and the camera is switched
 * to first person while it is up, then restored when it is put away.
 */
public final class HandheldBook extends FoliosReader {
    /** Ticks to lift the book to reading height, and sink it back. */
    static final float RAISE_TICKS = 8f;
    /** Ticks for the cover to open. */
    static final float OPEN_TICKS = 14f;

    private static @Nullable HandheldBook current;

    final @Nullable InteractionHand hand;
    /** True when the book only animates and the reading happens on a {@link FoliosScreen}. */
    final boolean sketch;

    private boolean screenShown;
    private @Nullable CameraType camera;

    /** Lift: 0 = at rest, 1 = at reading height. */
    private float raise, raiseO;
    /** Open: 0 = closed, 1 = fully open. */
    private float open, openO;
    boolean closing;
    private boolean shut;

    final List<AbstractPainter.Hit> leftHits = new ArrayList<>();
    final List<AbstractPainter.Hit> rightHits = new ArrayList<>();
    float[] leftPointer = {Float.NaN, Float.NaN}, rightPointer = {Float.NaN, Float.NaN};
    @Nullable List<Component> tooltip;
    @Nullable FoliosPopup popup;
    final Matrix4f leftClip = new Matrix4f(), rightClip = new Matrix4f();
    boolean placed;
    @Nullable FoliosBar bar;
    final List<AbstractPainter.Hit> barHits = new ArrayList<>();
    float[] barPointer = {Float.NaN, Float.NaN};
    final Matrix4f barClip = new Matrix4f();
    boolean barPlaced;
    long openSince;

    /** The place last sent to the server, so it is only re-sent when it changes. */
    private FoliosReader.@Nullable Spot shared;
    private boolean sharedShut;
    private boolean marked;

    private HandheldBook(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location start,
                         @Nullable InteractionHand hand, boolean sketch) {
        super(book, session, start, hand);
        this.hand = hand;
        this.sketch = sketch;
    }

    /**
     * Raises the book in hand before showing the reading screen; without a hand, a
     * player, or with a book already up, the screen opens directly.
     */
    public static void openScreen(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location start, @Nullable InteractionHand hand) {
        var minecraft = Minecraft.getInstance();
        if (hand != null && minecraft.player != null && current == null) {
            var open = new HandheldBook(book, session, start, hand, true);
            if (!minecraft.options.getCameraType().isFirstPerson()) {
                open.camera = minecraft.options.getCameraType();
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            current = open;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.8f));
            return;
        }
        minecraft.gui.setScreen(new FoliosScreen(book, session, start, hand));
    }

    public static @Nullable HandheldBook current() {
        return current;
    }

    /** Sets the guide in your hands and opens the handheld screen for it. */
    public static void open(FoliosBook book, FoliosSession session, FoliosBook.@Nullable Location start, @Nullable InteractionHand hand) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        var kept = current;
        var open = new HandheldBook(book, session, start, hand, false);
        open.camera = kept != null ? kept.camera : null;
        if (open.camera == null && !minecraft.options.getCameraType().isFirstPerson()) {
            open.camera = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // without a place to open at, the cover stays as it was last left
        open.shut = start == null && !open.memory.leftOpen();
        current = open;
        // The mark carries over in the same hand; opened again out of the hand, the book is no longer read there.
        if (kept != null && kept.hand == open.hand) open.marked = kept.marked;
        else if (kept != null && kept.marked) Network.sendToServer(new FoliosPayloads.Reading(false, -1));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8f, 0.8f));
        minecraft.gui.setScreen(new HandheldScreen(open));
    }

    public static void tick() {
        var held = current;
        if (held == null) return;
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            held.finish();
            return;
        }
        held.raiseO = held.raise;
        held.openO = held.open;
        if (held.closing) {
            held.open = Math.max(0f, held.open - 0.1f);
            // the cover closes first, then the book comes down
            if (held.open < 0.35f) held.raise = Math.max(0f, held.raise - 1f / RAISE_TICKS);
            if (held.raise <= 0f && held.raiseO <= 0f) held.finish();
        } else {
            held.raise = Math.min(1f, held.raise + 1f / RAISE_TICKS);
            if (held.shut) {
                held.open = Math.max(0f, held.open - 0.08571429f);
            } else if (held.raise > 0.6f) {
                held.open = Math.min(1f, held.open + 1f / OPEN_TICKS);
                if (held.open >= 1f && held.openO < 1f) held.reveal();
            }
        }
        if (held.sketch) held.tickScreen(minecraft);
        held.mark();
        held.share();
    }

    private void tickScreen(Minecraft minecraft) {
        if (closing) return;
        if (!screenShown) {
            if (open >= 1f) {
                screenShown = true;
                minecraft.gui.setScreen(new FoliosScreen(book, session, here(), hand));
            } else if (minecraft.gui.screen() != null) {
                close(); // something else took the screen before it ever opened
            }
            return;
        }
        if (minecraft.gui.screen() instanceof FoliosScreen screen) {
            var place = screen.reader().spot;
            // a search is not a place: never the held book's mark
            if (!place.chapter().startsWith("search:")) spot = place;
        } else {
            close(); // the reading screen was closed or replaced
        }
    }

    /** Lets the server know a book is open in hand while it is readable. */
    private void mark() {
        if (hand == null) return;
        boolean on = isOpen() || sketch && open >= 1f && !closing;
        if (on == marked) return;
        marked = on;
        Network.sendToServer(on ? new FoliosPayloads.Reading(true, hand.ordinal())
                : new FoliosPayloads.Reading(false, -1));
    }

    /** Sends the place being read to the server whenever it changes. */
    private void share() {
        if (hand == null) return;
        boolean on = isOpen() || isRaised();
        var at = on ? spot : null;
        boolean shut = on && !isOpen();
        if (at != null && at.chapter().length() > 200) return;
        if (Objects.equals(at, shared) && shut == sharedShut) return;
        shared = at;
        sharedShut = shut;
        Network.sendToServer(at != null
                ? new FoliosPayloads.ReadingAt(true, book.id(), at.chapter(), at.page(), shut)
                : new FoliosPayloads.ReadingAt(false, FoliosPayloads.NO_BOOK, "", 0, false));
    }

    float raise(float partial) { return Mth.lerp(partial, raiseO, raise); }
    float open(float partial) { return Mth.lerp(partial, openO, open); }

    boolean isOpen() { return open >= 1f && !closing && !shut; }

    /** Held with the cover shut. */
    boolean isShut() { return shut && !closing; }

    /** Fully lifted to reading height. */
    boolean isRaised() { return raise >= 1f && !closing; }

    /** Opens the cover of a book held shut. */
    void openCover() {
        if (shut && !closing) {
            shut = false;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.9f, 0.9f));
        }
    }

    /** Closes the cover while keeping the book raised. */
    public void shut() {
        if (shut || closing) return;
        shut = true;
        flip = null; // a page turn in progress is dropped
        save();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.75f, 0.9f));
    }

    @Override
    protected boolean revealHeld() {
        return !sketch && (open < 1f || shut);
    }

    @Override
    protected boolean canMove() {
        return isOpen();
    }

    /**
     * Once a sketch has shown its screen, the screen's reader keeps the place; this book's own, older copy of a
     * stack's memory must not be saved over it.
     */
    @Override
    public void save() {
        if (!screenShown) super.save();
    }

    /** Starts coming down, saving your place one last time. */
    void close() {
        if (closing) return;
        if (!sketch) memory.setLeftOpen(isOpen());
        closing = true;
        save();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.7f, 0.8f));
    }

    private void finish() {
        if (current != this) return;
        current = null;
        save();
        if (hand != null && marked) {
            Network.sendToServer(new FoliosPayloads.Reading(false, -1));
        }
        marked = false;
        shared = null;
        var minecraft = Minecraft.getInstance();
        if (camera != null) minecraft.options.setCameraType(camera);
        if (minecraft.gui.screen() instanceof HandheldScreen) minecraft.gui.setScreen(null);
    }

    /** Puts the held book away at once, without the closing animation. */
    public static void drop() {
        if (current != null) current.finish();
    }
}
