/*
 * Shows a timed notification through the game's toast manager, drawn in the book's panel colours.
 * show() builds one with a 7,000 ms lifetime for masteries or 5,000 ms otherwise. Each update call
 * stores how long the toast has been fully visible and switches it to HIDE once that passes the
 * lifetime times the manager's display-time multiplier. extractRenderState draws the panel, icon
 * slot, heading, cut-down name and a countdown bar, reading the time that update stored.
 */
package net.lannetra.folios.internal.client;

import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuidePalette;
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

/** A toast drawn in the book's own colours: a small heading, the event's name cut to fit,
 *  an icon slot and a bar counting down the time left. Masteries show an animated trophy
 *  ({@link PixelIcon}) instead of the icon and stay on screen longer. */
public final class GuideToast implements Toast {
    private static final int MARGIN = 8;
    private static final int INSET = 12;

    private static final PixelIcon TROPHY = PixelIcon.of("trophy", 9, 9);
    private static final PixelIcon TROPHY_SHEEN = PixelIcon.of("trophy_sheen", 9, 9, 10);

    private final GuideBook book;
    private final Component heading;
    private final Component name;
    private final GuideIcon icon;
    private final boolean mastery;
    /**
     * Lifetime in milliseconds before the manager's multiplier is applied.
     */
    private final long duration;

    private Visibility visibility = Visibility.SHOW;
    /**
     * Latest fully-visible time passed to update, used to size the countdown bar.
     */
    private long shownFor;

    private GuideToast(final GuideBook book, final Component heading, final Component name, final GuideIcon icon, final boolean mastery, final long duration) {
        this.book = book;
        this.heading = heading;
        this.name = name;
        this.icon = icon;
        this.mastery = mastery;
        this.duration = duration;
    }

    public static void show(final GuideBook book, final Component heading, final Component name, @Nullable final GuideIcon icon, final boolean mastery) {
        // A null icon becomes GuideIcon.NONE, so rendering only needs isEmpty() and never a null
        // check.
        Minecraft.getInstance().getToastManager().addToast(new GuideToast(book, heading, name, icon != null ? icon : GuideIcon.NONE, mastery, mastery ? 7_000L : 5_000L));
    }

    @Override
    public Visibility getWantedVisibility() {
        return this.visibility;
    }

    @Override
    public void update(final ToastManager manager, final long fullyVisibleForMs) {
        this.shownFor = fullyVisibleForMs;
        // With a multiplier of 1.0 and a 5,000 ms lifetime, 4,999 ms still shows and 5,000 ms
        // hides; a multiplier of 2.0 stretches this to 10,000 ms.
        this.visibility = fullyVisibleForMs < this.duration * manager.getNotificationDisplayTimeMultiplier() ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final Font font, final long fullyVisibleForMs) {
        final int width = this.width();
        final int height = this.height();

        // The guide's vellum panel in place of the vanilla background.
        GuideTooltips.frame(graphics, 4, 4, width - 8, height - 8, this.book, 255, 12);

        final int gilt = GuideTooltips.titleColor(this.book);
        final int quiet = GuideTooltips.detailColor(this.book);

        final float seconds = fullyVisibleForMs / 1000.0F;
        final int x = 7;
        // Centres the 20-pixel icon slot vertically; a height of 32 gives y = 6.
        final int y = (height - 20) / 2;

        // The icon slot, in the book's frame and background colours.
        final int frame = GuideTooltips.frameColor(this.book) | 0xff000000;
        final int well = GuideTooltips.backgroundColor(this.book) | 0xff000000;
        graphics.fill(x, y, x + 20, y + 20, GuidePalette.mix(frame, well, 0.35F));
        // The inner square starts one pixel in, so the outer blend stays visible as a one-pixel
        // border.
        graphics.fill(x + 1, y + 1, x + 19, y + 19, GuidePalette.mix(well, 0xff000000, 0.45F));

        if (this.mastery) {
            this.trophy(graphics, x + 2, y + 1, seconds);
        } else if (!this.icon.isEmpty()) {
            this.icon.draw(graphics, x + 2, y + 2, 16, seconds);
        }

        // The heading drawn small above the name; the name is cut to the room left.
        final int textX = x + 26;
        // Ends 8 pixels from the right edge, the same place the countdown bar ends.
        final int room = width - textX - 8;
        // The push and pop keep the 0.75 scale to the heading, so the name below is drawn at full
        // size.
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, 7.0F);
        graphics.pose().scale(0.75F, 0.75F);
        graphics.text(font, this.heading, 0, 0, quiet, true);
        graphics.pose().popMatrix();
        graphics.text(font, fit(font, this.name, room), textX, 16, gilt, true);

        // A bar along the bottom showing the time left.
        final float left = 1.0F - Math.min(1.0F, this.shownFor / (float) this.duration);
        final int lineLeft = textX;
        final int lineRight = width - 8;
        final int y2 = height - 6;
        graphics.fill(lineLeft, y2, lineRight, y2 + 1, GuidePalette.alpha(quiet, 64));
        // A width of 160 gives a 119-pixel track from 33 to 152, and half of it rounds to 60
        // pixels.
        graphics.fill(lineLeft, y2, lineLeft + Math.round((lineRight - lineLeft) * left), y2 + 1, frame);
    }

    /** The trophy in shifting colours, with a sheen sweeping across it at intervals. */
    private void trophy(final GuiGraphicsExtractor graphics, final int x, final int y, final float seconds) {
        TROPHY.rainbow(graphics, x - 1 + 4, y + 1 + 4, seconds, 0xFFE0B23A);
        final int frame = TROPHY_SHEEN.sweepFrame(seconds, 2.4F, 0.5F);
        // A negative frame means no sheen is drawn at this moment, so only the shifting-colour
        // trophy shows.
        if (frame >= 0) {
            TROPHY_SHEEN.draw(graphics, x - 1 + 4, y + 1 + 4, frame, -1);
        }
    }

    private static FormattedCharSequence fit(final Font font, final Component text, final int room) {
        if (font.width(text) <= room) {
            return text.getVisualOrderText();
        }
        // Leaves space for the ellipsis, and max(0, …) keeps the width from going negative when
        // the room is narrower than the ellipsis.
        final FormattedText head = font.substrByWidth(text, Math.max(0, room - font.width("…")));
        // The shortened head and the ellipsis are joined and then put into display order, the same
        // form the fitting branch returns.
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, FormattedText.of("…")));
    }
}
