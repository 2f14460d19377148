// Stand-in for DataFixerUpper's DataResult: a value or an error message, written from the mod's call sites.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of decoding or encoding: either a value, or an error message that is built only when asked for.
 *
 * @param <R> the type of the value
 */
public final class DataResult<R> {
    private final @Nullable R value;
    private final @Nullable Supplier<String> message;

    private DataResult(final @Nullable R value, final @Nullable Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    /** A successful result holding {@code result}. */
    public static <R> DataResult<R> success(final R result) {
        return new DataResult<>(result, null);
    }

    /** A failed result whose message {@code message} supplies. */
    public static <R> DataResult<R> error(final Supplier<String> message) {
        // Errors here never carry a partial value or a lifecycle, unlike DataFixerUpper's, whose
        // map and flatMap also act on a partial value.
        return new DataResult<>(null, message);
    }

    /** The value, or empty when this is an error. */
    public Optional<R> result() {
        return message == null ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The value; throws {@link IllegalStateException} with the error message when this is an error. */
    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    /** The value; throws the exception {@code exception} makes from the error message when this is an error. */
    public <E extends Throwable> R getOrThrow(final Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message.get());
        return value;
    }

    /** This result with {@code function} applied to its value; an error stays the same error. */
    public <U> DataResult<U> map(final Function<? super R, ? extends U> function) {
        return message == null ? success(function.apply(value)) : error(message);
    }

    /** The result {@code function} gives for this value; an error stays the same error. */
    public <U> DataResult<U> flatMap(final Function<? super R, ? extends DataResult<U>> function) {
        return message == null ? function.apply(value) : error(message);
    }

    /** The error message, or {@code null} on success; for the codecs of this package, which prefix and join messages. */
    @Nullable String errorMessage() {
        return message == null ? null : message.get();
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]";
    }
}
