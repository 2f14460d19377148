// Stand-in for Minecraft's RegistryOps: codec ops that may look at the registries; here the plain ops themselves.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public final class RegistryOps {
    private RegistryOps() {}

    public static <T> DynamicOps<T> create(DynamicOps<T> ops, HolderLookup.Provider registries) {
        return ops;
    }
}
