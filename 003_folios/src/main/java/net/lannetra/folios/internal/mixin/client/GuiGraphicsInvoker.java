/*
 * An accessor mixin: casting a GuiGraphicsExtractor instance to this interface lets callers invoke
 * its innerBlit method directly.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code innerBlit} of {@link GuiGraphicsExtractor}. */
@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsInvoker {
    /**
     * Arguments follow innerBlit's order: the rectangle as x1, y1, x2, y2, then u0 and u1 before
     * v0 and v1, then the colour.
     */
    @Invoker("innerBlit")
    void folios$blit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1, int colour);
}
