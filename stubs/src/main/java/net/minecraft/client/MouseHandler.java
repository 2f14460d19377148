// Stand-in for Minecraft's MouseHandler: sends clicks, moves, drags and scrolls to the open screen, in GUI coordinates.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/** The cursor position is kept in window pixels; a second press of a button within 250 ms is a double click. */
public class MouseHandler {
    private static final long DOUBLE_CLICK_MILLIS = 250L;

    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private int activeModifiers;
    private int lastClickButton = -1;
    private long lastClickTime = Long.MIN_VALUE;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX(double x) {
        Window window = minecraft.getWindow();
        return x * window.getGuiScaledWidth() / window.getWidth();
    }

    private double guiY(double y) {
        Window window = minecraft.getWindow();
        return y * window.getGuiScaledHeight() / window.getHeight();
    }

    /** A button pressed or released ({@code action} is GLFW_PRESS or GLFW_RELEASE). */
    public void onButton(long handle, MouseButtonInfo button, int action) {
        boolean pressed = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button.button()), pressed);
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(guiX(xpos), guiY(ypos), button);
        if (pressed) {
            long now = Util.getMillis();
            boolean doubleClick = lastClickButton == button.button() && now - lastClickTime < DOUBLE_CLICK_MILLIS;
            lastClickButton = button.button();
            lastClickTime = now;
            activeButton = button.button();
            activeModifiers = button.modifiers();
            screen.mouseClicked(event, doubleClick);
        } else {
            if (activeButton == button.button()) activeButton = -1;
            screen.mouseReleased(event);
        }
    }

    /** The cursor moved to (x, y) in window pixels; with a button held, the screen is also told of the drag. */
    public void onMove(long handle, double x, double y) {
        double dx = guiX(x) - guiX(xpos);
        double dy = guiY(y) - guiY(ypos);
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        screen.mouseMoved(guiX(x), guiY(y));
        if (activeButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(guiX(x), guiY(y), new MouseButtonInfo(activeButton, activeModifiers)), dx, dy);
        }
    }

    public void onScroll(long handle, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(guiX(xpos), guiY(ypos), xOffset, yOffset);
    }

    /** The cursor, in window pixels. */
    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
