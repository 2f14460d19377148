// Stand-in for Minecraft's ItemModelResolver: fills an item render state for a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    /** Resolves the stack as shown in a display context; an empty stack leaves the state empty. */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.stack = stack;
        state.displayContext = displayContext;
    }
}
