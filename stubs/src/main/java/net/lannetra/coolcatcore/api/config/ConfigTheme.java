// Stand-in for coolcatcore's ConfigTheme: the light or dark look of config and mod screens.
package net.lannetra.coolcatcore.api.config;

public final class ConfigTheme {
    private ConfigTheme() {}

    public enum Mode { LIGHT, DARK }
}
