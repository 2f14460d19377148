// Stand-in for Minecraft's RenderType: a named pipeline plus the texture it draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Only keeps a name, pipeline and texture, whereas Minecraft's RenderType also sets up state and
 * draws meshes with them.
 */
public class RenderType {
    private final String name;
    private final RenderPipeline pipeline;
    private final @Nullable Identifier texture;

    public RenderType(String name, RenderPipeline pipeline, @Nullable Identifier texture) {
        this.name = name;
        this.pipeline = pipeline;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture != null ? ", " + texture : "") + "]";
    }
}
