// Stand-in for Minecraft's SpecialModelRenderers: the registry of special model renderer types, by id.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class SpecialModelRenderers {
    /** Special renderer types: the "type" id in a model JSON to the codec of its unbaked form. */
    public static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER = new ExtraCodecs.LateBoundIdMapper<>();

    private SpecialModelRenderers() {}
}
