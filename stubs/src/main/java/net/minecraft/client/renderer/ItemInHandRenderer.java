// Stand-in for Minecraft's ItemInHandRenderer: the first-person hands and held items (tracked, not drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    /** How far a hand moves toward its target height per tick. */
    private static final float STEP = 0.4F;

    private float mainHandHeight;
    private float oMainHandHeight;
    private float offHandHeight;
    private float oOffHandHeight;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;

    /** Lowers a hand whose item changed, swaps the item in once lowered, and raises it again. */
    public void tick() {
        oMainHandHeight = mainHandHeight;
        oOffHandHeight = offHandHeight;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        mainHandHeight = approach(mainHandHeight, main == mainHandItem ? 1.0F : 0.0F);
        offHandHeight = approach(offHandHeight, off == offHandItem ? 1.0F : 0.0F);
        if (mainHandHeight <= 0.0F) mainHandItem = main;
        if (offHandHeight <= 0.0F) offHandItem = off;
    }

    private static float approach(float from, float to) {
        return from < to ? Math.min(to, from + STEP) : Math.max(to, from - STEP);
    }

    /** Submits both hands and their items; the stand-in draws nothing. */
    public void submitHandsWithItems(float frameInterp, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int lightCoords) {
    }
}
