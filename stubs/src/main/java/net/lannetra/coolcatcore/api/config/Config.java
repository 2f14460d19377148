// Stand-in for coolcatcore's Config: a mod's built settings, held in memory.
package net.lannetra.coolcatcore.api.config;

import java.util.List;
import java.util.Map;

/** Made by {@link ConfigBuilder#build()}; its values start at their defaults and nothing is read from or written to disk. */
public final class Config {
    private final String modId;
    private final ConfigScope scope;
    private final List<String> comment;
    private final Map<String, List<String>> sections;
    private final List<ConfigValue<?>> values;

    Config(String modId, ConfigScope scope, List<String> comment, Map<String, List<String>> sections, List<ConfigValue<?>> values) {
        this.modId = modId;
        this.scope = scope;
        this.comment = List.copyOf(comment);
        this.sections = Map.copyOf(sections);
        this.values = List.copyOf(values);
    }

    public static ConfigBuilder builder(String modId, ConfigScope scope) {
        return new ConfigBuilder(modId, scope);
    }

    /** The config's name, the mod id and scope, e.g. {@code folios-client}. */
    public String id() {
        return modId + "-" + scope.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Every value, in the order built; for the host, which finds one by {@link ConfigValue#path()}. */
    public List<ConfigValue<?>> values() {
        return values;
    }
}
