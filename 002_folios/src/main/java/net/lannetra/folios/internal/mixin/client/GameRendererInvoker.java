/*
 * Lets other code call GameRenderer's private bobHurt and bobView, which apply camera transforms
 * for the given camera state to a pose stack.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererInvoker {

    @Invoker("bobHurt") void folios$bobHurt(CameraRenderState cameraState, PoseStack poseStack);

    /**
     * Calls through this invoker still pass the GameRendererMixin hook on bobView. That hook swaps
     * in a softer bob while vanillaHands is set and a handheld book is current.
     */
    @Invoker("bobView") void folios$bobView(CameraRenderState cameraState, PoseStack poseStack);
}
