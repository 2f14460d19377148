// Stand-in for Minecraft's IdMapper: numbers values in the order they are added, both ways.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new HashMap<>();
    private final List<T> values = new ArrayList<>();

    /** Gives the value the next id, unless it has one already. */
    public void add(T value) {
        if (ids.containsKey(value)) return;
        ids.put(value, values.size());
        values.add(value);
    }

    /** The value's id, or -1 when it has none. */
    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public @Nullable T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }
}
