// Stand-in for Minecraft's RenderPipelines: the game's named render pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * These pipelines hold only an id; Minecraft's also define shaders and blending.
 */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = named("gui_textured");
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = named("gui_textured_premultiplied_alpha");
    public static final RenderPipeline ENTITY_CUTOUT = named("entity_cutout");
    public static final RenderPipeline ENTITY_TRANSLUCENT = named("entity_translucent");

    private RenderPipelines() {}

    private static RenderPipeline named(String name) {
        return new RenderPipeline(Identifier.withDefaultNamespace("pipeline/" + name));
    }
}
