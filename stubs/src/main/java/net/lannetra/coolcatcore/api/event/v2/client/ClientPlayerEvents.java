// Stand-in for coolcatcore's ClientPlayerEvents: the local player leaving a world.
package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/** The host fires {@code LEAVE.invoker().onLeave(player)} when the client leaves its world. */
public final class ClientPlayerEvents {
    public static final Event<Leave> LEAVE = new Event<>(listeners -> player -> {
        for (Leave listener : listeners) listener.onLeave(player);
    });

    private ClientPlayerEvents() {}

    @FunctionalInterface
    public interface Leave {
        void onLeave(@Nullable LocalPlayer player);
    }
}
