// Stand-in for DataFixerUpper's Dynamic: a serialized value with the ops that read it, written from the mod's call sites.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A serialized value together with the {@link DynamicOps} of its format, so it can be carried as is and converted
 * to another format later.
 *
 * @param <T> the type of the serialized value
 */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(final DynamicOps<T> ops, final T value) {
        this.ops = ops;
        this.value = value;
    }

    /** The serialized value. */
    public T getValue() {
        return value;
    }

    /** The same value in the format of {@code outOps}: maps, lists, booleans, numbers and strings carry over. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(final DynamicOps<R> outOps) {
        if (outOps == (Object) ops) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, convert(ops, outOps, value));
    }

    private static <T, R> R convert(final DynamicOps<T> in, final DynamicOps<R> out, final T input) {
        final Optional<Map<String, T>> map = in.getMap(input).result();
        if (map.isPresent()) {
            final Map<String, R> entries = new LinkedHashMap<>();
            map.get().forEach((key, each) -> entries.put(key, convert(in, out, each)));
            return out.createMap(entries);
        }
        final Optional<List<T>> list = in.getList(input).result();
        if (list.isPresent()) {
            final List<R> elements = new ArrayList<>();
            for (final T each : list.get()) elements.add(convert(in, out, each));
            return out.createList(elements);
        }
        final Optional<Boolean> bool = in.getBooleanValue(input).result();
        if (bool.isPresent()) return out.createBoolean(bool.get());
        final Optional<Number> number = in.getNumberValue(input).result();
        if (number.isPresent()) return out.createNumeric(number.get());
        final Optional<String> string = in.getStringValue(input).result();
        if (string.isPresent()) return out.createString(string.get());
        return out.empty();
    }

    @Override
    public String toString() {
        return ops + "[" + value + "]";
    }
}
