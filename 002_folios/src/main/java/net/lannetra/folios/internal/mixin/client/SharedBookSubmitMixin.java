/*
 * Hooks the player-avatar renderer so that, after each avatar is submitted for drawing, the
 * shared-book renderer receives that avatar's render state, pose stack and collector.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the book a player is shown reading, once the player is submitted. */
@Mixin(AvatarRenderer.class)
public abstract class SharedBookSubmitMixin {
    /**
     * Injected at the tail, so this runs only after submit has made its own submissions; the full
     * descriptor selects the overload by its four parameter types.
     */
    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At("TAIL"))
    private void folios$submitSharedBook(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        // Only the avatar state, pose and collector are handed on; the camera state and callback
        // go unused.
        SharedBooks.submit(state, pose, collector);
    }
}
