// Stand-in for Minecraft's Language: the loaded translations, by key.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());

    private final Map<String, String> strings;

    public Language(Map<String, String> strings) {
        this.strings = new HashMap<>(strings);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }
}
