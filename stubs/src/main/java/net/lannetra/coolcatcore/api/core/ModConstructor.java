// Stand-in for coolcatcore's ModConstructor: a mod's common entry point, found through META-INF/services.
package net.lannetra.coolcatcore.api.core;

/** The host loads implementations with {@link java.util.ServiceLoader} and calls {@link #onConstructMod()} once, on both sides. */
public interface ModConstructor {
    void onConstructMod();
}
