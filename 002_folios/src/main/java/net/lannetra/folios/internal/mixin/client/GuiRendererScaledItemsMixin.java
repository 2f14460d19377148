/*
 * Lets ScaledGuiItems take over GuiRenderer's picture-in-picture preparation for its own states.
 * ScaledGuiItems.startFrame runs at the head of preparePictureInPicture, ahead of that method's
 * own work. Each ScaledGuiItems.State is handed to ScaledGuiItems.prepare with the renderer's
 * render state, feature dispatcher and GUI scale, and the vanilla preparation is skipped. Any
 * other picture state passes through untouched. ScaledGuiItems.close runs after the renderer's
 * close finishes.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.paint.ScaledGuiItems;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GuiRenderer.class)
public class GuiRendererScaledItemsMixin {

    @Shadow @Final private GuiRenderState renderState;
    @Shadow @Final private FeatureRenderDispatcher featureRenderDispatcher;

    @Inject(method = "preparePictureInPicture", at = @At("HEAD"))
    private void folios$startFrame(CallbackInfo ci) {
        ScaledGuiItems.startFrame();
    }

    /**
     * Hooks the two-argument form. require = 0 lets the mixin load when this signature is absent,
     * and the three-argument hook below covers the other form.
     */
    @Inject(method = "preparePictureInPictureState(Lnet/minecraft/client/renderer/state/gui/pip/PictureInPictureRenderState;I)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void folios$prepare(PictureInPictureRenderState state, int guiScale, CallbackInfo ci) {
        // Other picture states return here, so vanilla prepares them as usual.
        if (!(state instanceof ScaledGuiItems.State item)) return;
        ScaledGuiItems.prepare(item, renderState, featureRenderDispatcher, guiScale);
        ci.cancel();
    }

    @Inject(method = "preparePictureInPictureState(Lnet/minecraft/client/renderer/state/gui/pip/PictureInPictureRenderState;IZ)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void folios$prepareNeoForge(PictureInPictureRenderState state, int guiScale, boolean flag, CallbackInfoReturnable<Boolean> cir) {
        if (!(state instanceof ScaledGuiItems.State item)) return;
        ScaledGuiItems.prepare(item, renderState, featureRenderDispatcher, guiScale);
        // This form returns a boolean, so the hook sets true instead of calling plain cancel.
        // setReturnValue also cancels the method.
        cir.setReturnValue(true);
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void folios$close(CallbackInfo ci) {
        ScaledGuiItems.close();
    }
}
