package net.lannetra.folios.api.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.lannetra.folios.internal.client.FoliosLibrary;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Conditions that keep a category, entry or page locked or hidden.
 *
 * @param requires all conditions have to be met to open the lock
 * @param secret   if locked, it stays hidden until {@link #isOpen} returns {@code true}
 * @param showUnlock  whether the unlock is shown
 * @param peek        how much of the locked content shows, never below {@code 0}
 */
public record FoliosLock(
        @Nullable Identifier book,
        List<FoliosObjective> requires,
        boolean secret,
        boolean showUnlock,
        float peek
) {

    public static final FoliosLock NONE = new FoliosLock(null, List.of(), false);

    public FoliosLock(@Nullable Identifier book, List<FoliosObjective> requires, boolean secret) {
        this(book, requires, secret, true, 1f);
    }

    public FoliosLock(@Nullable Identifier book, List<FoliosObjective> requires, boolean secret, boolean showUnlock) {
        this(book, requires, secret, showUnlock, 1f);
    }

    public FoliosLock {
        requires = List.copyOf(requires);
        peek = Math.max(0f, peek);
    }

    /**
     * Reads a lock from JSON, {@link #NONE} when it has no conditions and is not secret
     */
    public static FoliosLock read(JsonObject json, @Nullable Identifier book) {
        List<FoliosObjective> requires = json.has("requires")
                ? FoliosObjective.readAll(json.get("requires")) : List.of();
        boolean secret = json.has("secret") && json.get("secret").getAsBoolean();
        String listKey = json.has("show_list") ? "show_list" : "show_unlock";
        boolean show = !json.has(listKey) || json.get(listKey).getAsBoolean();
        float peek = json.has("peek") ? json.get("peek").getAsFloat() : 1f;
        return requires.isEmpty() && !secret ? NONE : new FoliosLock(book, requires, secret, show, peek);
    }

    /**
     * All conditions met. A lock with conditions whose book is missing stays locked.
     */
    public boolean isOpen() {
        if (requires.isEmpty()) return true;
        FoliosBook guide = book != null ? FoliosLibrary.book(book) : null;
        if (guide == null) return false;
        for (FoliosObjective condition : requires) {
            if (!condition.isDone(guide)) return false;
        }
        return true;
    }

    /**
     * {@code false} while the lock is secret and not yet open
     */
    public boolean isVisible() {
        return !secret || isOpen();
    }
}
