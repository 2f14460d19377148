// Stand-in for Minecraft's DataComponentType: a kind of data a stack can carry, with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Keeps both codecs exactly as the builder got them, so either may be null; Minecraft's build
 * instead derives a missing network codec from the save codec and fails when both are missing.
 */
public final class DataComponentType<T> {
    private final @Nullable Codec<T> codec;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private final boolean ignoreSwapAnimation;

    private DataComponentType(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec,
            boolean ignoreSwapAnimation) {
        this.codec = codec;
        this.streamCodec = streamCodec;
        this.ignoreSwapAnimation = ignoreSwapAnimation;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** How the value is saved, or null when it isn't. */
    public @Nullable Codec<T> codec() {
        return codec;
    }

    /** How the value is sent, or null when it isn't. */
    public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public boolean ignoreSwapAnimation() {
        return ignoreSwapAnimation;
    }

    public static final class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean ignoreSwapAnimation;

        private Builder() {}

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> ignoreSwapAnimation() {
            this.ignoreSwapAnimation = true;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec, ignoreSwapAnimation);
        }
    }
}
