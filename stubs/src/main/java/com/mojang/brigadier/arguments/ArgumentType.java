// Stand-in for Brigadier's ArgumentType: how one kind of command argument is read.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

/** Parses an argument value from the reader, leaving the cursor just after it. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Completions for a partly typed value; none by default. */
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }
}
