// Stand-in for Brigadier's CommandSyntaxException: a typed command that can't be parsed or run.
package com.mojang.brigadier.exceptions;

import org.jspecify.annotations.Nullable;

/**
 * A command error with a readable message; when the input and cursor are known,
 * {@link #getMessage()} also points at the place in the input.
 */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT = 10;

    private final String message;
    private final @Nullable String input;
    private final int cursor;

    /** An error not tied to a place in the input. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at {@code cursor} in {@code input}. */
    public CommandSyntaxException(String message, @Nullable String input, int cursor) {
        super(message, null, true, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message plus, if known, where in the input it went wrong. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? this.message : this.message + " at position " + this.cursor + ": " + context;
    }

    /** The message alone. */
    public String getRawMessage() {
        return this.message;
    }

    public @Nullable String getInput() {
        return this.input;
    }

    /** The position in the input, or -1 if unknown. */
    public int getCursor() {
        return this.cursor;
    }

    /** Up to ten characters before the cursor followed by {@code <--[HERE]}, or null if unknown. */
    public @Nullable String getContext() {
        if (this.input == null || this.cursor < 0) return null;
        int end = Math.min(this.cursor, this.input.length());
        int start = Math.max(0, end - CONTEXT);
        return (start > 0 ? "..." : "") + this.input.substring(start, end) + "<--[HERE]";
    }
}
