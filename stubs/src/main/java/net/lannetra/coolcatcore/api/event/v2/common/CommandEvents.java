// Stand-in for coolcatcore's CommandEvents: registering server commands.
package net.lannetra.coolcatcore.api.event.v2.common;

import com.mojang.brigadier.CommandDispatcher;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;

/** The host fires {@code REGISTER.invoker().register(dispatcher, registries, selection)} when it builds its commands. */
public final class CommandEvents {
    public static final Event<Register> REGISTER = new Event<>(listeners -> (dispatcher, registries, selection) -> {
        for (Register listener : listeners) listener.register(dispatcher, registries, selection);
    });

    private CommandEvents() {}

    /** Which kind of server the commands are for. */
    public enum Selection { ALL, DEDICATED, INTEGRATED }

    @FunctionalInterface
    public interface Register {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, HolderLookup.Provider registries, Selection selection);
    }
}
