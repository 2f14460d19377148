// Stand-in for coolcatcore's KeyMappingRegistry: the key mappings mods add.
package net.lannetra.coolcatcore.api.client.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Kept in the order added; the host puts {@link #mappings()} into its options. */
public final class KeyMappingRegistry {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingRegistry() {}

    public static KeyMapping register(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Every registered key mapping; for the host. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
