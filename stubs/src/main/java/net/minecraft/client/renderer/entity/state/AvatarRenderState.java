// Stand-in for Minecraft's AvatarRenderState: what is needed to draw a player-like entity this frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderState {
    /** The entity's network id. */
    public int id;
    public boolean isInvisible;
    public boolean isCrouching;
    /** Body yaw, in degrees. */
    public float bodyRot;
    public float scale = 1.0F;
    /** Packed light at the entity. */
    public int lightCoords;
    /** Progress of the arm swing, 0 when not swinging. */
    public float attackTime;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
}
