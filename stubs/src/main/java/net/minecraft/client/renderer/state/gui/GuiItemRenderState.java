// Stand-in for Minecraft's GuiItemRenderState: an item drawn in the GUI.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** A 16x16 item at (x, y) under {@code pose}; the pose is kept, not copied, so it can be adjusted. */
public class GuiItemRenderState {
    private final ItemStack stack;
    private final Matrix3x2f pose;
    private final TrackingItemStackRenderState itemStackRenderState;
    private final int x;
    private final int y;
    private final @Nullable ScreenRectangle scissorArea;

    public GuiItemRenderState(ItemStack stack, Matrix3x2f pose, TrackingItemStackRenderState itemStackRenderState,
                              int x, int y, @Nullable ScreenRectangle scissorArea) {
        this.stack = stack;
        this.pose = pose;
        this.itemStackRenderState = itemStackRenderState;
        this.x = x;
        this.y = y;
        this.scissorArea = scissorArea;
    }

    /** The item drawn. */
    public ItemStack stack() {
        return stack;
    }

    public Matrix3x2f pose() {
        return pose;
    }

    public TrackingItemStackRenderState itemStackRenderState() {
        return itemStackRenderState;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public @Nullable ScreenRectangle scissorArea() {
        return scissorArea;
    }

    /** The area of a model drawn larger than its slot; null, as models here keep to their slot. */
    public @Nullable ScreenRectangle oversizedItemBounds() {
        return null;
    }

    /** The area the item covers on screen, clipped to the scissor. */
    public @Nullable ScreenRectangle bounds() {
        ScreenRectangle bounds = new ScreenRectangle(x, y, 16, 16).transformMaxBounds(pose);
        return scissorArea != null ? scissorArea.intersection(bounds) : bounds;
    }
}
