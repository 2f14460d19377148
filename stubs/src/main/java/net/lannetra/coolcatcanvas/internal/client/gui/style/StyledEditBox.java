// Stand-in for coolcatcanvas's StyledEditBox: a themed text field, kept as plain state.
package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Text of at most {@link #setMaxLength} characters; the responder hears every change of it. While focused, typed
 * characters are added at the end and Backspace takes the last one off.
 */
public class StyledEditBox implements GuiEventListener {
    private final Font font;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final Component message;
    private @Nullable Component placeholder;
    private int maxLength = 32;
    private String value = "";
    private @Nullable Consumer<String> responder;
    private boolean focused;

    public StyledEditBox(Font font, int width, int height, Component message) {
        this.font = font;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The hint shown while the field is empty. */
    public void setPlaceholder(Component placeholder) {
        this.placeholder = placeholder;
    }

    /** The most characters the field holds; longer text is cut. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (Objects.equals(next, this.value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }

    /** Told the new text whenever it changes. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!focused || codePoint < ' ' || codePoint == 127) return false;
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!focused || event.key() != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
