// Stand-in for Minecraft's SpecialModelRenderer: code-drawn item model parts, given an argument taken from the stack.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public interface SpecialModelRenderer<T> {
    void submit(@Nullable T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outlineColor);

    /** Reports points spanning what is drawn. */
    void getExtents(Consumer<Vector3fc> output);

    /** The argument drawn for a stack. */
    @Nullable T extractArgument(ItemStack stack);

    /** The renderer as read from JSON, before baking. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        /** The codec of this kind of renderer, as registered in {@link SpecialModelRenderers#ID_MAPPER}. */
        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking has at hand; nothing is needed by the stand-in renderers. */
    record BakingContext() {}
}
