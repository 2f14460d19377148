/*
 * Tells FoliosNetwork when a player's advancement changes. Hooks on the server's award and revoke
 * methods run after vanilla returns. Each reads the returned flag and the recomputed progress
 * before reporting.
 */
package net.lannetra.folios.internal.mixin;

import net.lannetra.folios.internal.FoliosNetwork;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsMixin {

    @Shadow private ServerPlayer player;

    @Inject(method = "award", at = @At("RETURN"))
    private void folios$awarded(AdvancementHolder holder, String criterionKey, CallbackInfoReturnable<Boolean> cir) {
        // The return value is true when award changed the criterion. The isDone check drops
        // partial progress, so a three-criterion advancement reports once, on the third grant.
        if (cir.getReturnValueZ() && ((PlayerAdvancements) (Object) this).getOrStartProgress(holder).isDone())
            FoliosNetwork.changed(player, holder, true);
    }

    @Inject(method = "revoke", at = @At("RETURN"))
    private void folios$revoked(AdvancementHolder holder, String criterionKey, CallbackInfoReturnable<Boolean> cir) {
        // Fires whenever a criterion was actually removed and the advancement is left unfinished.
        // This also covers revoking from an advancement that was not yet complete.
        if (cir.getReturnValueZ() && !((PlayerAdvancements) (Object) this).getOrStartProgress(holder).isDone())
            FoliosNetwork.changed(player, holder, false);
    }
}
