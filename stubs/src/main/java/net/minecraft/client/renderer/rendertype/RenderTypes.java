// Stand-in for Minecraft's RenderTypes: factories for the render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new ConcurrentHashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();

    private RenderTypes() {}

    /** Entity geometry with alpha-tested (cut out) texture. */
    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, id -> new RenderType("entity_cutout", RenderPipelines.ENTITY_CUTOUT, id));
    }

    /** Entity geometry with blended (translucent) texture. */
    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> new RenderType("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, id));
    }
}
