// Stand-in for coolcatcanvas's StyleSettings: the user's style choices, such as transitions and the theme mode.
package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.lannetra.coolcatcore.api.config.ConfigTheme;

/** Transitions are on and the theme is light until changed. */
public final class StyleSettings {
    private static volatile boolean transitions = true;
    private static volatile ConfigTheme.Mode mode = ConfigTheme.Mode.LIGHT;

    private StyleSettings() {}

    /** Whether screens animate their changes. */
    public static boolean transitions() {
        return transitions;
    }

    /** Switches between the light and the dark theme. */
    public static synchronized void toggleThemeMode() {
        mode = mode == ConfigTheme.Mode.DARK ? ConfigTheme.Mode.LIGHT : ConfigTheme.Mode.DARK;
    }

    static ConfigTheme.Mode mode() {
        return mode;
    }
}
