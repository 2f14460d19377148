// Stand-in for Minecraft's HumanoidModel: a humanoid body; only the arms are kept.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T> {
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY,
        ITEM
    }
}
