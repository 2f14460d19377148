/*
 * Gives each GUI item render state a tint taken at construction from TintedGuiItems.current(). The
 * tint is readable later through the Tinted interface.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.paint.TintedGuiItems;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiItemRenderState.class)
public class GuiItemTintMixin implements TintedGuiItems.Tinted {
    /**
     * Holds -1 until the constructor tail runs, then whatever current() returned at that moment.
     * Later changes to the current tint leave an existing state alone.
     */
    @Unique
    private int folios$tint = -1;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void folios$takeTint(final CallbackInfo info) {
        folios$tint = TintedGuiItems.current();
    }

    @Override
    public int folios$tint() { return folios$tint; }
}
