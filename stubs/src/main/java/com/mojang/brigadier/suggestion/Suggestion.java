// Stand-in for Brigadier's Suggestion: one completion for the end of a typed command.
package com.mojang.brigadier.suggestion;

/** Text that replaces the input from {@link #getStart()} to its end. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** Where in the input the suggested text begins. */
    public int getStart() {
        return this.start;
    }

    public String getText() {
        return this.text;
    }

    /** The input with this suggestion put in place of its tail. */
    public String apply(String input) {
        return input.substring(0, Math.min(this.start, input.length())) + this.text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && other.start == this.start && other.text.equals(this.text);
    }

    @Override
    public int hashCode() {
        return 31 * this.start + this.text.hashCode();
    }

    @Override
    public String toString() {
        return "Suggestion{" + this.start + ", '" + this.text + "'}";
    }
}
