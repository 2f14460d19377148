/*
 * Exposes the client advancement tracker's private progress map, keyed by advancement holder, so
 * per-advancement progress can be read directly.
 */
package net.lannetra.folios.internal.mixin.client;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAdvancements.class)
public interface ClientAdvancementsAccessor {

    /**
     * The accessor returns the field's own map, so edits through it change the tracker's state.
     */
    @Accessor("progress") Map<AdvancementHolder, AdvancementProgress> folios$progress();
}
