package net.lannetra.folios.internal.client.handheld;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.client.GuideReader;
import net.lannetra.folios.internal.client.GuideSession;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.screen.GuideBar;
import net.lannetra.folios.internal.client.screen.GuideScreen;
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
 * A guide held in the player's hands.
 *
 * <p>The book rises, then opens. Both are ticked values kept together with their value of the
 * previous tick, so a frame draws them interpolated by the partial tick.
 *
 * <p>While the book is held the camera is switched to first person, and the view that was there
 * is given back when the book goes.
 *
 * <p>A sketch only plays the rise in the hand: once it is open a {@link GuideScreen} takes over,
 * and the book is put away when that screen goes. Otherwise the book is read in the hand through
 * a {@link HandheldScreen}.
 *
 * <p>The server is told whether the book is being read and which page it shows.
 */
public final class HandheldBook extends GuideReader {

    /** How many ticks the book takes to come all the way up, or all the way down. */
    static final float RAISE_TICKS = 8;
    /** How many ticks the pages take to open. */
    static final float OPEN_TICKS = 14;

    /** The one book in hand, if there is one. */
    private static @Nullable HandheldBook current;

    /** Which hand holds it, or {@code null} when no hand does. */
    final @Nullable InteractionHand hand;
    /** A sketch: only the rise is shown here, then a {@link GuideScreen} takes over. */
    final boolean sketch;
    /** Whether the {@link GuideScreen} of a sketch has been opened. */
    private boolean screenShown;
    /** How the camera is to be given back, or {@code null} if it was never taken. */
    private @Nullable CameraType camera;

    /** How far the book is raised, 0 to 1, and its value last tick. */
    private float raise, raiseO;
    /** How far the book is open, 0 to 1, and its value last tick. */
    private float open, openO;
    boolean closing;
    /** Whether the cover is shut over the pages. */
    private boolean shut;
    /** The hit areas of each page, filled in when it is drawn. */
    final List<AbstractPainter.Hit> leftHits = new ArrayList<>(), rightHits = new ArrayList<>();
    /** Where the pointer is on each page, or {@code NaN} when it is not on that page. */
    float[] leftPointer = {Float.NaN, Float.NaN}, rightPointer = {Float.NaN, Float.NaN};
    /** What the pointer is resting on, for the tooltip. */
    @Nullable List<Component> tooltip;
    /** Each page's transform of that frame, so the cursor can be mapped back onto it. */
    final Matrix4f leftClip = new Matrix4f(), rightClip = new Matrix4f();

    /** Whether the pages were laid out this frame. */
    boolean placed;

    /** The guide bar drawn with the book, if any. */
    @Nullable GuideBar bar;
    /** The hit areas of the bar. */
    final List<AbstractPainter.Hit> barHits = new ArrayList<>();
    /** Where the pointer is on the bar. */
    float[] barPointer = {Float.NaN, Float.NaN};
    /** The bar's transform of that frame. */
    final Matrix4f barClip = new Matrix4f();
    /** Whether the bar was laid out this frame. */
    boolean barPlaced;
    long openSince;
    /** The spot last sent to the server, and whether the book was shut then. */
    private GuideReader.@Nullable Spot shared;
    private boolean sharedShut;
    /** Whether the server has been told this book is being read. */
    private boolean marked;

    private HandheldBook(GuideBook book, GuideSession session, GuideBook.@Nullable Location at,
                         @Nullable InteractionHand hand, boolean sketch) {
        super(book, session, at, hand);
        this.hand = hand;
        this.sketch = sketch;
    }

    /**
     * Raises a sketch of the guide in the given hand; its {@link GuideScreen} opens once it is up.
     * Without a hand or a player, or while a book is already held, the screen opens at once.
     */
    public static void openScreen(GuideBook book, GuideSession session, GuideBook.@Nullable Location at,
                                  @Nullable InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();

        if (hand == null || minecraft.player == null || current != null) {
            minecraft.setScreen(new GuideScreen(book, session, at, hand));
            return;
        }

        HandheldBook opened = new HandheldBook(book, session, at, hand, true);
        if (!minecraft.options.getCameraType().isFirstPerson()) {
            opened.camera = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        current = opened;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8F, 0.8F));
    }

    /** The book in hand, if there is one. */
    public static @Nullable HandheldBook current() {
        return current;
    }

    /**
     * Opens the book in hand, taking over from a book that is already held.
     */
    public static void open(GuideBook book, GuideSession session, GuideBook.@Nullable Location at,
                            @Nullable InteractionHand hand) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;

        HandheldBook previous = current;
        HandheldBook opened = new HandheldBook(book, session, at, hand, false);
        // The camera to give back is the one taken by the first book.
        opened.camera = previous != null ? previous.camera : null;
        if (opened.camera == null && !minecraft.options.getCameraType().isFirstPerson()) {
            opened.camera = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Without a place to open at, the book starts shut unless it was last left open.
        opened.shut = at == null && !opened.memory.leftOpen();
        current = opened;

        // The server already knows about the reading when one book takes over from another.
        if (previous != null) {
            opened.marked = previous.marked;
        }

        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.8F, 0.8F));
        minecraft.setScreen(new HandheldScreen(opened));
    }

    /** Advances the book in hand by one tick. */
    public static void tick() {
        HandheldBook book = current;
        if (book == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or a level there is nothing to hold the book.
        if (minecraft.player == null || minecraft.level == null) {
            book.finish();
            return;
        }

        book.raiseO = book.raise;
        book.openO = book.open;

        if (book.closing) {
            // The pages close first; the book is lowered once they are mostly shut.
            book.open = Math.max(0, book.open - 0.1F);
            if (book.open < 0.35F) {
                book.raise = Math.max(0, book.raise - 1 / RAISE_TICKS);
            }
            if (book.raise <= 0 && book.raiseO <= 0) {
                book.finish();
            }
        } else {
            book.raise = Math.min(1, book.raise + 1 / RAISE_TICKS);
            if (book.shut) {
                book.open = Math.max(0, book.open - 0.08571429F);
            } else if (book.raise > 0.6F) {
                // The pages start to open once the book is mostly up.
                book.open = Math.min(1, book.open + 0.071428575F);
                if (book.open >= 1 && book.openO < 1) {
                    book.reveal();
                }
            }
        }
        if (book.sketch) book.tickScreen(minecraft);
        book.mark();
        book.share();
    }

    /**
     * For a sketch: opens its {@link GuideScreen} once the book is open, follows the spot read
     * there, and puts the book away when another screen takes over.
     */
    private void tickScreen(Minecraft minecraft) {
        if (closing) return;

        if (!screenShown) {
            if (open >= 1) {
                screenShown = true;
                minecraft.setScreen(new GuideScreen(book, session, here(), hand));
            } else if (minecraft.screen != null) {
                // Another screen opened before the book was up.
                close();
            }
            return;
        }

        // Search results are not kept as the reading spot.
        if (minecraft.screen instanceof GuideScreen screen) {
            GuideReader.Spot reading = screen.reader().spot;
            if (!reading.chapter().startsWith("search:")) spot = reading;
        }
        else close();
    }

    /** Tells the server whether the book is lying open in hand. */
    private void mark() {
        if (hand == null) return;
        boolean lying = isOpen() || (sketch && open >= 1 && !closing);
        if (lying == marked) return;
        marked = lying;
        Network.sendToServer(lying
                ? new GuidePayloads.Reading(true, hand.ordinal())
                : new GuidePayloads.Reading(false, -1));
    }

    /** Tells the server which page the held book shows, whenever that changes. */
    private void share() {
        if (hand == null) return;
        boolean held = isOpen() || isRaised();
        Spot now = held ? spot : null;
        boolean shut = held && !isOpen();
        // Chapters too long to send are not shared.
        if (now != null && now.chapter().length() > 200) return;
        if (Objects.equals(now, shared) && shut == sharedShut) return;
        shared = now;
        sharedShut = shut;
        Network.sendToServer(now != null
                ? new GuidePayloads.ReadingAt(true, book.id(), now.chapter(), now.page(), shut)
                : new GuidePayloads.ReadingAt(false, GuidePayloads.NO_BOOK, "", 0, false));
    }

    // Interpolated between the ticks that move them.

    float raise(float partialTick) {
        return Mth.lerp(partialTick, raiseO, raise);
    }

    float open(float partialTick) {
        return Mth.lerp(partialTick, openO, open);
    }

    /** Whether the book is open and can be read. */
    boolean isOpen() {
        return open >= 1 && !closing && !shut;
    }

    /** Whether the cover is shut and the book is not being put away. */
    boolean isShut() {
        return shut && !closing;
    }

    /** Whether the book is fully raised and not being put away. */
    boolean isRaised() {
        return raise >= 1 && !closing;
    }

    /** Opens a shut cover. */
    void openCover() {
        if (!shut || closing) return;
        shut = false;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.9F, 0.9F));
    }

    /** Shuts the cover over the pages. */
    public void shut() {
        if (shut || closing) return;
        shut = true;
        flip = null;
        save();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.75F, 0.9F));
    }

    @Override
    protected boolean revealHeld() {
        return !sketch && (open < 1 || shut);
    }

    /** The pages only turn while the book is open. */
    @Override
    protected boolean canMove() {
        return isOpen();
    }

    /**
     * Starts putting the book away: the pages close, the book is lowered, and then it is finished.
     */
    void close() {
        if (closing) return;
        // Remembered so the next book opened without a place starts the same way.
        if (!sketch) memory.setLeftOpen(isOpen());
        closing = true;
        save();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.7F, 0.8F));
    }

    /** The book is gone: the server is told, and the camera and the screen are given back. */
    private void finish() {
        if (current != this) return;
        current = null;
        save();
        // The book is no longer being read.
        if (hand != null && marked) {
            Network.sendToServer(new GuidePayloads.Reading(false, -1));
        }
        marked = false;
        shared = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (camera != null) minecraft.options.setCameraType(camera);
        if (minecraft.screen instanceof HandheldScreen) minecraft.setScreen(null);
    }

    /** Ends the book in hand at once. */
    public static void drop() {
        if (current != null) current.finish();
    }
}
