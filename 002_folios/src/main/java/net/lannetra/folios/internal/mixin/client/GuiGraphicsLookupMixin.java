/*
 * Appends a pending BookLookup tooltip line to whatever tooltip is being queued for the next
 * frame. It does this by replacing the list argument at the start of
 * setTooltipForNextFrameInternal.
 */
package net.lannetra.folios.internal.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.internal.client.BookLookup;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsLookupMixin {

    @ModifyVariable(method = "setTooltipForNextFrameInternal", at = @At("HEAD"), argsOnly = true)
    private List<ClientTooltipComponent> folios$lookup(List<ClientTooltipComponent> lines) {
        // takePending hands the line over. With none pending, the caller's list passes through as
        // is.
        ClientTooltipComponent lookup = BookLookup.takePending();
        if (lookup == null) return lines;

        // Copying leaves the caller's list unmodified and works even if that list rejects add. The
        // lookup line ends up last.
        List<ClientTooltipComponent> with = new ArrayList<>(lines);
        with.add(lookup);
        return with;
    }
}
