/*
 * Captures the resource manager when the shader manager starts a reload, and hands it to the guide
 * library once the shader manager's apply step has finished. The field is written at the head of
 * reload and read at the tail of apply. Apply therefore depends on an earlier reload on the same
 * instance having stored a manager.
 */
package net.lannetra.folios.internal.mixin.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.lannetra.folios.internal.client.FoliosLibrary;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reloads the guide library after the shaders are applied, using the resource manager of the last reload. */
@Mixin(ShaderManager.class)
public abstract class ShaderManagerMixin {
    /**
     * Null until the first reload reaches this instance, and overwritten by each later reload, so
     * apply sees the most recent manager.
     */
    @Unique
    private @Nullable ResourceManager folios$manager;

    @Inject(method = "reload", at = @At("HEAD"))
    private void folios$keepManager(PreparableReloadListener.SharedState sharedState, Executor backgroundExecutor, PreparableReloadListener.PreparationBarrier preparationBarrier, Executor gameExecutor, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        folios$manager = sharedState.resourceManager();
    }

    @Inject(method = "apply", at = @At("TAIL"))
    private void folios$reloadBooks(CallbackInfo ci) {
        // The null check skips the library reload when apply runs before any reload has stored a
        // manager.
        if (folios$manager != null) FoliosLibrary.reload(folios$manager);
    }
}
