// Stand-in for coolcatcore's ServerTickEvents: the server's tick hooks.
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.server.MinecraftServer;

/** The host fires {@code END.invoker().onEndTick(server)} at the end of each server tick. */
public final class ServerTickEvents {
    public static final Event<End> END = new Event<>(listeners -> server -> {
        for (End listener : listeners) listener.onEndTick(server);
    });

    private ServerTickEvents() {}

    @FunctionalInterface
    public interface End {
        void onEndTick(MinecraftServer server);
    }
}
