package net.lannetra.folios.internal.client.handheld;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.client.GuideLibrary;
import net.lannetra.folios.internal.client.GuideReader;
import net.lannetra.folios.internal.client.GuideSession;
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
 * Guides held open by other players, as the client hears of them: which book each player is
 * reading and at which spot, and the drawing of those books (and the player's own, outside first
 * person) on player models.
 */
public final class SharedBooks {
    /** Silence this long and the player is forgotten. */
    private static final long FORGET_MILLIS = 3000;

    /** One player's reading: the reader, when it was last heard of, and the open/shut state. */
    private static final class Shared {
        final GuideReader reader;
        long heard;
        boolean shut;
        float open;
        long drawn;

        Shared(GuideReader reader, long heard, boolean shut) {
            this.reader = reader;
            this.heard = heard;
            this.shut = shut;
            open = shut ? 0.0F : 1.0F;
        }

        /** Step toward open or shut by however much wall time has passed since the last draw. */
        float openNow() {
            long now = Util.getMillis();
            float step = drawn == 0 ? 0.0F : (now - drawn) / 700.0F;
            drawn = now;
            open = shut ? Math.max(0.0F, open - step) : Math.min(1.0F, open + step);
            return open;
        }
    }

    private static final Map<Integer, Shared> BOOKS = new HashMap<>();

    private SharedBooks() {
    }

    public static void receive(GuidePayloads.SharedReading payload) {
        Minecraft minecraft = Minecraft.getInstance();
        GuidePayloads.ReadingAt at = payload.at();
        if (!at.open() || minecraft.player == null
                || payload.reader() == minecraft.player.getId()) {
            BOOKS.remove(payload.reader());
            return;
        }
        GuideReader.Spot spot = new GuideReader.Spot(at.chapter(), at.page());
        Shared shared = BOOKS.get(payload.reader());
        long now = Util.getMillis();
        if (shared != null && shared.reader.book.id().equals(at.book())) {
            shared.shut = at.shut();
            if (!spot.equals(shared.reader.spot)) {
                shared.reader.moveAlong(spot);
                // A page turned by another player is heard at that player.
                Entity reader = minecraft.level != null
                        ? minecraft.level.getEntity(payload.reader()) : null;
                if (reader != null && minecraft.level != null)
                    minecraft.level.playLocalSound(reader.getX(), reader.getEyeY(), reader.getZ(),
                            SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 1.0F, false);
            }
            shared.heard = now;
            return;
        }
        GuideBook book = GuideLibrary.book(at.book());
        GuideSession session = GuideLibrary.session(at.book());
        if (book == null || session == null) {
            // The guide cannot be drawn here: forget the reading.
            BOOKS.remove(payload.reader());
            return;
        }
        GuideReader reader = new GuideReader(book, session, null);
        reader.spot = spot;
        BOOKS.put(payload.reader(), new Shared(reader, now, at.shut()));
    }

    /** Is a guide shown on {@code holder}'s hands right now? */
    public static boolean isShown(Entity holder) {
        return isShown(holder.getId());
    }

    /** Same answer, keyed by entity id - for render states that carry one and not the entity. */
    public static boolean isShown(int holder) {
        return BOOKS.containsKey(holder) || ownBook(holder) != null;
    }

    /** The player's own book, if {@code holder} is the player and the book is drawn on the model. */
    private static @Nullable HandheldBook ownBook(int holder) {
        Minecraft minecraft = Minecraft.getInstance();
        HandheldBook book = HandheldBook.current();
        if (book == null || book.sketch || minecraft.player == null
                || holder != minecraft.player.getId()) return null;
        // In first person the own book is not drawn on the model.
        if (minecraft.options.getCameraType().isFirstPerson()) return null;
        return book.isOpen() || book.isRaised() ? book : null;
    }

    private static final float SHUT_IN = (float) Math.atan(0.2608320116996765);

    /**
     * How far the book is open on {@code holder}'s hands, 0 to 1 - own book and shared alike.
     */
    public static float openness(int holder) {
        HandheldBook own = ownBook(holder);
        if (own != null) return own.open(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        Shared shared = BOOKS.get(holder);
        return shared != null ? shared.open : 1.0F;
    }

    /**
     * Pose the arms holding the book: raised in front, turned inward while the book is shut and
     * outward as it opens by {@code open}.
     */
    public static void holdArms(ModelPart right, ModelPart left, boolean crouching, float open) {
        float pitch = crouching ? -0.88F : -1.05F;
        float swing = CoverModel.swing(open);
        float in = SHUT_IN * (1.0F - swing * swing * (3.0F - 2.0F * swing));
        right.xRot = pitch;
        right.yRot = -in;
        right.zRot = 0.0F;
        left.xRot = pitch;
        left.yRot = in;
        left.zRot = 0.0F;
    }

    /** Forget everyone. */
    public static void clear() {
        BOOKS.clear();
    }

    /** Once a tick: drop anyone gone quiet or no longer present as a player. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (BOOKS.isEmpty()) return;
        long now = Util.getMillis();
        BOOKS.entrySet().removeIf(entry -> now - entry.getValue().heard > FORGET_MILLIS
                || minecraft.level == null
                || !(minecraft.level.getEntity(entry.getKey()) instanceof AbstractClientPlayer player)
                || player.isRemoved());
        // Readers turn their body toward where their head faces.
        for (int id : BOOKS.keySet())
            if (minecraft.level.getEntity(id) instanceof AbstractClientPlayer player)
                player.setYBodyRot(Mth.rotLerp(0.5F, player.yBodyRot, player.getYHeadRot()));
    }

    /** Draw the held guide in front of the avatar. */
    public static void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        Shared shared = BOOKS.get(state.id);
        HandheldBook own = ownBook(state.id);
        if ((shared == null && own == null) || state.isInvisible) return;
        GuideReader reader = own != null ? own : shared.reader;
        float open = own != null
                ? own.open(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false))
                : shared.openNow();
        // Into the avatar's body space, then scaled down to the book's page pixels.
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-state.bodyRot));
        pose.scale(state.scale, state.scale, state.scale);
        // Held up in front of the player, a little lower while crouching.
        pose.translate(0.0F, 1.2F - (state.isCrouching ? 0.2F : 0.0F), 0.7F);
        pose.rotate(Axis.YP.rotationDegrees(180.0F));
        pose.rotate(Axis.XP.rotationDegrees(-50.0F));
        pose.scale(0.002188188F, -0.002188188F, 0.002188188F);
        pose.translate(0.0F, -90.0F, 0.0F);
        HandheldRenderer.drawShared(pose, collector, state.lightCoords, reader, open);
        pose.popPose();
    }
}
