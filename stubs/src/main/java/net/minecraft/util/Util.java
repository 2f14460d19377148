// Stand-in for Minecraft's Util: assorted helpers.
package net.minecraft.util;

public final class Util {
    /** The host's clock: it moves only when the host ticks, so that a run goes the same way every time. */
    private static long millis;

    private Util() {}

    /** Milliseconds of the game's monotonic clock. */
    public static synchronized long getMillis() {
        return millis;
    }

    /** Moves the clock on; for the host, 50 ms a tick. */
    public static synchronized void advance(long by) {
        millis += by;
    }
}
