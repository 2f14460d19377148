// Stand-in for coolcatcore's ReloadListeners: the data-pack reload listeners mods add, run by the host.
package net.lannetra.coolcatcore.api.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Kept by id in the order added; the host runs {@link #server()} on each data-pack reload. */
public final class ReloadListeners {
    private static final Map<Identifier, PreparableReloadListener> SERVER = new LinkedHashMap<>();

    private ReloadListeners() {}

    public static synchronized void registerServer(Identifier id, PreparableReloadListener listener) {
        if (SERVER.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("A server reload listener " + id + " is already registered");
    }

    /** The server's reload listeners by id, in the order registered; for the host. */
    public static synchronized Map<Identifier, PreparableReloadListener> server() {
        return new LinkedHashMap<>(SERVER);
    }
}
