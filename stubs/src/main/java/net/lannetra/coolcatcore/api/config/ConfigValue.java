// Stand-in for coolcatcore's ConfigValue: one setting, in memory, starting at its default.
package net.lannetra.coolcatcore.api.config;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Read with {@link #get()}; the host changes it with {@link #set}, which keeps to the value's range. */
public final class ConfigValue<T> {
    private final String path;
    private final T defaultValue;
    private final @Nullable T min;
    private final @Nullable T max;
    private final List<String> comment;
    private volatile T value;

    ConfigValue(String path, T defaultValue, @Nullable T min, @Nullable T max, List<String> comment) {
        this.path = path;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.comment = List.copyOf(comment);
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    /** Sets the value; for the host. A value outside the range is refused. */
    @SuppressWarnings("unchecked")
    public void set(T value) {
        Objects.requireNonNull(value, path);
        if (min != null && ((Comparable<Object>) value).compareTo(min) < 0
                || max != null && ((Comparable<Object>) value).compareTo(max) > 0)
            throw new IllegalArgumentException(path + " must be within " + min + " and " + max + ", not " + value);
        this.value = value;
    }

    /** The dotted path of sections and name, e.g. {@code quests.strict}; for the host. */
    public String path() {
        return path;
    }
}
