// Stand-in for DataFixerUpper's MapCodec: a codec for some fields of an object, written from the mod's call sites.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads a value of type {@code A} from some of the fields of an object and writes it back as fields; {@link #codec()}
 * makes it a codec for the whole object. Fields it does not know are ignored.
 *
 * @param <A> the type of the value
 */
public interface MapCodec<A> {
    /** Reads a value from the fields of an object. */
    <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    /** Writes {@code value} as fields, in order. */
    <T> DataResult<Map<String, T>> encode(DynamicOps<T> ops, A value);

    /** A map codec that reads nothing and always gives {@code value}'s result, and writes no fields. */
    static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final A value) {
                return DataResult.success(Map.of());
            }
        };
    }

    /** This map codec as a codec for a whole object; a value that is not an object is an error. */
    default Codec<A> codec() {
        final MapCodec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(fields -> codec.decode(ops, fields));
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A value) {
                return codec.encode(ops, value).map(fields -> ops.createMap(fields));
            }
        };
    }

    /** This field of a record, read back from a record by {@code getter}; for {@link RecordCodecBuilder}. */
    default <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This map codec with values turned into {@code S} by {@code to} when read and back by {@code from} when written. */
    default <S> MapCodec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        final MapCodec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
                return codec.decode(ops, fields).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final S value) {
                return codec.encode(ops, from.apply(value));
            }
        };
    }

    /** This map codec with {@code checker} run on each value read or written; an error from it is the result. */
    default MapCodec<A> validate(final Function<A, DataResult<A>> checker) {
        final MapCodec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
                return codec.decode(ops, fields).flatMap(checker);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final A value) {
                return checker.apply(value).flatMap(checked -> codec.encode(ops, checked));
            }
        };
    }
}
