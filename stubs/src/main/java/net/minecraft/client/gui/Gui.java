// Stand-in for Minecraft's Gui: the in-game interface — the open screen, the HUD, chat, the overlay message and toasts.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private final List<Component> chat = new ArrayList<>();
    private @Nullable Screen screen;
    private @Nullable Component overlayMessage;
    private int overlayTicks;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The open screen, or null. */
    public @Nullable Screen screen() {
        return screen;
    }

    /**
     * Closes the open screen (it is told it was removed) and opens {@code screen}, sized to the GUI; null closes
     * without opening another. The cursor is freed while a screen is open.
     */
    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) old.removed();
        if (screen != null) {
            minecraft.mouseHandler.releaseMouse();
            Window window = minecraft.getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** Adds a message to chat. */
    public void addChatMessage(Component message) {
        chat.add(message);
    }

    /** The chat messages, oldest first. */
    public List<Component> chatMessages() {
        return List.copyOf(chat);
    }

    /** Shows a message above the hotbar for three seconds, replacing the last one. */
    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
        this.overlayTicks = 60;
    }

    /** One tick of the interface: the message above the hotbar fades in time. */
    public void tick() {
        if (overlayTicks > 0 && --overlayTicks == 0) overlayMessage = null;
    }

    public @Nullable Component overlayMessage() {
        return overlayMessage;
    }

    /** Whether the HUD is hidden (F1). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }
}
