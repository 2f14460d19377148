// Stand-in for Brigadier's CommandDispatcher: parses and runs typed commands, and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * A tree of commands. Input is words separated by single spaces; a leading {@code /} is
 * skipped. At each node, literal children are tried before argument children, and the first
 * way through that consumes the whole input and ends at a node with a command wins. Nodes
 * whose requirement the source fails are treated as absent.
 */
public class CommandDispatcher<S> {
    private static final char SEPARATOR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return this.root;
    }

    /** Adds a top-level command, merging it into any registered under the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} and runs the command of the node it ends at.
     *
     * @return the command's result
     * @throws CommandSyntaxException if the input is unknown, incomplete or has a bad argument,
     *         or if the command itself throws it
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = start(input);
        Failure failure = new Failure(reader.getCursor());
        Match<S> match = walk(this.root, reader, source, new LinkedHashMap<>(), failure);
        if (match == null) throw failure.toException(input);
        Command<S> command = match.node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return command.run(new CommandContext<>(source, input, match.arguments));
    }

    /**
     * Completions for the last, partly typed word of {@code input}: literal names that start
     * with it, or what an argument's suggestion provider (or type) offers. Each suggestion
     * replaces the input from its start on. The future is already finished unless a custom
     * provider returns an unfinished one.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        collect(this.root, start(input), source, new LinkedHashMap<>(), parts);
        return CompletableFuture.allOf(parts.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(parts.stream().map(CompletableFuture::join).toList()));
    }

    private static StringReader start(String input) {
        StringReader reader = new StringReader(input);
        if (reader.canRead() && reader.peek() == '/') reader.skip();
        return reader;
    }

    /** Tries each usable child at the cursor; returns a full match, or null with the failure noted. */
    private @Nullable Match<S> walk(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        failure.reached(start);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (!parseChild(child, reader, parsed)) continue;
            } catch (CommandSyntaxException e) {
                failure.error(e, start);
                reader.setCursor(start);
                continue;
            }
            failure.reached(reader.getCursor());
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new Match<>(child, parsed);
            } else if (reader.canRead(2)) {
                // Only descend when a word follows the space; a trailing space is left unmatched.
                reader.skip();
                Match<S> match = walk(child, reader, source, parsed, failure);
                if (match != null) return match;
            }
            reader.setCursor(start);
        }
        return null;
    }

    /**
     * Reads the child's word; false if it's a literal that doesn't match. Throws if an argument
     * is bad or isn't followed by a space or the end.
     */
    private static <S> boolean parseChild(CommandNode<S> child, StringReader reader, Map<String, Object> parsed)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        try {
            if (!child.parse(reader, parsed)) {
                reader.setCursor(start);
                return false;
            }
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Could not parse command: " + e.getMessage(), reader.getString(), start);
        }
        if (reader.canRead() && reader.peek() != SEPARATOR)
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    reader.getString(), reader.getCursor());
        return true;
    }

    /** Walks the tree as far as the input goes, gathering each usable child's completions there. */
    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            List<CompletableFuture<Suggestions>> parts) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            boolean descended = false;
            try {
                if (parseChild(child, reader, parsed) && reader.canRead()) {
                    reader.skip();
                    collect(child, reader, source, parsed, parts);
                    descended = true;
                }
            } catch (CommandSyntaxException ignored) {
                // The word is still being typed; suggest for it below.
            }
            reader.setCursor(start);
            if (descended) continue;
            CommandContext<S> context = new CommandContext<>(source, reader.getString(), arguments);
            try {
                parts.add(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start)));
            } catch (CommandSyntaxException ignored) {
                // A provider that can't suggest here offers nothing.
            }
        }
    }

    /** A node the whole input ended at, with the arguments parsed on the way. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    /** The most useful error seen while walking: a bad argument, or how far the input was understood. */
    private static final class Failure {
        private int furthest;
        private @Nullable CommandSyntaxException error;
        private int errorAt = -1;

        Failure(int start) {
            this.furthest = start;
        }

        void reached(int cursor) {
            this.furthest = Math.max(this.furthest, cursor);
        }

        void error(CommandSyntaxException e, int start) {
            int at = Math.max(e.getCursor(), start);
            if (at < this.errorAt) return;
            this.error = e;
            this.errorAt = at;
        }

        CommandSyntaxException toException(String input) {
            if (this.error != null && this.errorAt >= this.furthest) {
                if (this.error.getInput() != null) return this.error;
                return new CommandSyntaxException(this.error.getRawMessage(), input, this.errorAt);
            }
            return new CommandSyntaxException("Unknown or incomplete command", input, this.furthest);
        }
    }
}
