// Stand-in for Minecraft's StateDefinition: a block's properties and every state they make.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<S> states;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    /** Makes one state for every combination of the properties' values. */
    public StateDefinition(O owner, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory, Property<?>... properties) {
        this.owner = owner;
        // Properties keep the order given, whereas Minecraft sorts them by name and rejects a
        // second property with the same name; here that property replaces the first in this map,
        // while the states are still built from both.
        for (Property<?> property : properties) this.properties.put(property.getName(), property);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(Map.of());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> grown = new LinkedHashMap<>(combination);
                    grown.put(property, value);
                    next.add(grown);
                }
            }
            combinations = next;
        }
        List<S> made = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            Map<Property<?>, Comparable<?>> values = java.util.Collections.unmodifiableMap(combination);
            S state = factory.apply(owner, values);
            made.add(state);
            byValues.put(values, state);
        }
        this.states = List.copyOf(made);
    }

    public O getOwner() {
        return owner;
    }

    public List<S> getPossibleStates() {
        return states;
    }

    /** The first state: every property at its first value. */
    public S any() {
        return states.getFirst();
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public @Nullable Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state with exactly these property values, or null. */
    @Nullable S state(Map<Property<?>, Comparable<?>> values) {
        return byValues.get(values);
    }
}
