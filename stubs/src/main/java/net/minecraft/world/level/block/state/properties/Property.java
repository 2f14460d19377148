// Stand-in for Minecraft's Property: a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Every value the property can take, in order. */
    public abstract List<T> getPossibleValues();

    /** The written name of a value. */
    public abstract String getName(T value);

    /** The value written as this name, if there is one. */
    public Optional<T> getValue(String name) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(name)) return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
