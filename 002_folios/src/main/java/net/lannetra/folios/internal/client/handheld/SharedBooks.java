package net.lannetra.folios.internal.client.handheld;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosSession;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Shows books held by other players, from the readings the server shares, and the player's own
 * handheld book while the camera is in third person.
 */
public final class SharedBooks {

    /** A reader not heard from for this long is forgotten. */
    private static final long FORGET_MILLIS = 3_000L;

    /** The held book's size in the world. */
    private static final float SIZE = 0.95f;

    /** A copy of another player's book: where it is open, and whether it is shut. */
    private static final class Shared {
        final FoliosReader reader;
        long heard;
        boolean shut;
        float open;
        long drawn;

        Shared(FoliosReader reader, long heard, boolean shut) {
            this.reader = reader;
            this.heard = heard;
            this.shut = shut;
            // Starts fully open or fully shut, as reported.
            this.open = shut ? 0f : 1f;
        }

        /** Moves the openness toward shut or open, a full swing taking 700 ms of drawing. */
        float openNow() {
            long now = Util.getMillis();
            // On the first draw, drawn is still 0, so the book takes no step instead of jumping by
            // the whole clock value. After that, 35 ms between draws gives a step of 35 / 700 =
            // 0.05.
            float step = drawn == 0 ? 0f : (now - drawn) / 700f;
            drawn = now;
            // Openness is clamped to the range 0 to 1 in whichever direction it moves.
            open = shut ? Math.max(0f, open - step) : Math.min(1f, open + step);
            return open;
        }
    }

    private static final Map<Integer, Shared> BOOKS = new HashMap<>();

    private SharedBooks() {
    }

    /**
     * Keeps a copy of the book a reading describes: a new copy when the book differs from the one
     * held, otherwise the new page and shut state.
     */
    public static void receive(FoliosPayloads.SharedReading payload) {
        Minecraft minecraft = Minecraft.getInstance();
        FoliosPayloads.ReadingAt at = payload.at();
        // The player's own book is never kept here; ownBook supplies it instead.
        if (!at.open() || minecraft.player == null || payload.reader() == minecraft.player.getId()) {
            // Closed, no player, or the player's own reading: nothing to keep.
            BOOKS.remove(payload.reader());
            return;
        }
        FoliosReader.Spot spot = new FoliosReader.Spot(at.chapter(), at.page());
        Shared shared = BOOKS.get(payload.reader());
        long now = Util.getMillis();
        // A different book id replaces the copy outright, so no page-turn sound is played for the
        // new copy.
        if (shared == null || !shared.reader.book.id().equals(at.book())) {
            FoliosBook book = FoliosLibrary.book(at.book());
            FoliosSession session = FoliosLibrary.session(at.book());
            if (book == null || session == null) {
                // A book this client does not have cannot be shown.
                BOOKS.remove(payload.reader());
                return;
            }
            FoliosReader reader = new FoliosReader(book, session, null);
            reader.spot = spot;
            BOOKS.put(payload.reader(), new Shared(reader, now, at.shut()));
            return;
        }
        shared.shut = at.shut();
        // The reader only moves, and the sound only plays, when the reported spot differs from the
        // held one.
        if (!spot.equals(shared.reader.spot)) {
            shared.reader.moveAlong(spot);
            // The page turn is heard at the reader.
            Entity reader = minecraft.level != null ? minecraft.level.getEntity(payload.reader()) : null;
            if (reader != null && minecraft.level != null)
                minecraft.level.playLocalSound(reader.getX(), reader.getEyeY(), reader.getZ(),
                        SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7f, 1f, false);
        }
        // Any reading keeps the copy alive, even one that changes nothing, so a reader must report
        // at least every 3 s to stay shown.
        shared.heard = now;
    }

    /** True when a book is shown in this holder's hands. */
    public static boolean isShown(Entity holder) {
        return isShown(holder.getId());
    }

    /** True when a book is shown in the hands of the entity with this id. */
    public static boolean isShown(int holder) {
        return BOOKS.containsKey(holder) || ownBook(holder) != null;
    }

    /**
     * The player's own handheld book, when {@code holder} is the player, the book is not a sketch,
     * and it is open or raised in third person.
     */
    private static @Nullable HandheldBook ownBook(int holder) {
        Minecraft minecraft = Minecraft.getInstance();
        HandheldBook book = HandheldBook.current();
        if (book == null || book.sketch || minecraft.player == null
                || holder != minecraft.player.getId()) return null;
        // In first person the book is drawn by the screen, not in the hands.
        if (minecraft.options.getCameraType().isFirstPerson()) return null;
        if (!book.isOpen() && !book.isRaised()) return null;
        return book;
    }

    /** How open the book in the holder's hands is; fully open when no book is known. */
    public static float openness(int holder) {
        HandheldBook own = ownBook(holder);
        if (own != null) return own.open(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        Shared shared = BOOKS.get(holder);
        // This reads the last drawn openness without advancing it; only submit advances the
        // animation, once per draw.
        return shared != null ? shared.open : 1f;
    }

    /** How high the held book stands, in player-local space. */
    private static final float HELD_UP = 1.2f;
    /** How far ahead the held book stands, in player-local space. */
    private static final float HELD_AHEAD = 0.7f;
    /** How much lower a crouching player's book stands. */
    private static final float CROUCHED = 0.2f;
    /** How far the held book is tilted, in degrees. */
    private static final float LEAN = 50f;

    /** How far the arms turn inward while the book is shut, in radians. */
    private static final float SHUT_IN = (float) Math.atan(0.2608320116996765);

    /** Poses both arms holding the book, turning them inward as it shuts. */
    public static void holdArms(ModelPart right, ModelPart left, boolean crouching, float open) {
        float pitch = crouching ? -0.88f : -1.05f;
        float swing = CoverModel.swing(open);
        // Smoothstep of the swing: at 0 the arms turn in by the full SHUT_IN, at 1 not at all, and
        // at 0.5 by half.
        float in = SHUT_IN * (1f - swing * swing * (3f - 2f * swing));
        right.xRot = pitch;
        // The arms turn by equal and opposite amounts so they mirror each other.
        right.yRot = -in;
        right.zRot = 0f;
        left.xRot = pitch;
        left.yRot = in;
        left.zRot = 0f;
    }

    /** Forgets every shared book. */
    public static void clear() {
        BOOKS.clear();
    }

    /**
     * Drops readers not heard from lately or no longer present, and turns the remaining readers'
     * bodies toward their heads.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (BOOKS.isEmpty()) return;
        long now = Util.getMillis();
        BOOKS.entrySet().removeIf(entry -> {
            // With no level loaded, every entry is dropped.
            if (now - entry.getValue().heard > FORGET_MILLIS || minecraft.level == null)
                return true;
            Entity shown = minecraft.level.getEntity(entry.getKey());
            // Only a client player that is still present keeps its book.
            return !(shown instanceof AbstractClientPlayer player) || player.isRemoved();
        });
        // The level is not null here, because removeIf empties the map whenever it is.
        for (int id : BOOKS.keySet()) {
            if (minecraft.level.getEntity(id) instanceof AbstractClientPlayer player)
                player.setYBodyRot(Mth.rotLerp(0.5f, player.yBodyRot, player.getYHeadRot()));
        }
    }

    /** Draws the book held by the player this render state belongs to, if one is shown. */
    public static void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        Shared shared = BOOKS.get(state.id);
        HandheldBook own = ownBook(state.id);
        // When own is null, shared is not null past this check, so shared.reader below is reached
        // only with a copy present.
        if ((shared == null && own == null) || state.isInvisible) return;
        // The player's own book wins over any shared copy.
        FoliosReader reader = own != null ? own : shared.reader;
        float open = own != null
                ? own.open(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false))
                : shared.openNow();
        pose.pushPose();
        // Player-local space, facing the body and scaled with the player.
        pose.mulPose(Axis.YP.rotationDegrees(-state.bodyRot));
        pose.scale(state.scale, state.scale, state.scale);
        // Held up ahead of the player, lower while crouching.
        pose.translate(0f, HELD_UP - (state.isCrouching ? CROUCHED : 0f), HELD_AHEAD);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.mulPose(Axis.XP.rotationDegrees(-LEAN));
        // Y is negated, which flips the drawing's vertical axis in the pose.
        pose.scale(0.002188188f, -0.002188188f, 0.002188188f);
        // After the flipped scale, this moves the drawing up by 90 × 0.002188188 ≈ 0.197 in the
        // held space.
        pose.translate(0f, -90f, 0f);
        HandheldRenderer.drawShared(pose, collector, state.lightCoords, reader, open);
        pose.popPose();
    }
}
