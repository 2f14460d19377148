package net.lannetra.folios.api.client.page;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The registry that maps a page element type id to the codec that reads it
 */
public final class FoliosPageElements {

    private static final Map<Identifier, MapCodec<? extends FoliosPageElement>> TYPES = new ConcurrentHashMap<>();

    private FoliosPageElements() {}

    /**
     * Registers the codec for an element type id. Re-registering an id replaces its codec.
     *
     * @param id the element type id.
     * @param codec the codec that reads the element.
     */
    public static void register(final Identifier id, final MapCodec<? extends FoliosPageElement> codec) {
        TYPES.put(id, codec);
    }

    /**
     * The codec registered for an id, or {@code null} for an id no element was registered under.
     *
     * @param id the element type id.
     * @return the registered codec, or {@code null}.
     */
    public static @Nullable MapCodec<? extends FoliosPageElement> get(final Identifier id) {
        return TYPES.get(id);
    }

    /**
     * Every registered type id.
     *
     * @return a copy of the registered ids.
     */
    public static Set<Identifier> types() {
        return Set.copyOf(TYPES.keySet());
    }

    /**
     * A written element type as an id: one carrying a namespace is parsed as written, and a bare name is placed in
     * the guide's namespace
     *
     * @param written the id as written, namespaced or bare.
     * @return the id it names.
     */
    public static Identifier id(final String written) {
        return written.indexOf(':') >= 0 ? Identifier.parse(written) : Folios.rl(written);
    }
}
