// Stand-in for coolcatcore's ClientChatEvents: the client's hook on chat messages as they arrive.
package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.network.chat.Component;

/**
 * The host fires {@code RECEIVE.invoker().onReceive(message)} for each chat message the client receives, and
 * shows what it returns: each listener gets the message as the one before left it.
 */
public final class ClientChatEvents {
    public static final Event<Receive> RECEIVE = new Event<>(listeners -> message -> {
        Component shown = message;
        for (Receive listener : listeners) shown = listener.onReceive(shown);
        return shown;
    });

    private ClientChatEvents() {}

    @FunctionalInterface
    public interface Receive {
        Component onReceive(Component message);
    }
}
