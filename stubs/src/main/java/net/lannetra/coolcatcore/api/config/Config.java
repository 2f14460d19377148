// Stand-in for coolcatcore's Config: a mod's built settings, read from its file in the game's folder.
package net.lannetra.coolcatcore.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Made by {@link ConfigBuilder#build()}; its values are read from {@code config/<id>.json} in the game's folder, each
 * section an object, when it is built and again whenever the host calls {@link #load}. Nothing is written to disk.
 */
public final class Config {
    static final Logger LOGGER = LoggerFactory.getLogger("coolcatcore");
    /** Every config built, which {@link #load} reads again. */
    private static final List<Config> BUILT = new CopyOnWriteArrayList<>();
    private static Path folder = Path.of("");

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
        BUILT.add(this);
        read();
    }

    /** Reads every config built from the game's folder, which those built later are read from too; for the host. */
    public static void load(Path gameFolder) {
        folder = gameFolder;
        BUILT.forEach(Config::read);
    }

    /** Each value from this config's file; without the file, or a value the file doesn't name, the default. */
    private void read() {
        Path file = folder.resolve("config").resolve(id() + ".json");
        JsonObject json = new JsonObject();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Couldn't read {}, so every value is its default: {}", file, e.getMessage());
            }
        }
        for (ConfigValue<?> value : values) value.load(find(json, value.path()), file);
    }

    /** The JSON at a dotted path, each section an object; null when the file doesn't name it. */
    private static @Nullable JsonElement find(JsonObject json, String path) {
        JsonElement found = json;
        for (String name : path.split("\\.")) {
            if (!(found instanceof JsonObject section)) return null;
            found = section.get(name);
        }
        return found;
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
