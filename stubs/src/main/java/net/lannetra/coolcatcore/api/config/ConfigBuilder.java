// Stand-in for coolcatcore's ConfigBuilder: builds a Config from sections and values.
package net.lannetra.coolcatcore.api.config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Sections nest with push/pop; each value's path is its sections and name joined with dots. */
public final class ConfigBuilder {
    private final String modId;
    private final ConfigScope scope;
    private final List<String> comment = new ArrayList<>();
    private final Deque<String> sections = new ArrayDeque<>();
    private final Map<String, List<String>> sectionComments = new LinkedHashMap<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<String, Boolean> paths = new LinkedHashMap<>();

    ConfigBuilder(String modId, ConfigScope scope) {
        this.modId = modId;
        this.scope = scope;
    }

    /** The comment on the whole config. */
    public ConfigBuilder comment(String... lines) {
        comment.addAll(Arrays.asList(lines));
        return this;
    }

    public ConfigBuilder push(String name, String comment) {
        sections.addLast(name);
        sectionComments.put(String.join(".", sections), List.of(comment));
        return this;
    }

    public ConfigBuilder pop() {
        if (sections.isEmpty()) throw new IllegalStateException("pop() without a push()");
        sections.removeLast();
        return this;
    }

    public ValueBuilder<Boolean> bool(String name, boolean defaultValue) {
        return new ValueBuilder<>(path(name), defaultValue);
    }

    public ValueBuilder<Integer> intValue(String name, int defaultValue) {
        return new ValueBuilder<>(path(name), defaultValue);
    }

    public ValueBuilder<Double> doubleValue(String name, double defaultValue) {
        return new ValueBuilder<>(path(name), defaultValue);
    }

    public <E extends Enum<E>> ValueBuilder<E> enumValue(String name, E defaultValue) {
        return new ValueBuilder<>(path(name), defaultValue);
    }

    public Config build() {
        if (!sections.isEmpty()) throw new IllegalStateException("Sections left open: " + sections);
        return new Config(modId, scope, comment, sectionComments, values);
    }

    private String path(String name) {
        String path = sections.isEmpty() ? name : String.join(".", sections) + "." + name;
        if (paths.put(path, true) != null) throw new IllegalArgumentException("Two config values at " + path);
        return path;
    }

    /** One value being defined: its comment and range, then {@link #build()}. */
    public final class ValueBuilder<T extends Comparable<? super T>> {
        private final String path;
        private final T defaultValue;
        private final List<String> comment = new ArrayList<>();
        private @Nullable T min;
        private @Nullable T max;

        private ValueBuilder(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public ValueBuilder<T> comment(String... lines) {
            comment.addAll(Arrays.asList(lines));
            return this;
        }

        /** The lowest and highest values allowed, both included. */
        public ValueBuilder<T> range(T min, T max) {
            if (min.compareTo(max) > 0 || defaultValue.compareTo(min) < 0 || defaultValue.compareTo(max) > 0)
                throw new IllegalArgumentException("Bad range " + min + ".." + max + " for " + path + " = " + defaultValue);
            this.min = min;
            this.max = max;
            return this;
        }

        public ConfigValue<T> build() {
            ConfigValue<T> value = new ConfigValue<>(path, defaultValue, min, max, comment);
            values.add(value);
            return value;
        }
    }
}
