// Stand-in for Brigadier's StringArgumentType: string arguments, quoted or taking the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: one word or quoted string, or all the remaining text. */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** A single unquoted word, or a string in quotes. */
    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    /** Everything to the end of the input, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!this.greedy) return reader.readString();
        String text = reader.getRemaining();
        reader.setCursor(reader.getString().length());
        return text;
    }

    @Override
    public String toString() {
        return this.greedy ? "greedyString()" : "string()";
    }
}
