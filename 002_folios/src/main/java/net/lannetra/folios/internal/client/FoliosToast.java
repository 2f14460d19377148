/*
 * Shows a timed notification in the game's toast stack, drawn in a book's colors. show builds the
 * toast and queues it with the toast manager, which then repeatedly calls update and
 * extractRenderState. update stores how long the toast has been fully visible and picks SHOW or
 * HIDE. extractRenderState draws the frame, an icon slot, a small heading, the name, and a bar
 * that shrinks with the time left. A mastery toast draws an animated trophy in the slot instead of
 * the icon.
 */
package net.lannetra.folios.internal.client;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.paint.PixelIcon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** A toast in the book's own frame, showing an icon or, for a mastery, an animated trophy,
 * with a bar for the time it has left. */
public final class FoliosToast implements Toast {

    private static final int MARGIN = 8;
    private static final int INSET = 12;
    private static final PixelIcon TROPHY = PixelIcon.of("trophy", 9, 9);
    private static final PixelIcon TROPHY_SHEEN = PixelIcon.of("trophy_sheen", 9, 9, 10);

    private final FoliosBook book;
    private final Component heading;
    private final Component name;
    private final FoliosIcon icon;
    private final boolean mastery;
    private final long duration;
    /**
     * Starts at SHOW so the toast is wanted on screen before its first update.
     */
    private Visibility visibility = Visibility.SHOW;
    /**
     * Last visible time passed to update, in milliseconds, read by the time bar when rendering.
     */
    private long shownFor;

    private FoliosToast(FoliosBook book, Component heading, Component name,
                        FoliosIcon icon, boolean mastery, long duration) {
        this.book = book;
        this.heading = heading;
        this.name = name;
        this.icon = icon;
        this.mastery = mastery;
        this.duration = duration;
    }

    /** Queues the toast; a mastery stays longer. */
    public static void show(FoliosBook book, Component heading, Component name,
                            @Nullable FoliosIcon icon, boolean mastery) {
        // A null icon becomes FoliosIcon.NONE, so rendering can call isEmpty without a null check;
        // the duration is 7000 ms for a mastery and 5000 ms otherwise.
        Minecraft.getInstance().gui.toastManager().addToast(new FoliosToast(
                book, heading, name, icon != null ? icon : FoliosIcon.NONE,
                mastery, mastery ? 7000 : 5000));
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        shownFor = fullyVisibleForMs;
        // The duration is scaled by the manager's multiplier, so a 5000 ms toast with a multiplier
        // of 2 stays shown until it has been fully visible for 10000 ms.
        visibility = fullyVisibleForMs < duration * manager.getNotificationDisplayTimeMultiplier()
                ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMs) {
        int width = width();
        int height = height();
        // The same framed body the tooltips use.
        FoliosTooltips.frame(graphics, 4, 4, width - 8, height - 8, book, 0xFF, INSET);
        int gilt = FoliosTooltips.titleColor(book);
        int quiet = FoliosTooltips.detailColor(book);
        float seconds = fullyVisibleForMs / 1000f;
        // The icon sits in a framed 20px slot.
        int slotX = 2 + 5;
        // Centers the 20px slot vertically; with a height of 32 the slot spans rows 6 to 26.
        int slotY = (height - 20) / 2;
        // OR-ing in 0xFF000000 forces both colors fully opaque before they are mixed.
        int frame = FoliosTooltips.frameColor(book) | 0xFF000000;
        int ground = FoliosTooltips.backgroundColor(book) | 0xFF000000;
        graphics.fill(slotX, slotY, slotX + 20, slotY + 20, FoliosPalette.mix(frame, ground, 0.35f));
        // The inner fill leaves a one-pixel border of the first fill as the slot's frame.
        graphics.fill(slotX + 1, slotY + 1, slotX + 19, slotY + 19, FoliosPalette.mix(ground, 0xFF000000, 0.45f));
        if (mastery) {
            trophy(graphics, slotX + 2, slotY + 1, seconds);
        } else if (!icon.isEmpty()) {
            icon.draw(graphics, slotX + 2, slotY + 2, 16, seconds);
        }
        int textX = slotX + 20 + 6;
        // Width left for the name between the text start and the right margin, passed to fit.
        int room = width - textX - MARGIN;
        // The heading is drawn smaller and in the quieter color.
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, 7);
        graphics.pose().scale(0.75f, 0.75f);
        graphics.text(font, heading, 0, 0, quiet, true);
        graphics.pose().popMatrix();
        graphics.text(font, fit(font, name, room), textX, 16, gilt, true);

        // A bar showing how long the toast has left.
        float left = 1f - Math.min(1f, shownFor / (float) duration);
        int lineLeft = textX;
        int lineRight = width - MARGIN;
        int lineAt = height - 6;
        // A faint full-length track is drawn first so the emptied part of the bar stays visible.
        graphics.fill(lineLeft, lineAt, lineRight, lineAt + 1, FoliosPalette.alpha(quiet, 0x40));
        // The filled part covers the track width times the remaining fraction, rounded to whole
        // pixels.
        graphics.fill(lineLeft, lineAt, lineLeft + Math.round((lineRight - lineLeft) * left), lineAt + 1, frame);
    }

    /** The trophy in rainbow colors, with a sweeping sheen over it. */
    private void trophy(GuiGraphicsExtractor graphics, int x, int y, float seconds) {
        int left = x - 1 + 4;
        int top = y + 1 + 4;
        TROPHY.rainbow(graphics, left, top, seconds, 0xFFE0B23A);
        // The sheen is drawn only for frames the sweep returns.
        int frame = TROPHY_SHEEN.sweepFrame(seconds, 2.4f, 0.5f);
        if (frame >= 0) TROPHY_SHEEN.draw(graphics, left, top, frame, 0xFFFFFFFF);
    }

    private static FormattedCharSequence fit(Font font, Component text, int room) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (font.width(text) <= room) return text.getVisualOrderText();
        // Cuts the text to the room minus the ellipsis width, clamped at zero so a very narrow
        // room never asks for a negative width.
        var head = font.substrByWidth(text, Math.max(0, room - font.width("…")));
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, FormattedText.of("…")));
    }
}
