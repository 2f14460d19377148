// Stand-in for coolcatcore's ClientTickEvents: the client's tick hooks.
package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.client.Minecraft;

/** The host fires {@code END.invoker().onEndTick(minecraft)} at the end of each client tick. */
public final class ClientTickEvents {
    public static final Event<End> END = new Event<>(listeners -> minecraft -> {
        for (End listener : listeners) listener.onEndTick(minecraft);
    });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface End {
        void onEndTick(Minecraft minecraft);
    }
}
