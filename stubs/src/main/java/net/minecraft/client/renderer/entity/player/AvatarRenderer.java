// Stand-in for Minecraft's AvatarRenderer: renders player-like entities; here it poses the model and draws nothing.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

public class AvatarRenderer<T> {
    private final PlayerModel model = new PlayerModel();

    /** Submits a player: the model is posed for the state; nothing is drawn. */
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        model.setupAnim(state);
    }

    /** Submits the right arm alone, skinned, with or without its sleeve. */
    public void renderRightHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(model.rightArm);
    }

    /** Submits the left arm alone, skinned, with or without its sleeve. */
    public void renderLeftHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(model.leftArm);
    }

    /** A hand is drawn straight, from its rest pose. */
    private void renderHand(ModelPart arm) {
        // Only resets the arm and submits nothing, unlike Minecraft, which submits the skinned
        // arm.
        arm.resetPose();
    }
}
