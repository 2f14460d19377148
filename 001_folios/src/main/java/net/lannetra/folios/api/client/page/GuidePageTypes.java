package net.lannetra.folios.api.client.page;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The page registry: type id to codec. An entry's {@code "type"} names it.
 */
public final class GuidePageTypes {

    private static final Map<Identifier, MapCodec<? extends GuidePage>> TYPES = new ConcurrentHashMap<>();

    private GuidePageTypes() {
    }

    /** Registers a page type under its id, replacing any codec registered before under the same id. */
    public static void register(Identifier type, MapCodec<? extends GuidePage> codec) {
        TYPES.put(type, codec);
    }

    /** The codec for a type id, or null when nothing registered it. */
    public static @Nullable MapCodec<? extends GuidePage> get(Identifier type) {
        return TYPES.get(type);
    }

    /** A snapshot of every registered type id. */
    public static Set<Identifier> types() {
        return Set.copyOf(TYPES.keySet());
    }

    /** A bare path is a folios type; anything with a domain is taken as written. */
    public static Identifier id(String written) {
        return written.indexOf(':') >= 0 ? Identifier.parse(written) : Folios.rl(written);
    }
}
