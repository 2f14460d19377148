// Stand-in for coolcatcore's ConfigValue: one setting, starting at its default or at what its config's file gives.
package net.lannetra.coolcatcore.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.nio.file.Path;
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

    /**
     * Takes what the config's file gives, or the default when it gives nothing; a value of the wrong type or outside the
     * range is warned of, with its path, and the default kept.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void load(@Nullable JsonElement json, Path file) {
        value = defaultValue;
        if (json == null) return;
        try {
            if (!(json instanceof JsonPrimitive given)) throw new IllegalArgumentException("not a single value");
            set((T) switch (defaultValue) {
                case Boolean b when given.isBoolean() -> given.getAsBoolean();
                case Integer i when given.isNumber() && given.getAsDouble() == given.getAsInt() -> given.getAsInt();
                case Double d when given.isNumber() -> given.getAsDouble();
                case Enum<?> e when given.isString() -> Enum.valueOf((Class) e.getDeclaringClass(), given.getAsString());
                default -> throw new IllegalArgumentException(json + " is not a " + defaultValue.getClass().getSimpleName());
            });
        } catch (IllegalArgumentException e) {
            Config.LOGGER.warn("{}: {} keeps its default, {}: {}", file, path, defaultValue, e.getMessage());
        }
    }

    /** The dotted path of sections and name, e.g. {@code quests.strict}; for the host. */
    public String path() {
        return path;
    }
}
