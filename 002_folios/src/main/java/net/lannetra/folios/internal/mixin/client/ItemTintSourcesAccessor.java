package net.lannetra.folios.internal.mixin.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The id mapper of item tint source types, so the guide cover tint can be added to it. */
@Mixin(ItemTintSources.class)
public interface ItemTintSourcesAccessor {

    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemTintSource>> folios$idMapper() {
        throw new AssertionError();
    }
}
