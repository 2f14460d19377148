package net.lannetra.folios.api.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The sources an objective can be counted in that nothing on the client knows about by itself — a
 * mana pool, a charge count — so another mod's data reaches an objective by being registered here
 * under the id the objective names.
 *
 * <p>A source answers one question, as a float: how much of this does the player have. If nothing
 * is registered for an id, objectives naming it read as no progress.
 */
public final class FoliosObjectives {
    private FoliosObjectives() {
    }

    private static final Map<Identifier, Source> SOURCES = new ConcurrentHashMap<>();

    public static void register(Identifier id, Source source) {
        SOURCES.put(id, source);
    }

    public static @Nullable Source get(Identifier id) {
        return SOURCES.get(id);
    }

    /**
     * What an objective reads. Only the player is given; a source that needs a level or a position
     * has the whole player to ask.
     */
    @FunctionalInterface
    public interface Source {
        float value(LocalPlayer player);
    }
}
