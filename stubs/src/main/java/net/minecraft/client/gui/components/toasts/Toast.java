// Stand-in for Minecraft's Toast: a popup notification in the corner of the screen.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    /** Whether the toast wants to stay on screen. */
    Visibility getWantedVisibility();

    /** Told how long the toast has been fully shown, each frame. */
    void update(ToastManager manager, long fullyVisibleForMs);

    /** Draws the toast with its top left at (0, 0). */
    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
