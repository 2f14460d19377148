// Stand-in for coolcatcore's ClientModConstructor: a mod's client entry point, found through META-INF/services.
package net.lannetra.coolcatcore.api.core;

/** The host loads implementations with {@link java.util.ServiceLoader} and calls {@link #onConstructMod()} once, on the client, after every ModConstructor. */
public interface ClientModConstructor {
    void onConstructMod();
}
