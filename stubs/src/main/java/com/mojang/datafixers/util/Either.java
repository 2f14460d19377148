// Stand-in for DataFixerUpper's Either: one of two values, written from the mod's call sites.
package com.mojang.datafixers.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holds either a left value of type {@code L} or a right value of type {@code R}.
 *
 * @param <L> the type of a left value
 * @param <R> the type of a right value
 */
public final class Either<L, R> {
    private final boolean isLeft;
    private final Object value;

    private Either(final boolean isLeft, final Object value) {
        this.isLeft = isLeft;
        this.value = value;
    }

    public static <L, R> Either<L, R> left(final L value) {
        return new Either<>(true, value);
    }

    public static <L, R> Either<L, R> right(final R value) {
        return new Either<>(false, value);
    }

    /** The value, through {@code left} or {@code right} as it is. */
    @SuppressWarnings("unchecked")
    public <T> T map(final Function<? super L, ? extends T> left, final Function<? super R, ? extends T> right) {
        return isLeft ? left.apply((L) value) : right.apply((R) value);
    }

    /** Hands a left value to {@code consumer}; does nothing for a right one. */
    @SuppressWarnings("unchecked")
    public void ifLeft(final Consumer<? super L> consumer) {
        if (isLeft) consumer.accept((L) value);
    }

    /** Hands a right value to {@code consumer}; does nothing for a left one. */
    @SuppressWarnings("unchecked")
    public void ifRight(final Consumer<? super R> consumer) {
        if (!isLeft) consumer.accept((R) value);
    }

    @Override
    public String toString() {
        return (isLeft ? "Left[" : "Right[") + value + "]";
    }
}
