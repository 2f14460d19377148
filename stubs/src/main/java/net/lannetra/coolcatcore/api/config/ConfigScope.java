// Stand-in for coolcatcore's ConfigScope: whose settings a config holds.
package net.lannetra.coolcatcore.api.config;

public enum ConfigScope {
    CLIENT, SERVER
}
