// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson's JsonElement, written from the mod's call sites.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The {@link DynamicOps} for JSON as gson's {@link JsonElement}. Reading is strict: a string is never a number. */
public final class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only the plain instance exists here; the library's JsonOps also has a COMPRESSED instance,
     * which this stub lacks.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createString(final String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createNumeric(final Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(final boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(final List<JsonElement> elements) {
        final JsonArray array = new JsonArray(elements.size());
        for (final JsonElement element : elements) array.add(element);
        return array;
    }

    @Override
    public JsonElement createMap(final Map<String, JsonElement> entries) {
        final JsonObject object = new JsonObject();
        for (final Map.Entry<String, JsonElement> entry : entries.entrySet()) object.add(entry.getKey(), entry.getValue());
        return object;
    }

    @Override
    public DataResult<String> getStringValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * A boolean gives an error here, unlike the library's JsonOps, which reads true and false as 1
     * and 0.
     */
    @Override
    public DataResult<Number> getNumberValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    /**
     * A number gives an error here, unlike the library's JsonOps, which reads any nonzero number
     * as true.
     */
    @Override
    public DataResult<Boolean> getBooleanValue(final JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(final JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + input);
        final List<JsonElement> elements = new ArrayList<>(array.size());
        for (final JsonElement element : array) elements.add(element);
        return DataResult.success(Collections.unmodifiableList(elements));
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(final JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not an object: " + input);
        final Map<String, JsonElement> entries = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : object.entrySet()) entries.put(entry.getKey(), entry.getValue());
        return DataResult.success(Collections.unmodifiableMap(entries));
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
