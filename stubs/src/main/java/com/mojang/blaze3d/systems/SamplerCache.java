// Stand-in for Mojang's SamplerCache: hands out one shared sampler per edge mode and filter.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<AddressMode, Map<FilterMode, GpuSampler>> samplers = new EnumMap<>(AddressMode.class);

    private GpuSampler get(AddressMode mode, FilterMode filter) {
        return samplers.computeIfAbsent(mode, m -> new EnumMap<>(FilterMode.class))
                .computeIfAbsent(filter, f -> new GpuSampler(mode, f));
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return get(AddressMode.REPEAT, filter);
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return get(AddressMode.CLAMP_TO_EDGE, filter);
    }
}
