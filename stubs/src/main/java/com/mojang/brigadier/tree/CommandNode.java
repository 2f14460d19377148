// Stand-in for Brigadier's CommandNode: one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/** A named node with an optional command, a requirement on the source, and children. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private @Nullable Command<S> command;

    protected CommandNode(@Nullable Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The literal word, or the argument name. */
    public abstract String getName();

    /**
     * Reads this node's word from the reader.
     *
     * @param arguments where an argument node puts its parsed value
     * @return false if a literal doesn't match here (the cursor is then unchanged)
     * @throws CommandSyntaxException if an argument's value is bad
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** Completions for this node's word, typed so far as {@code builder.getRemaining()}. */
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public @Nullable Command<S> getCommand() {
        return this.command;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    /** Whether the source may see and use this node. */
    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    public @Nullable CommandNode<S> getChild(String name) {
        return this.children.get(name);
    }

    /** The children, literals before arguments, each group in the order added. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : this.children.values()) if (child instanceof LiteralCommandNode) ordered.add(child);
        for (CommandNode<S> child : this.children.values()) if (!(child instanceof LiteralCommandNode)) ordered.add(child);
        return ordered;
    }

    /**
     * Adds a child; if one of that name exists, the new node's command (if any) replaces
     * its command and the new node's children are merged into it. The first requirement stays.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = this.children.get(node.getName());
        if (existing == null) {
            this.children.put(node.getName(), node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
