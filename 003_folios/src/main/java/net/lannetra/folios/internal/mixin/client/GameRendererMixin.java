/*
 * Changes world rendering while a handheld book is open: the block outline is suppressed, and
 * during the hand pass the view bob is replaced by a weaker one. A flag is set at the head of
 * renderItemInHand and cleared at its return to mark that pass, so bobView calls outside it keep
 * vanilla behaviour. Whether a book is open is read from HandheldBook.current() on each call.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * True only between the head and the return of renderItemInHand; bobView reads it to tell the
     * hand pass from other passes.
     */
    @Unique
    private boolean folios$drawingHands;

    /** Scale applied to the view bob while a handheld book is drawn. */
    @Unique
    private static final float FOLIOS$BOB = 0.3F;

    /** Hides the block outline while a handheld book is open. */
    @Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
    private void folios$noOutline(CallbackInfoReturnable<Boolean> cir) {
        if (HandheldBook.current() != null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void folios$handsStart(CameraRenderState camera, PlayerRenderState player, GpuTextureView depthClearingTexture, CallbackInfo ci) {
        folios$drawingHands = true;
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void folios$handsEnd(CameraRenderState camera, PlayerRenderState player, GpuTextureView depthClearingTexture, CallbackInfo ci) {
        // A RETURN injection is placed before every return point of the method, so the flag is
        // cleared on each normal exit.
        folios$drawingHands = false;
    }

    /** While the hands are drawn with a handheld book open, replaces the vanilla view bob
     * with a damped version of it. */
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void folios$steadyBook(CameraRenderState camera, PoseStack poseStack, CallbackInfo ci) {
        if (!folios$drawingHands || HandheldBook.current() == null) return;
        ci.cancel();
        // The cancel comes before this check, so in the hand pass a non-player camera entity gets
        // no bob at all rather than the vanilla one.
        if (!camera.entityRenderState.isPlayer) return;
        // Example: a walk distance of 0.5 gives walked = pi/2, where sin is 1 and cos is 0. With a
        // bob of 0.1, scaled by 0.3 to 0.03, the pose shifts 0.015 sideways and 0 down. It rolls
        // 0.09 degrees and pitches about 0.03 degrees.
        float walked = camera.entityRenderState.backwardsInterpolatedWalkDistance * (float) Math.PI;
        float bob = camera.entityRenderState.bob * FOLIOS$BOB;
        // Because of abs, the vertical offset is never positive, so the hands only dip, twice per
        // full cycle of walked.
        poseStack.translate(Mth.sin(walked) * bob * 0.5F, -Math.abs(Mth.cos(walked) * bob), 0.0F);
        poseStack.rotate(Axis.ZP.rotationDegrees(Mth.sin(walked) * bob * 3.0F));
        // The 0.2 offset makes the pitch lag the step slightly, and abs keeps it non-negative.
        poseStack.rotate(Axis.XP.rotationDegrees(Math.abs(Mth.cos(walked - 0.2F) * bob) * 5.0F));
    }
}
