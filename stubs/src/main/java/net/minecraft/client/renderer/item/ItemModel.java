// Stand-in for Minecraft's ItemModel: fills an item render state; its unbaked form is read from the model JSON.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext,
                @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed);

    /** The model as read from JSON, before baking. */
    interface Unbaked {
        /** The codec of this kind of model, as registered in {@link ItemModels#ID_MAPPER}. */
        MapCodec<? extends Unbaked> type();

        ItemModel bake(BakingContext context);
    }

    /** What baking has at hand; nothing is needed by the stand-in models. */
    record BakingContext() {}
}
