package net.lannetra.folios.internal.client;

import net.lannetra.folios.internal.client.screen.BookCache;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/**
 * A millisecond clock that stops while the game is paused.
 */
public final class FoliosClock {

    /** The last wall-clock reading, and the total time spent paused. */
    private static long last = Util.getMillis();
    private static long stopped;

    private FoliosClock() {}

    /** The current time in milliseconds, minus the time spent paused. */
    public static synchronized long millis() {
        BookCache.timed();
        long now = Util.getMillis();
        if (paused()) stopped += now - last;

        last = now;
        return now - stopped;
    }

    /**
     * Whether the game is paused.
     */
    public static boolean paused() {
        return Minecraft.getInstance().isPaused();
    }
}
