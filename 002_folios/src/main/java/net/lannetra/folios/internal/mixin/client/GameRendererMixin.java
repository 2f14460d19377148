/*
 * Adjusts the game renderer while a handheld book is current. The block outline is suppressed, and
 * the view bob applied during hand rendering is replaced with a scaled-down one.
 * HandheldRenderer.vanillaHands is set at the start of renderItemInHand and cleared at its return.
 * This lets bobView tell the call made during hand rendering from any other call.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.handheld.HandheldRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Multiplier on the entity's bob amount. With bob 1.0, the sideways shift peaks at 0.15, the
     * roll at 0.9 degrees and the pitch at 1.5 degrees.
     */
    @Unique private static final float FOLIOS$BOB = 0.3F;

    @Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
    private void folios$noOutline(CallbackInfoReturnable<Boolean> cir) {
        // Any current handheld book hides the outline; with none, the vanilla decision stands.
        if (HandheldBook.current() != null) cir.setReturnValue(false);
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void folios$handsStart(CameraRenderState cameraState, float deltaPartialTick, Matrix4fc modelViewMatrix, CallbackInfo ci) {
        HandheldRenderer.vanillaHands = true;
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void folios$handsEnd(CameraRenderState cameraState, float deltaPartialTick, Matrix4fc modelViewMatrix, CallbackInfo ci) {
        HandheldRenderer.vanillaHands = false;
    }

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void folios$steadyBook(CameraRenderState cameraState, PoseStack poseStack, CallbackInfo ci) {
        // Outside hand rendering, or with no book, the vanilla bob runs unchanged.
        if (!HandheldRenderer.vanillaHands || HandheldBook.current() == null) return;

        // Cancelled before the player check, so a non-player camera entity gets no bob at all in
        // this case.
        ci.cancel();
        if (!cameraState.entityRenderState.isPlayer) return;
        // The walk distance times pi gives the phase. One full sine cycle spans two units of walk
        // distance.
        float walked = cameraState.entityRenderState.backwardsInterpolatedWalkDistance * Mth.PI;
        float bob = cameraState.entityRenderState.bob * FOLIOS$BOB;

        // Example with bob 1.0 (so bob here is 0.3) and walked = pi/2: x shifts 0.15, y shifts 0,
        // and the roll below is 0.9 degrees.
        poseStack.translate(Mth.sin(walked) * bob * 0.5F, -Math.abs(Mth.cos(walked) * bob), 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(walked) * bob * 3.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(walked - 0.2F) * bob) * 5.0F));
    }
}
