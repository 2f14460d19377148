// Stand-in for coolcatcore's RegistryEntry: a handle to a value a DeferredRegister registers.
package net.lannetra.coolcatcore.api.registry;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Made on first {@link #get()} (or when its DeferredRegister registers), then the same value every time. */
public final class RegistryEntry<T> {
    private final Identifier id;
    private final Supplier<? extends T> factory;
    private volatile @Nullable T value;

    RegistryEntry(Identifier id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public Identifier id() {
        return id;
    }

    public T get() {
        T made = value;
        if (made == null) {
            synchronized (this) {
                made = value;
                if (made == null) {
                    made = factory.get();
                    value = made;
                }
            }
        }
        return made;
    }
}
