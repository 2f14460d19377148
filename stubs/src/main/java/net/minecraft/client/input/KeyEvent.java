// Stand-in for Minecraft's KeyEvent: a key (GLFW key code), its scancode and the modifier bits held.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    /** Control held (the command key on macOS, where the quirk applies; here always control). */
    public boolean hasControlDownWithQuirk() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasShiftDown() {
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }
}
