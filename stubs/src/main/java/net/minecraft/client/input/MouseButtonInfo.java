// Stand-in for Minecraft's MouseButtonInfo: a mouse button (GLFW button number) with the modifier bits held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
