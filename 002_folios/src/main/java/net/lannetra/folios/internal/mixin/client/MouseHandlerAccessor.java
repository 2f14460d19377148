package net.lannetra.folios.internal.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the {@code mouseGrabbed} flag of {@link MouseHandler} directly. */
@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {
    @Accessor("mouseGrabbed")
    void folios$setMouseGrabbed(boolean grabbed);
}
