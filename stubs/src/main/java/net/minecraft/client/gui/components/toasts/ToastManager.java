// Stand-in for Minecraft's ToastManager: keeps every toast added, and the ones still showing.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

/** Toasts show from when they are added until they stop wanting to; times come from the given millisecond clock. */
public class ToastManager {
    private record Shown(Toast toast, long since) {}

    private final LongSupplier clock;
    private final List<Toast> added = new ArrayList<>();
    private final List<Shown> showing = new ArrayList<>();
    private double notificationDisplayTimeMultiplier = 1.0D;

    public ToastManager() {
        this(Util::getMillis);
    }

    public ToastManager(LongSupplier clock) {
        this.clock = clock;
    }

    public void addToast(Toast toast) {
        added.add(toast);
        showing.add(new Shown(toast, clock.getAsLong()));
    }

    /** How much longer than usual toasts stay. */
    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void setNotificationDisplayTimeMultiplier(double multiplier) {
        this.notificationDisplayTimeMultiplier = multiplier;
    }

    /** Every toast added, oldest first. */
    public List<Toast> toasts() {
        return List.copyOf(added);
    }

    /** The toasts on screen now, oldest first. */
    public List<Toast> visibleToasts() {
        List<Toast> visible = new ArrayList<>();
        for (Shown shown : showing) visible.add(shown.toast());
        return visible;
    }

    /** Updates the toasts on screen, dropping those that want to hide. */
    public void update() {
        long now = clock.getAsLong();
        for (Shown shown : List.copyOf(showing)) {
            shown.toast().update(this, now - shown.since());
            if (shown.toast().getWantedVisibility() == Toast.Visibility.HIDE) showing.remove(shown);
        }
    }

    /** Draws the toasts on screen down the top right corner. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        long now = clock.getAsLong();
        int y = 0;
        for (Shown shown : List.copyOf(showing)) {
            Toast toast = shown.toast();
            graphics.pose().pushMatrix();
            graphics.pose().translate(graphics.guiWidth() - toast.width(), y);
            toast.extractRenderState(graphics, font, now - shown.since());
            graphics.pose().popMatrix();
            y += toast.height();
        }
    }
}
