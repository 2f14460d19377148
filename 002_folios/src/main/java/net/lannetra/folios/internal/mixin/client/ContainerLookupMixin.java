/*
 * Brackets each container-screen tooltip pass with BookLookup calls. Before the tooltip is
 * extracted, it passes the stack under the cursor; after the pass returns, it ends that state.
 * Code that runs while the tooltip is built can therefore see which stack is hovered.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.internal.client.BookLookup;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class ContainerLookupMixin {

    @Shadow protected @Nullable Slot hoveredSlot;

    @Inject(method = "extractTooltip", at = @At("HEAD"))
    private void folios$lookUp(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // A missing or empty slot still calls hovering, with ItemStack.EMPTY, so BookLookup hears
        // of every pass even with nothing under the cursor.
        BookLookup.hovering(hoveredSlot != null && hoveredSlot.hasItem() ? hoveredSlot.getItem() : ItemStack.EMPTY);
    }

    @Inject(method = "extractTooltip", at = @At("RETURN"))
    private void folios$lookedUp(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // Runs at RETURN, so the state set at HEAD is ended on normal exit from extractTooltip.
        BookLookup.doneHovering();
    }
}
