// Stand-in for Brigadier's ArgumentBuilder: the fluent base for building command nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Collects a node's children, command and requirement; {@code T} is the concrete builder,
 * so chained calls keep their type.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private @Nullable Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /** Builds the node. */
    public abstract CommandNode<S> build();

    /** Adds a child, built now. */
    public T then(ArgumentBuilder<S, ?> argument) {
        this.children.add(argument.build());
        return getThis();
    }

    /** Sets what runs when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** Hides this node (and all below it) from sources failing the test. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public @Nullable Command<S> getCommand() {
        return this.command;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    /** Adds the collected children to a freshly built node. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : this.children) node.addChild(child);
        return node;
    }
}
