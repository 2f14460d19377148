/*
 * Forwards every keyboard event to BookLookup at the head of keyPress, with its action code,
 * before vanilla handling.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.BookLookup;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardLookupMixin {

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void folios$lookupKey(long handle, int action, KeyEvent event, CallbackInfo ci) {
        // Nothing is cancelled, so the key still reaches screens and keybinds whatever BookLookup
        // does with it.
        BookLookup.key(event, action);
    }
}
