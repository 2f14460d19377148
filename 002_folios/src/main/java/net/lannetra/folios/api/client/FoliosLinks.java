package net.lannetra.folios.api.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPopup;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Registry of link kinds added by mods. The schemes {@code entry}, {@code category}, {@code item},
 * {@code bookmark}, {@code http} and {@code https} are reserved.
 *
 * <ul>
 *   <li><b>tooltip</b> - extra {@link Component} lines in the link hover</li>
 *   <li><b>popup</b> - a window over the page</li>
 *   <li><b>press</b> - handles a click on the link</li>
 *   <li><b>isOpen</b> - whether the link is available</li>
 * </ul>
 */
public final class FoliosLinks {
    private FoliosLinks() {}

    private static final Map<String, Kind> KINDS = new ConcurrentHashMap<>();
    private static final List<String> OWN = List.of("entry", "category", "item", "bookmark", "http", "https");

    /**
     * A link target a mod adds.
     */
    public interface Kind {
        /**
         * Extra lines in the link hover
         */
        default List<Component> tooltip(FoliosBook book, String target) { return List.of(); }

        /**
         * A window over the page for this link, {@code null} for none
         */
        default @Nullable FoliosPopup popup(FoliosLayout layout, String target) { return null; }

        /**
         * Handles a click, {@code true} if it was handled
         */
        default boolean press(FoliosBook book, String target) { return false; }

        /**
         * {@code false} marks the link as unavailable
         */
        default boolean isOpen(FoliosBook book, String target) { return true; }
    }

    /**
     * Registers the kind for a scheme. Throws for reserved schemes and for ones already registered
     */
    public static void register(String scheme, Kind kind) {
        if (OWN.contains(scheme) || KINDS.putIfAbsent(scheme, kind) != null)
            throw new IllegalArgumentException("The link scheme " + scheme + " is already taken");
    }

    /**
     * The kind registered for {@code scheme}, {@code null} otherwise
     */
    public static @Nullable Kind get(String scheme) {
        return KINDS.get(scheme);
    }

    /**
     * The registered kind for a link and its target, {@code null} when the scheme is not registered
     */
    public static @Nullable Found find(String link) {
        int colon = link.indexOf(':');
        if (colon <= 0) return null;
        Kind kind = KINDS.get(link.substring(0, colon));
        return kind == null ? null : new Found(kind, link.substring(colon + 1));
    }

    /**
     * A resolved registered link
     */
    public record Found(Kind kind, String target) {}
}
