package net.lannetra.folios.internal.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.lannetra.folios.internal.core.Folios;

import org.jspecify.annotations.Nullable;

/**
 * A book's celebration settings: which kinds of moment it celebrates, and
 * with which parts.
 *
 * <p>{@code true} enables every part for every moment, {@code false} none; an
 * object may set parts book-wide and per moment.
 */
public final class CelebrationSettings {

    /** The kinds of moment that can be celebrated. */
    public static final Set<String> EVENTS = Set.of(
            "objective", "entry", "category", "quest", "mastery");

    /** The parts of a celebration, each of which can be turned off. */
    public static final Set<String> PARTS = Set.of(
            "toast", "sound", "particles", "fireworks");

    /** Nothing celebrated: the default when nothing is declared. */
    public static final CelebrationSettings OFF =
            new CelebrationSettings(false, Map.of(), Map.of());

    private final boolean enabled;

    private final Map<String, Boolean> parts;

    private final Map<String, Map<String, Boolean>> events;

    private CelebrationSettings(boolean enabled, Map<String, Boolean> parts,
                                Map<String, Map<String, Boolean>> events) {
        this.enabled = enabled;
        this.parts = parts;
        this.events = events;
    }

    /** Whether this part plays for this moment: the moment's own setting, else the book's, else it plays. */
    public boolean on(String event, String part) {
        if (!enabled) {
            return false;
        }
        Map<String, Boolean> own = events.get(event);
        // A moment's own setting wins over the book-wide one.
        if (own != null && own.containsKey(part)) {
            return own.get(part);
        }
        return parts.getOrDefault(part, true);
    }

    /** Whether any part of the moment plays. */
    public boolean any(String event) {
        for (String part : PARTS) {
            if (on(event, part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a book's declaration. A boolean is the whole answer; an object sets
     * parts and moments; anything else means off. Unknown part or moment names
     * are logged.
     */
    public static CelebrationSettings read(@Nullable JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return OFF;
        }
        if (json.isJsonPrimitive()) {
            return json.getAsBoolean() ? new CelebrationSettings(true, Map.of(), Map.of()) : OFF;
        }
        if (!json.isJsonObject()) {
            return OFF;
        }
        JsonObject object = json.getAsJsonObject();
        Map<String, Boolean> parts = new HashMap<>();
        Map<String, Map<String, Boolean>> events = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (PARTS.contains(key) && value.isJsonPrimitive()) {
                parts.put(key, value.getAsBoolean());
            } else if (EVENTS.contains(key)) {
                // A boolean false turns every part of this moment off; true keeps the book-wide settings.
                Map<String, Boolean> own = new HashMap<>();
                if (value.isJsonPrimitive()) {
                    for (String part : PARTS) {
                        if (!value.getAsBoolean()) {
                            own.put(part, false);
                        }
                    }
                } else if (value.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> part : value.getAsJsonObject().entrySet()) {
                        if (PARTS.contains(part.getKey()) && part.getValue().isJsonPrimitive()) {
                            own.put(part.getKey(), part.getValue().getAsBoolean());
                        } else {
                            Folios.LOGGER.warn("A book's celebrations name {} under {}, which isn't one of {}",
                                    part.getKey(), key, PARTS);
                        }
                    }
                }
                events.put(key, Map.copyOf(own));
            } else {
                Folios.LOGGER.warn("A book's celebrations name {}, which isn't one of {} or {}", key, PARTS, EVENTS);
            }
        }
        return new CelebrationSettings(true, Map.copyOf(parts), Map.copyOf(events));
    }
}
