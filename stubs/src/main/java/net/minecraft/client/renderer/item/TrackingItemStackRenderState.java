// Stand-in for Minecraft's TrackingItemStackRenderState: an item render state that can tell whether it looks the same as before.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;

import org.jspecify.annotations.Nullable;

public class TrackingItemStackRenderState extends ItemStackRenderState {
    /** A value equal for two states that look the same. */
    public Object getModelIdentity() {
        // Only item and context count here, unlike Minecraft's fuller identity.
        return new Identity(stack == null ? null : stack.getItem(), displayContext);
    }

    /** Whether the model changes over time, so a drawn copy goes stale. */
    public boolean isAnimated() {
        return animated;
    }

    private record Identity(@Nullable Item item, @Nullable ItemDisplayContext context) {}
}
