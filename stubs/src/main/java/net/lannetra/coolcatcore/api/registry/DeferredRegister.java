// Stand-in for coolcatcore's DeferredRegister: entries for one registry, registered when the mod says so.
package net.lannetra.coolcatcore.api.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Collects entries under the mod's namespace; {@link #register()} makes each value and, for items and
 * data components, puts it into the built-in registry so it can be found by id. Other registries only
 * keep the values in their entries.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> registry;
    private final List<RegistryEntry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> registry) {
        this.modId = modId;
        this.registry = registry;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> registry) {
        return new DeferredRegister<>(modId, registry);
    }

    public synchronized <I extends T> RegistryEntry<I> register(String name, Supplier<? extends I> factory) {
        if (registered) throw new IllegalStateException("Entries of " + modId + " are already registered: " + name);
        RegistryEntry<I> entry = new RegistryEntry<>(Identifier.fromNamespaceAndPath(modId, name), factory);
        entries.add(entry);
        return entry;
    }

    /** Makes every entry's value and registers it. */
    @SuppressWarnings("unchecked")
    public synchronized void register() {
        if (registered) return;
        registered = true;
        Registry<?> into = (Object) registry == Registries.ITEM ? BuiltInRegistries.ITEM
                : (Object) registry == Registries.DATA_COMPONENT_TYPE ? BuiltInRegistries.DATA_COMPONENT_TYPE : null;
        for (RegistryEntry<? extends T> entry : entries) {
            T value = entry.get();
            if (into != null) Registry.register((Registry<Object>) into, entry.id(), value);
        }
    }
}
