// Stand-in for Minecraft's ByteBufCodecs: the basic stream codecs over netty's ByteBuf.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.IdMapper;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    private ByteBufCodecs() {}

    public static StreamCodec<ByteBuf, String> stringUtf8(int most) {
        return StreamCodec.of((buffer, text) -> {
            if (text.length() > most) throw new IllegalArgumentException("String too long (" + text.length() + " > " + most + ")");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            // Neither the length read nor the decoded string is checked against most, unlike
            // Minecraft, which rejects either when over the limit; failures here throw
            // IllegalArgumentException rather than netty's encoder and decoder exceptions.
            byte[] bytes = new byte[readVarInt(buffer)];
            buffer.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        });
    }

    /** A value sent as the JSON its codec writes. */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // Sends the value as a JSON string, unlike Minecraft, whose fromCodec writes it as an NBT
        // tag.
        return STRING_UTF8.map(
                text -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(text)).getOrThrow(),
                value -> codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString());
    }

    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(present -> codec.encode(buffer, present));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, StreamCodec<B, List<V>>> list() {
        return list(Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, StreamCodec<B, List<V>>> list(int most) {
        return codec -> StreamCodec.of((buffer, list) -> {
            if (list.size() > most) throw new IllegalArgumentException("List too long (" + list.size() + " > " + most + ")");
            writeVarInt(buffer, list.size());
            for (V value : list) codec.encode(buffer, value);
        }, buffer -> {
            int size = readVarInt(buffer);
            if (size > most) throw new IllegalArgumentException("List too long (" + size + " > " + most + ")");
            // Reserves the full received count up front, unlike Minecraft, which caps the initial
            // capacity at 65536.
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(buffer));
            return list;
        });
    }

    /** A value sent as its id in the mapper. */
    public static <T> StreamCodec<ByteBuf, T> idMapper(IdMapper<T> ids) {
        return StreamCodec.of((buffer, value) -> {
            int id = ids.getId(value);
            if (id < 0) throw new IllegalArgumentException("Can't find id for " + value);
            writeVarInt(buffer, id);
        }, buffer -> {
            int id = readVarInt(buffer);
            T value = ids.byId(id);
            if (value == null) throw new IllegalArgumentException("No value with id " + id);
            return value;
        });
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> make, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int most) {
        return StreamCodec.of((buffer, map) -> {
            if (map.size() > most) throw new IllegalArgumentException("Map too large (" + map.size() + " > " + most + ")");
            writeVarInt(buffer, map.size());
            map.forEach((key, value) -> {
                keys.encode(buffer, key);
                values.encode(buffer, value);
            });
        }, buffer -> {
            int size = readVarInt(buffer);
            if (size > most) throw new IllegalArgumentException("Map too large (" + size + " > " + most + ")");
            // The map is also made with the full received size, where Minecraft caps it at 65536.
            M map = make.apply(size);
            for (int i = 0; i < size; i++) map.put(keys.decode(buffer), values.decode(buffer));
            return map;
        });
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
            if (shift >= 28) throw new IllegalArgumentException("VarInt too big");
        }
    }
}
