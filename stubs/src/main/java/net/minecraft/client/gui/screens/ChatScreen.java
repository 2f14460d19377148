// Stand-in for Minecraft's ChatScreen: the chat input, holding the text being typed.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    private final boolean isDraft;
    private String value;

    /** Chat opened with {@code initial} already typed; a draft is text kept from an earlier chat. */
    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
        this.isDraft = isDraft;
        this.value = initial;
    }

    public String initial() {
        return initial;
    }

    public boolean isDraft() {
        return isDraft;
    }

    /** The text typed so far. */
    public String value() {
        return value;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        value += codePoint;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return super.keyPressed(event);
    }

    /** The input line along the foot of the screen, with what is typed in it. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.text(font, value, 4, height - 12, 0xFFE0E0E0, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
