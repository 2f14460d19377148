// Stand-in for Brigadier's Suggestions: the sorted completions offered for a typed command.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** A list of suggestions, without duplicates, sorted by text ignoring case. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(Collection<Suggestion> suggestions) {
        Set<Suggestion> unique = new LinkedHashSet<>(suggestions);
        List<Suggestion> sorted = new ArrayList<>(unique);
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        this.list = List.copyOf(sorted);
    }

    public List<Suggestion> getList() {
        return this.list;
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    /** An already finished future of no suggestions. */
    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** All suggestions of several lists in one. */
    public static Suggestions merge(Collection<Suggestions> all) {
        List<Suggestion> joined = new ArrayList<>();
        for (Suggestions suggestions : all) joined.addAll(suggestions.list);
        return new Suggestions(joined);
    }

    @Override
    public String toString() {
        return "Suggestions" + this.list;
    }
}
