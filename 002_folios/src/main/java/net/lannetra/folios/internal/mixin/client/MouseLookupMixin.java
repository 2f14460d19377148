/*
 * Forwards every mouse button event to BookLookup at the head of onButton, with its action code,
 * before vanilla handling.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.BookLookup;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseLookupMixin {

    @Inject(method = "onButton", at = @At("HEAD"))
    private void folios$lookupButton(long handle, MouseButtonInfo button, int action, CallbackInfo ci) {
        // Only the button number is passed on, and the event is never cancelled, so vanilla still
        // handles the click.
        BookLookup.button(button.button(), action);
    }
}
