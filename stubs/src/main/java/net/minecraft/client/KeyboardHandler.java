// Stand-in for Minecraft's KeyboardHandler: sends key events to the open screen, or to the key mappings when none is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key pressed, repeated or released ({@code action} is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE). */
    public void keyPress(long handle, int action, KeyEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == GLFW.GLFW_PRESS) KeyMapping.set(key, true);
        else if (action == GLFW.GLFW_RELEASE) KeyMapping.set(key, false);
    }

    /** A character typed, for the open screen. */
    public void charTyped(long handle, int codePoint, int modifiers) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) screen.charTyped(c, modifiers);
    }
}
