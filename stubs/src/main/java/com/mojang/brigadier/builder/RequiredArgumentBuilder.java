// Stand-in for Brigadier's RequiredArgumentBuilder: builds a typed argument node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;

import org.jspecify.annotations.Nullable;

/** Builds an {@link ArgumentCommandNode}, optionally with custom suggestions. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private @Nullable SuggestionProvider<S> suggestionsProvider;

    protected RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /** Uses {@code provider} instead of the type's own suggestions. */
    public RequiredArgumentBuilder<S, T> suggests(@Nullable SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    public @Nullable SuggestionProvider<S> getSuggestionsProvider() {
        return this.suggestionsProvider;
    }

    public String getName() {
        return this.name;
    }

    public ArgumentType<T> getType() {
        return this.type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public ArgumentCommandNode<S, T> build() {
        return withChildren(new ArgumentCommandNode<>(this.name, this.type, getCommand(), getRequirement(),
                this.suggestionsProvider));
    }
}
