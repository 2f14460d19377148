// Stand-in for Minecraft's ProfilerFiller: profiling sections; this one records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that ignores everything. */
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    /**
     * No-op here; Minecraft's push and pop are abstract.
     */
    default void push(String section) {}

    default void pop() {}
}
