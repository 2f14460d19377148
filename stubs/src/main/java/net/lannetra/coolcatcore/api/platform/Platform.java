// Stand-in for coolcatcore's Platform: facts about the running loader, such as which mods are loaded.
package net.lannetra.coolcatcore.api.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods start as the game and its libraries; the host adds each mod it loads with {@link #addMod}. */
public final class Platform {
    private static final Set<String> MODS = ConcurrentHashMap.newKeySet();

    static {
        MODS.add("minecraft");
        MODS.add("coolcatcore");
        MODS.add("coolcatcanvas");
    }

    private Platform() {}

    public static boolean isModLoaded(String modId) {
        return MODS.contains(modId);
    }

    /** Marks a mod as loaded; for the host. */
    public static void addMod(String modId) {
        MODS.add(modId);
    }

    /** Marks a mod as not loaded; for the host. */
    public static void removeMod(String modId) {
        MODS.remove(modId);
    }
}
