package net.lannetra.folios.internal.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.mixin.client.ClientAdvancementsAccessor;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.Identifier;

/**
 * The player's completed advancements, as the reader sees them. Fed by the
 * server's payloads; until the server has been heard from, the vanilla client
 * advancements answer instead.
 **/
public final class FoliosProgress {
    private static final Set<Identifier> DONE = new HashSet<>();

    private static boolean heard;

    /**
     * Bumped whenever the goals change, so a book open in the reader knows its
     * unlock state has gone stale
     **/
    private static int version;

    private FoliosProgress() {}

    public static int version() {
        return version;
    }

    /** Marks the unlock state as changed **/
    public static void changed() {
        version++;
    }

    public static synchronized void receive(FoliosPayloads.Advancements payload) {
        if (payload.reset())
            DONE.clear();

        DONE.addAll(payload.done());
        payload.undone().forEach(DONE::remove);
        heard = true;
        version++;
    }

    /** Forgets everything heard, so the next world starts fresh **/
    public static synchronized void reset() {
        DONE.clear();
        heard = false;
        version++;
    }

    /**
     * Whether the current server has sent its advancement record, i.e. runs the
     * mod
     **/
    public static synchronized boolean serverHasGuides() {
        return heard;
    }

    /**
     * Named flags, each read through its supplier. A flag with no supplier
     * reads false.
     **/
    private static final Map<String, BooleanSupplier> FLAGS = new ConcurrentHashMap<>();

    /** Publishes a flag's value supplier **/
    public static void setFlag(String flag, BooleanSupplier value) {
        FLAGS.put(flag, value);
        version++;
    }

    /** Reads a flag; a leading ! negates it **/
    public static boolean flag(String flag) {
        boolean not = flag.startsWith("!");
        BooleanSupplier value = FLAGS.get(not ? flag.substring(1) : flag);
        boolean on = value != null && value.getAsBoolean();
        return not != on;
    }

    /**
     * Whether an advancement is done -- from the server's record once heard,
     * otherwise from the vanilla client advancements
     **/
    public static synchronized boolean isDone(Identifier advancement) {
        if (heard)
            return DONE.contains(advancement);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null)
            return false;

        ClientAdvancements advancements = minecraft.getConnection().getAdvancements();
        AdvancementNode node = advancements.getTree().get(advancement);
        if (node == null)
            return false;

        AdvancementProgress progress = ((ClientAdvancementsAccessor) advancements)
                .folios$progress().get(node.holder());

        return progress != null && progress.isDone();
    }
}
