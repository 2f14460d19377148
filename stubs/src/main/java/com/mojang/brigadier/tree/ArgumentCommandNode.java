// Stand-in for Brigadier's ArgumentCommandNode: a named, typed value in a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/** Parses its value with an {@link ArgumentType} and stores it under its name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final @Nullable SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, @Nullable Command<S> command,
            Predicate<S> requirement, @Nullable SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public ArgumentType<T> getType() {
        return this.type;
    }

    public @Nullable SuggestionProvider<S> getCustomSuggestions() {
        return this.customSuggestions;
    }

    /**
     * Only the parsed value goes into a plain map, and true is always returned; Brigadier's
     * argument node instead records a ParsedArgument with its string range, plus the node, in a
     * CommandContextBuilder.
     */
    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        arguments.put(this.name, this.type.parse(reader));
        return true;
    }

    /** The custom provider's suggestions if one was given, else the type's. */
    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (this.customSuggestions != null) return this.customSuggestions.getSuggestions(context, builder);
        return this.type.listSuggestions(context, builder);
    }
}
