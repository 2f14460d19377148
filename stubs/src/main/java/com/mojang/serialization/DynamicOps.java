// Stand-in for DataFixerUpper's DynamicOps: how codecs read and build one serialized format, written from the mod's call sites.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * Reads and builds the values of one serialized format, such as JSON, so that codecs can work on any format.
 * Reading a value of the wrong kind gives an error result.
 *
 * @param <T> the type of a serialized value
 */
public interface DynamicOps<T> {
    /** The value standing for nothing, such as JSON null. */
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    /** A list of the given elements, in order. */
    T createList(List<T> elements);

    /** A map of the given entries, keeping their order. */
    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    /** The elements of a list value, in order. */
    DataResult<List<T>> getList(T input);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);
}
