// Stand-in for coolcatcore's ClientCommandEvents: registering client-side commands, and their error messages.
package net.lannetra.coolcatcore.api.event.v2.client;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;

/**
 * The host fires {@code REGISTER.invoker().register(dispatcher, registries)} with its client command
 * dispatcher and runs commands on it with a {@link Source}. Errors the commands send are kept
 * for the host to read with {@link #errors()}.
 */
public final class ClientCommandEvents {
    public static final Event<Register> REGISTER = new Event<>(listeners -> (dispatcher, registries) -> {
        for (Register listener : listeners) listener.register(dispatcher, registries);
    });

    private static final List<Component> ERRORS = new ArrayList<>();

    private ClientCommandEvents() {}

    /** Shows an error to the local player; here it is kept in {@link #errors()}. */
    public static synchronized void sendError(Component message) {
        ERRORS.add(message);
    }

    /** The errors sent so far, oldest first; for the host. */
    public static synchronized List<Component> errors() {
        return List.copyOf(ERRORS);
    }

    /** Forgets the errors sent so far; for the host. */
    public static synchronized void clearErrors() {
        ERRORS.clear();
    }

    /** Who runs a client command: the local player. */
    public static final class Source {
    }

    @FunctionalInterface
    public interface Register {
        void register(CommandDispatcher<Source> dispatcher, HolderLookup.Provider registries);
    }
}
