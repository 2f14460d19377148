// Stand-in for Minecraft's RegistryAccess: the registries a level or server sees.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Every registry of BuiltInRegistries. */
    RegistryAccess BUILT_IN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<HolderLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
            return BuiltInRegistries.REGISTRY.getOptional(registry.identifier()).map(found -> (HolderLookup<T>) found);
        }
    };
}
