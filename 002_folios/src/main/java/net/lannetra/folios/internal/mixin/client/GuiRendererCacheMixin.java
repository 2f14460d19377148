/*
 * Connects GuiRenderer to BookCache. Each render call first lets BookCache render anything pending
 * for this renderer. Inside draw, the main render target is swapped for BookCache's target
 * whenever one is returned.
 */
package net.lannetra.folios.internal.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.lannetra.folios.internal.client.screen.BookCache;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public class GuiRendererCacheMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void folios$renderCache(CallbackInfo ci) {
        // Runs at HEAD, before the renderer's own work in render.
        BookCache.renderPending((GuiRenderer) (Object) this);
    }

    /** Draws into the book cache's target instead of the main one while it is recording. */
    @WrapOperation(method = "draw", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;mainRenderTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;"))
    private RenderTarget folios$cacheTarget(GameRenderer renderer, Operation<RenderTarget> original) {
        // A null target leaves the original mainRenderTarget call in place. Wrapping, rather than
        // redirecting, keeps other wrappers of the same call in the chain.
        RenderTarget target = BookCache.target((GuiRenderer) (Object) this);
        return target != null ? target : original.call(renderer);
    }
}
