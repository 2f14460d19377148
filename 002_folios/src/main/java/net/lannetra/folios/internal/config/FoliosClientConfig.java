/*
 * Declares the client-only settings for where the build panel sits, groups them under buildPanel,
 * and builds them into CONFIG once, when the class is first loaded.
 */
package net.lannetra.folios.internal.config;

import net.lannetra.coolcatcore.api.config.Config;
import net.lannetra.coolcatcore.api.config.ConfigBuilder;
import net.lannetra.coolcatcore.api.config.ConfigScope;
import net.lannetra.coolcatcore.api.config.ConfigValue;
import net.lannetra.folios.internal.core.Folios;

public final class FoliosClientConfig {
    /** Which corner of the screen the panel sits in. */
    public enum Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Shared by the static block below; every value has to be defined on it before build() is
     * called, so the group opened by push is closed by pop first.
     */
    private static final ConfigBuilder BUILDER = Config.builder(Folios.MOD_ID, ConfigScope.CLIENT).comment("Folios client settings.");

    /** The panel showing a build's progress while it is shown in the world. */
    public static final ConfigValue<Corner> BUILD_PANEL_CORNER;
    public static final ConfigValue<Integer> BUILD_PANEL_X;
    public static final ConfigValue<Integer> BUILD_PANEL_Y;

    public static final Config CONFIG;

    static {
        BUILDER.push("buildPanel", "The panel showing a build's progress while it is shown in the world.");
        BUILD_PANEL_CORNER = BUILDER.enumValue("corner", Corner.TOP_LEFT).comment("Which corner of the screen the panel sits in.").build();
        // Both offsets default to 8 and are limited to 0..2000; with corner BOTTOM_RIGHT and x = y
        // = 8 the frame sits 8 GUI pixels from the right edge and 8 from the bottom.
        BUILD_PANEL_X = BUILDER.intValue("x", 8).range(0, 2000).comment("How far the panel's frame is from that corner's side, in GUI pixels.").build();
        BUILD_PANEL_Y = BUILDER.intValue("y", 8).range(0, 2000).comment("How far the panel's frame is from that corner's top or bottom, in GUI pixels.").build();
        BUILDER.pop();
        CONFIG = BUILDER.build();
    }

    private FoliosClientConfig() {}
}
