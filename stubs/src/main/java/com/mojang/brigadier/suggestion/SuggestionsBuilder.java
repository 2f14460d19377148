// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the last word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Gathers suggestions that replace the input from {@link #getStart()} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    /** The whole input. */
    public String getInput() {
        return this.input;
    }

    public int getStart() {
        return this.start;
    }

    /** What has been typed of the part being completed. */
    public String getRemaining() {
        return this.remaining;
    }

    public String getRemainingLowerCase() {
        return this.remaining.toLowerCase(Locale.ROOT);
    }

    /** Offers {@code text} as a completion. */
    public SuggestionsBuilder suggest(String text) {
        this.result.add(new Suggestion(this.start, text));
        return this;
    }

    public Suggestions build() {
        return new Suggestions(this.result);
    }

    /** {@link #build()} as an already finished future. */
    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
