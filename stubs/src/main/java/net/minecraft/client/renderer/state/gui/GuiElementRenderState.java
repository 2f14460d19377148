// Stand-in for Minecraft's GuiElementRenderState: a shape drawn in the GUI (fill, blit, ...).
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jspecify.annotations.Nullable;

public interface GuiElementRenderState {
    /** The area it is clipped to, or null when it is not clipped. */
    @Nullable ScreenRectangle scissorArea();

    /** The area it covers on screen, or null when unknown. */
    @Nullable ScreenRectangle bounds();
}
