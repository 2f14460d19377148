// Stand-in for Minecraft's GuiEventListener: a widget that the screen hands the keys and typed characters to while it has focus.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;

public interface GuiEventListener {
    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }
}
