// Stand-in for Minecraft's PlayerModel: the humanoid model of a player, posed from its render state.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    /** How far an arm holding an item is raised, in radians. */
    private static final float HOLD = (float) Math.PI / 10.0F;
    /** How far the arms lean forward while crouching, in radians. */
    private static final float CROUCH = 0.4F;

    /** Poses the arms from the state: raised a little when holding an item, forward while crouching. */
    public void setupAnim(AvatarRenderState state) {
        // Minecraft also swings the limbs while walking and attacking; here only holding an item
        // and crouching move the arms.
        pose(rightArm, state.rightArmPose, state);
        pose(leftArm, state.leftArmPose, state);
    }

    private static void pose(ModelPart arm, ArmPose armPose, AvatarRenderState state) {
        arm.resetPose();
        if (armPose == ArmPose.ITEM) arm.xRot -= HOLD;
        if (state.isCrouching) arm.xRot += CROUCH;
    }
}
