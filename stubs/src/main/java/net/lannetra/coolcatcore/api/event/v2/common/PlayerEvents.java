// Stand-in for coolcatcore's PlayerEvents: players joining and leaving the server.
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.world.entity.player.Player;

/** The host fires {@code JOIN.invoker().onJoin(player)} once the player is in, and LEAVE as they go. */
public final class PlayerEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> player -> {
        for (Join listener : listeners) listener.onJoin(player);
    });

    public static final Event<Leave> LEAVE = new Event<>(listeners -> player -> {
        for (Leave listener : listeners) listener.onLeave(player);
    });

    private PlayerEvents() {}

    @FunctionalInterface
    public interface Join {
        void onJoin(Player player);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(Player player);
    }
}
