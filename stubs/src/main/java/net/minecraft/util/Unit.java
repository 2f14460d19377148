// Stand-in for Minecraft's Unit: the one-value type, written as an empty object.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.network.codec.StreamCodec;

public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Unit> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(INSTANCE);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Unit value) {
            return DataResult.success(ops.createMap(Map.of()));
        }
    };

    public static final StreamCodec<ByteBuf, Unit> STREAM_CODEC = StreamCodec.of((buffer, value) -> {}, buffer -> INSTANCE);
}
