/*
 * Mirrors calls into a GuiRenderState to BookCache while BookCache records that instance. Stratum
 * and layer changes, elements, text, items and picture-in-picture states are each forwarded at the
 * head of the vanilla method, so BookCache sees them in call order. Items can also be diverted:
 * when ScaledGuiItems supplies a sharp picture for one, that picture is added instead and the
 * vanilla item path is cancelled. A diverted item therefore reaches BookCache through the picture
 * hook, not the item hook.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.paint.ScaledGuiItems;
import net.lannetra.folios.internal.client.screen.BookCache;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderState.class)
public class GuiRenderStateCacheMixin {

    @Inject(method = "nextStratum", at = @At("HEAD"))
    private void folios$stratum(CallbackInfo ci) {
        // records is asked on every call, so states other than the recorded one are ignored.
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.stratum();
    }

    @Inject(method = "up", at = @At("HEAD"))
    private void folios$up(CallbackInfo ci) {
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.up();
    }

    @Inject(method = "addGuiElement", at = @At("HEAD"))
    private void folios$element(GuiElementRenderState element, CallbackInfo ci) {
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.element(element);
    }

    @Inject(method = "addText", at = @At("HEAD"))
    private void folios$text(GuiTextRenderState text, CallbackInfo ci) {
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.text(text);
    }

    @Inject(method = "addItem", at = @At("HEAD"), cancellable = true)
    private void folios$item(GuiItemRenderState item, CallbackInfo ci) {
        // Under a scaled pose the item is drawn sharp instead, as a picture of its own.
        PictureInPictureRenderState sharp = ScaledGuiItems.scaled(item);
        // The diversion is checked before records, so scaled items become pictures whether or not
        // the cache is recording.
        if (sharp != null) {
            ((GuiRenderState) (Object) this).addPicturesInPictureState(sharp);
            ci.cancel();
            return;
        }
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.item(item);
    }

    @Inject(method = "addPicturesInPictureState", at = @At("HEAD"))
    private void folios$picture(PictureInPictureRenderState picture, CallbackInfo ci) {
        if (BookCache.records((GuiRenderState) (Object) this)) BookCache.picture(picture);
    }
}
