package net.lannetra.folios.internal.client;

import java.util.List;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The lookup tooltip: the book's item, its title, a "hold the key" hint, and a ring round the item that fills
 * with the lookup progress.
 */
final class LookupTooltip implements ClientTooltipComponent {
    /** The item sits in a square this big. */
    private static final int FRAME = 20;
    /** Space above the contents. */
    private static final int TOP = 3;
    private static final int GAP = 5;

    /** Width the title wraps at, before it is scaled down. */
    private static final int NAME_WIDTH = 110;
    private static final float NAME_SCALE = 0.75F;
    /** Line spacing of the scaled title. */
    private static final int NAME_LINE = 8;
    private static final int LINE = 10;

    private final BookLookup.Found found;
    private final Component title;
    private final Component hold;
    private final int accent;
    /** Wrapped once - {@link Font#split} is not cheap, and the tooltip asks for it on every frame. */
    private @Nullable List<FormattedCharSequence> name;

    LookupTooltip(final BookLookup.Found found) {
        this.found = found;
        final FoliosBook book = FoliosLibrary.book(found.book());
        this.title = (book != null ? book.title() : Component.literal(found.book().toString())).copy().withStyle(ChatFormatting.WHITE);
        this.hold = Component.translatableWithFallback("folios.lookup.hold", "Hold %s to learn more", BookLookup.KEY.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.GOLD))
            .withStyle(ChatFormatting.GRAY);
        this.accent = book != null ? 0xFF000000 | book.accent() : 0xFFF2C14E;
    }

    private List<FormattedCharSequence> name(final Font font) {
        return this.name == null ? (this.name = font.split(this.title, Math.round(NAME_WIDTH / NAME_SCALE))) : this.name;
    }

    private int textHeight(final Font font) {
        return this.name(font).size() * NAME_LINE + 1 + LINE - 1;
    }

    @Override
    public int getHeight(final Font font) {
        return TOP + Math.max(FRAME, this.textHeight(font));
    }

    @Override
    public int getWidth(final Font font) {
        int width = font.width(this.hold);
        for (final FormattedCharSequence line : this.name(font)) {
            width = Math.max(width, (int) Math.ceil(font.width(line) * NAME_SCALE));
        }
        return FRAME + GAP + width;
    }

    @Override
    public void extractText(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y) {
        int textY = y + TOP + Math.max(0, (FRAME - this.textHeight(font)) / 2);
        for (final FormattedCharSequence line : this.name(font)) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x + FRAME + GAP, textY);
            graphics.pose().scale(NAME_SCALE, NAME_SCALE);
            graphics.text(font, line, 0, 0, -1, true);
            graphics.pose().popMatrix();
            textY += NAME_LINE;
        }
        graphics.text(font, this.hold, x + FRAME + GAP, textY + 1, -1, true);
    }

    @Override
    public void extractImage(final Font font, final int x, final int y, final int width, final int height, final GuiGraphicsExtractor graphics) {
        final int top = y + TOP + Math.max(0, (this.textHeight(font) - FRAME) / 2);
        final float progress = BookLookup.progress(this.found);

        /* A dark socket for the item, with a faint full ring round it that the progress ring fills over. */
        graphics.fill(x + 1, top + 1, x + FRAME - 1, top + FRAME - 1, 0x40000000);
        ring(graphics, x, top, 1.0F, 0x50FFFFFF);
        if (progress > 0.0F) {
            /* The book's accent, brightening toward white as the progress grows. */
            ring(graphics, x, top, progress, FoliosPalette.mix(this.accent, 0xFFFFFFFF, 0.35F * progress));
        }
        graphics.item(this.found.bookItem(), x + 2, top + 2);
    }

    /** An unbroken outline {@code part}/1 of the way round, clockwise from the middle of the top edge. */
    private static void ring(final GuiGraphicsExtractor graphics, final int x, final int y, final float part, final int argb) {
        final int side = FRAME - 1;
        final int length = 4 * side;
        final int filled = Math.round(part * length);
        for (int step = 0; step < filled; step++) {
            final int along = (step + side / 2) % length;
            int px;
            int py;
            if (along < side) {
                px = along;
                py = 0;
            } else if (along < 2 * side) {
                px = side;
                py = along - side;
            } else if (along < 3 * side) {
                px = side - (along - 2 * side);
                py = side;
            } else {
                px = 0;
                py = side - (along - 3 * side);
            }
            graphics.fill(x + px, y + py, x + px + 1, y + py + 1, argb);
        }
    }
}
