// Stand-in for Minecraft's RandomSource: random numbers, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** From 0 (included) to bound (excluded). */
    int nextInt(int bound);

    static RandomSource create() {
        return of(new Random());
    }

    static RandomSource create(long seed) {
        return of(new Random(seed));
    }

    private static RandomSource of(Random random) {
        return random::nextInt;
    }
}
