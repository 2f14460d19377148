/*
 * Gives the handheld book renderer the first chance to draw the first-person hands. It is called
 * at the head of submitHandsWithItems, and if it reports that it drew, the vanilla hand and item
 * submission is cancelled for that frame. Priority 900 is lower than the Mixin default of 1000.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.folios.internal.client.handheld.HandheldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the handheld book renderer draw the first-person hands, skipping vanilla when it does. */
@Mixin(value = FirstPersonHandsAndItemsRenderer.class, priority = 900)
public abstract class ItemInHandRendererMixin {
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void folios$handheldBook(float partialTick, PoseStack poseStack, SubmitNodeCollector nodes,
                                     PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState handsState,
                                     CallbackInfo ci) {
        // The player comes from the client instance because HandheldRenderer.draw takes a
        // LocalPlayer, not a render state.
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player or no avatar state there is no light value to pass on, so vanilla
        // runs unchanged.
        if (player == null || playerState.avatarRenderState == null) return;
        // A false result leaves the callback uncancelled, so vanilla draws the hands as usual.
        if (HandheldRenderer.draw(partialTick, poseStack, nodes, player, playerState.avatarRenderState.lightCoords)) {
            ci.cancel();
        }
    }
}
