// Stand-in for Minecraft's ExtraCodecs: more codecs, and the id mapper that registries of codec types fill late.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class ExtraCodecs {
    /** Any JSON, kept as it is. */
    public static final Codec<JsonElement> JSON = Codec.PASSTHROUGH.xmap(
            dynamic -> dynamic.convert(JsonOps.INSTANCE).getValue(),
            json -> new Dynamic<>(JsonOps.INSTANCE, json));

    private ExtraCodecs() {}

    /** Ids to values, added to at any time. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> values = new LinkedHashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate id " + id);
            values.put(id, value);
            return this;
        }

        public @Nullable V get(I id) {
            return values.get(id);
        }
    }
}
