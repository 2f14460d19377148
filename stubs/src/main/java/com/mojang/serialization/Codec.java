// Stand-in for DataFixerUpper's Codec: a working JSON codec, written from the mod's call sites.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reads a value of type {@code A} from a serialized form and writes it back, for any {@link DynamicOps}.
 * Failures are error results, never exceptions.
 *
 * @param <A> the type of the value
 */
public interface Codec<A> {
    /** Reads a value from {@code input}. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Writes {@code value} in the format of {@code ops}. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(final DynamicOps<T> ops, final T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final String value) {
            return DataResult.success(ops.createString(value));
        }
    };

    /** A whole number in the range of int; a fraction is an error. */
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Integer> parse(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).flatMap(number -> {
                final double value = number.doubleValue();
                if (value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                    return DataResult.error(() -> "Not an int: " + number);
                }
                return DataResult.success(number.intValue());
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Integer value) {
            return DataResult.success(ops.createNumeric(value));
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<Float> parse(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Float value) {
            return DataResult.success(ops.createNumeric(value));
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(final DynamicOps<T> ops, final T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    /** Keeps the serialized value as it is, with its ops; encoding converts it to the target format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Dynamic<?>> parse(final DynamicOps<T> ops, final T input) {
            return DataResult.success(new Dynamic<>(ops, input));
        }

        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Dynamic<?> value) {
            return DataResult.success(value.convert(ops).getValue());
        }
    };

    /** An int from {@code min} to {@code max}, both included; one outside is an error both ways. */
    static Codec<Integer> intRange(final int min, final int max) {
        return ranged(INT, min, max);
    }

    /** A float from {@code min} to {@code max}, both included; one outside is an error both ways. */
    static Codec<Float> floatRange(final float min, final float max) {
        return ranged(FLOAT, min, max);
    }

    private static <N extends Number & Comparable<N>> Codec<N> ranged(final Codec<N> codec, final N min, final N max) {
        final Function<N, DataResult<N>> check = value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(final DynamicOps<T> ops, final T input) {
                return codec.parse(ops, input).flatMap(check);
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final N value) {
                return check.apply(value).flatMap(checked -> codec.encodeStart(ops, checked));
            }
        };
    }

    /** A map written as an object: each key through {@code keyCodec} (which must give a string), each value through {@code elementCodec}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> keyCodec, final Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Map<K, V>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(entries -> {
                    final Map<K, V> map = new LinkedHashMap<>();
                    final List<String> errors = new ArrayList<>();
                    entries.forEach((name, each) -> {
                        final DataResult<K> key = keyCodec.parse(ops, ops.createString(name));
                        final DataResult<V> value = elementCodec.parse(ops, each);
                        if (key.result().isEmpty()) errors.add("key \"" + name + "\": " + key.errorMessage());
                        else if (value.result().isEmpty()) errors.add("\"" + name + "\": " + value.errorMessage());
                        else map.put(key.result().get(), value.result().get());
                    });
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                    return DataResult.success(Collections.unmodifiableMap(map));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Map<K, V> value) {
                final Map<String, T> entries = new LinkedHashMap<>();
                for (final Map.Entry<K, V> entry : value.entrySet()) {
                    final DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    final DataResult<T> each = elementCodec.encodeStart(ops, entry.getValue());
                    if (key.result().isEmpty()) return DataResult.error(key::errorMessage);
                    if (each.result().isEmpty()) return each;
                    entries.put(key.result().get(), each.result().get());
                }
                return DataResult.success(ops.createMap(entries));
            }
        };
    }

    /** Reads with {@code primary}, and with {@code alternative} when that fails; writes with {@code primary}. */
    static <T> Codec<T> withAlternative(final Codec<T> primary, final Codec<? extends T> alternative) {
        return new Codec<>() {
            @Override
            public <U> DataResult<T> parse(final DynamicOps<U> ops, final U input) {
                final DataResult<T> first = primary.parse(ops, input);
                if (first.result().isPresent()) return first;
                final DataResult<T> second = alternative.parse(ops, input).map(Function.identity());
                if (second.result().isPresent()) return second;
                return DataResult.error(() -> first.errorMessage() + "; or " + second.errorMessage());
            }

            @Override
            public <U> DataResult<U> encodeStart(final DynamicOps<U> ops, final T value) {
                return primary.encodeStart(ops, value);
            }
        };
    }

    /** Reads with {@code first} as a left, or else with {@code second} as a right; writes each side with its own codec. */
    static <F, S> Codec<Either<F, S>> either(final Codec<F> first, final Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Either<F, S>> parse(final DynamicOps<T> ops, final T input) {
                final DataResult<F> left = first.parse(ops, input);
                if (left.result().isPresent()) return DataResult.success(Either.left(left.result().get()));
                final DataResult<S> right = second.parse(ops, input);
                if (right.result().isPresent()) return DataResult.success(Either.right(right.result().get()));
                return DataResult.error(() -> "Neither form fits: " + left.errorMessage() + "; or " + right.errorMessage());
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Either<F, S> value) {
                return value.map(left -> first.encodeStart(ops, left), right -> second.encodeStart(ops, right));
            }
        };
    }

    /** This codec as the value of the required field {@code name} of an object. */
    default MapCodec<A> fieldOf(final String name) {
        final Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
                final T value = fields.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.error(() -> "Missing field \"" + name + "\"");
                return field(name, codec.parse(ops, value));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final A value) {
                return field(name, codec.encodeStart(ops, value)).map(encoded -> Map.of(name, encoded));
            }
        };
    }

    /**
     * This codec as the value of the optional field {@code name}: empty when absent or null, an error when present but
     * unreadable. Empty is left out when written.
     */
    default MapCodec<Optional<A>> optionalFieldOf(final String name) {
        final Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(final DynamicOps<T> ops, final Map<String, T> fields) {
                final T value = fields.get(name);
                if (value == null || value.equals(ops.empty())) return DataResult.success(Optional.empty());
                return field(name, codec.parse(ops, value)).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final DynamicOps<T> ops, final Optional<A> value) {
                if (value.isEmpty()) return DataResult.success(Map.of());
                return field(name, codec.encodeStart(ops, value.get())).map(encoded -> Map.of(name, encoded));
            }
        };
    }

    /**
     * This codec as the value of the optional field {@code name}: {@code defaultValue} when absent or null, an error
     * when present but unreadable. A value equal to the default is left out when written.
     */
    default MapCodec<A> optionalFieldOf(final String name, final A defaultValue) {
        return optionalFieldOf(name).xmap(
                value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /** A list of values of this codec, of any length. */
    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /** A list of values of this codec, from {@code min} to {@code max} long; another length is an error both ways. */
    default Codec<List<A>> listOf(final int min, final int max) {
        final Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getList(input).flatMap(elements -> {
                    if (elements.size() < min || elements.size() > max) return DataResult.error(() -> size(elements.size(), min, max));
                    final List<A> values = new ArrayList<>(elements.size());
                    final List<String> errors = new ArrayList<>();
                    for (int index = 0; index < elements.size(); index++) {
                        final DataResult<A> value = codec.parse(ops, elements.get(index));
                        if (value.result().isPresent()) values.add(value.result().get());
                        else errors.add("[" + index + "]: " + value.errorMessage());
                    }
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                    return DataResult.success(List.copyOf(values));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final List<A> value) {
                if (value.size() < min || value.size() > max) return DataResult.error(() -> size(value.size(), min, max));
                final List<T> elements = new ArrayList<>(value.size());
                for (final A each : value) {
                    final DataResult<T> encoded = codec.encodeStart(ops, each);
                    if (encoded.result().isEmpty()) return encoded;
                    elements.add(encoded.result().get());
                }
                return DataResult.success(ops.createList(elements));
            }
        };
    }

    private static String size(final int size, final int min, final int max) {
        return "A list of " + size + " elements, where " + (min == max ? "exactly " + min : min + " to " + max)
                + " are allowed";
    }

    private static <R> DataResult<R> field(final String name, final DataResult<R> result) {
        return result.result().isPresent() ? result : DataResult.error(() -> "\"" + name + "\": " + result.errorMessage());
    }

    /** This codec with values turned into {@code S} by {@code to} when read and back by {@code from} when written. */
    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    /** This codec with values turned into {@code S} by {@code to}, which may fail, when read, and back by {@code from} when written. */
    default <S> Codec<S> comapFlatMap(final Function<? super A, ? extends DataResult<? extends S>> to,
                                      final Function<? super S, ? extends A> from) {
        final Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(final DynamicOps<T> ops, final T input) {
                return codec.parse(ops, input).flatMap(value -> to.apply(value).map(Function.identity()));
            }

            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final S value) {
                return codec.encodeStart(ops, from.apply(value));
            }
        };
    }
}
