/*
 * While a handheld book is current, freezes the first-person hand animation and lets
 * HandheldRenderer take over hand drawing. The tick hook replaces vanilla tick: it pins both hands
 * at full height and copies the held stacks. The submit hook cancels vanilla hand drawing whenever
 * HandheldRenderer.draw reports that it drew.
 */
package net.lannetra.folios.internal.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.handheld.HandheldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 900 is below Mixin's default of 1000.
 */
@Mixin(value = ItemInHandRenderer.class, priority = 900)
public abstract class ItemInHandRendererMixin {

    @Shadow private float mainHandHeight;
    @Shadow private float oMainHandHeight;
    @Shadow private float offHandHeight;
    @Shadow private float oOffHandHeight;
    @Shadow private ItemStack mainHandItem;
    @Shadow private ItemStack offHandItem;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void folios$restWhileReading(CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A missing player also falls through to vanilla tick, since the hands cannot be read.
        if (HandheldBook.current() == null || player == null) return;

        // Setting both the current and previous heights to 1.0 makes the interpolated height 1.0
        // at any partial tick. For example, interpolating 1.0 and 1.0 at 0.4 gives 1.0, so the
        // hands stay fully raised while reading.
        oMainHandHeight = mainHandHeight = oOffHandHeight = offHandHeight = 1.0F;
        // Stacks are copied from the player even though vanilla tick is skipped, so the stored
        // items match the hands.
        mainHandItem = player.getMainHandItem();
        offHandItem = player.getOffhandItem();
        ci.cancel();
    }

    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void folios$handheldBook(float frameInterp, PoseStack poseStack, SubmitNodeCollector collector,
                                     LocalPlayer player, int lightCoords, CallbackInfo ci) {
        // true means HandheldRenderer submitted the hands itself. false leaves vanilla drawing in
        // place.
        if (HandheldRenderer.draw(frameInterp, poseStack, collector, player, lightCoords))
            ci.cancel();
    }
}
