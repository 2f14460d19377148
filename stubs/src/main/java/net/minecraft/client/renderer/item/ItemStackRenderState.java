// Stand-in for Minecraft's ItemStackRenderState: an item resolved for drawing (its stack and display context).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    @Nullable ItemStack stack;
    @Nullable ItemDisplayContext displayContext;
    boolean usesBlockLight;
    boolean animated;

    /** Forgets the item. */
    public void clear() {
        stack = null;
        displayContext = null;
        usesBlockLight = false;
        animated = false;
    }

    /** Whether the model is lit like a block (3D) rather than flat. */
    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    /** Submits the item's model with the pose; the stand-in draws nothing. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
