package net.lannetra.folios.internal.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.mixin.client.ClientAdvancementsAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Client view of the advancements the player has earned and of custom flags.
 * <p>
 * Once the server has sent its advancement payload, that set is used; before then the
 * client's own advancement tree is read. Flags are registered with {@link #setFlag}
 * and queried with {@link #flag}, where a leading {@code !} negates. The version counts
 * every change, so cached layouts can tell when they are stale.
 */
public final class GuideProgress {
    private static final Set<Identifier> DONE = new HashSet<>();

    private static final Map<String, BooleanSupplier> FLAGS =
            new ConcurrentHashMap<>();

    private static boolean heard;

    private static int version;

    private GuideProgress() {
    }

    /** Bumps whenever the advancements or flags change. */
    public static int version() {
        return version;
    }

    /** Invalidates the cached layouts wholesale. */
    public static void changed() {
        version++;
    }

    /** Applies an advancement payload from the server. */
    public static synchronized void receive(GuidePayloads.Advancements payload) {
        if (payload.reset()) {
            DONE.clear();
        }
        DONE.addAll(payload.done());
        payload.undone().forEach(DONE::remove);
        heard = true;
        version++;
    }

    /** Forgets the mirror; reads fall back to the client's own copy until the server speaks again. */
    public static synchronized void reset() {
        DONE.clear();
        heard = false;
        version++;
    }

    /** Whether the server has sent its advancements this session. */
    public static synchronized boolean serverHasGuides() {
        return heard;
    }

    /**
     * Registers a named condition. The supplier is asked each time the flag is queried.
     */
    public static void setFlag(String flag, BooleanSupplier value) {
        FLAGS.put(flag, value);
        version++;
    }

    /**
     * Whether the flag holds at the moment, {@code !} before it inverts; an undefined
     * flag reads as not held.
     */
    public static boolean flag(String flag) {
        boolean not = flag.startsWith("!");
        var value = FLAGS.get(not ? flag.substring(1) : flag);
        var on = value != null && value.getAsBoolean();
        return not != on;
    }

    /** Whether the player has earned the advancement. */
    public static synchronized boolean isDone(Identifier advancement) {
        if (heard) {
            return DONE.contains(advancement);
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return false;
        }
        var advancements = minecraft.getConnection().getAdvancements();
        var node = advancements.getTree().get(advancement);
        if (node == null) {
            return false;
        }
        var progress = ((ClientAdvancementsAccessor) advancements).folios$progress().get(node.holder());
        return progress != null && progress.isDone();
    }
}
