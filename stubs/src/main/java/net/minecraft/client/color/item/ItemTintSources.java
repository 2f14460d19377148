// Stand-in for Minecraft's ItemTintSources: the registry of item tint source types, by id.
package net.minecraft.client.color.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class ItemTintSources {
    /** Tint source types: the "type" id in a model JSON to the codec of the source. */
    public static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemTintSource>> ID_MAPPER = new ExtraCodecs.LateBoundIdMapper<>();

    private ItemTintSources() {}
}
