// Stand-in for Minecraft's SystemToast: a toast with a title and an optional message, shown for a few seconds.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Hides once it has been fully visible longer than its id's display time times the manager's
 * multiplier, as Minecraft's does, but it draws a flat dark box with unwrapped text instead of
 * Minecraft's sprite background and wrapped message lines.
 */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private final Component title;
    private final @Nullable Component message;
    private Visibility visibility = Visibility.SHOW;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    public SystemToastId getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public @Nullable Component getMessage() {
        return message;
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        visibility = fullyVisibleForMs < id.displayTime * manager.getNotificationDisplayTimeMultiplier() ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        graphics.fill(0, 0, width(), height(), 0xFF202020);
        if (message == null) {
            graphics.text(font, title, 18, 12, 0xFFFFFF00, false);
        } else {
            graphics.text(font, title, 18, 7, 0xFFFFFF00, false);
            graphics.text(font, message, 18, 18, 0xFFFFFFFF, false);
        }
    }

    /** What kind of system toast it is, and how long such toasts show. */
    public static class SystemToastId {
        final long displayTime;

        public SystemToastId() {
            this(5000L);
        }

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
