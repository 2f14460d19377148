// Stand-in for Minecraft's ItemTintSource: computes a tint colour for an item stack.
package net.minecraft.client.color.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface ItemTintSource {
    /** The ARGB tint for the stack. */
    int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner);

    /** The codec of this kind of tint source, as registered in {@link ItemTintSources#ID_MAPPER}. */
    MapCodec<? extends ItemTintSource> type();
}
