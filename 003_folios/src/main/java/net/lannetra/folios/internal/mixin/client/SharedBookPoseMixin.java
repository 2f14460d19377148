/*
 * Runs after vanilla has posed the player model and then changes the arm rotations in one of two
 * ways. If SharedBooks reports the entity as showing a shared book, both arms go to
 * SharedBooks.holdArms along with the crouch state and the book's openness. Otherwise, each arm
 * that holds a GuideBookItem in the ITEM pose is tilted by 0.3 on x, unless a swing is in
 * progress.
 */
package net.lannetra.folios.internal.mixin.client;

import net.lannetra.folios.api.GuideBookItem;
import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses the arms after vanilla: a shown shared book holds both arms, otherwise an arm
 * holding a guide book is raised slightly when not swinging. */
@Mixin(PlayerModel.class)
public abstract class SharedBookPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void folios$holdSharedBook(AvatarRenderState state, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a HumanoidModel at compile
        // time. At runtime this is the PlayerModel instance.
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        if (SharedBooks.isShown(state.id)) {
            SharedBooks.holdArms(model.rightArm, model.leftArm, state.isCrouching, SharedBooks.openness(state.id));
        } else if (!(state.swingAnimation > 0F)) {
            if (state.rightHandItemStack.getItem() instanceof GuideBookItem && state.rightArmPose == HumanoidModel.ArmPose.ITEM) {
                // Subtracting from xRot after vanilla has set it layers the offset on top of the
                // vanilla pose; 0.3 radians is about 17 degrees.
                model.rightArm.xRot -= 0.3F;
            }
            if (state.leftHandItemStack.getItem() instanceof GuideBookItem && state.leftArmPose == HumanoidModel.ArmPose.ITEM) {
                model.leftArm.xRot -= 0.3F;
            }
        }
    }
}
