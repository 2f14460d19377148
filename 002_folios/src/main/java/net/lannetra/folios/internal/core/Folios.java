/*
 * Holds the mod id, the shared logger and a helper that builds identifiers in the folios
 * namespace.
 */
package net.lannetra.folios.internal.core;

import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Folios {
    public static final String MOD_ID = "folios";
    public static final Logger LOGGER = LoggerFactory.getLogger("Folios");

    private Folios() {}

    /**
     * Lowercases with Locale.ROOT, so rl("Guide_Book") yields folios:guide_book.
     */
    public static Identifier rl(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path.toLowerCase(Locale.ROOT));
    }
}
