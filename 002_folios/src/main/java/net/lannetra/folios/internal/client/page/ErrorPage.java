/*
 * Lays out an error message as a red-tinted box with a bold "Error" heading, wrapping the message
 * to the content width.
 */
package net.lannetra.folios.internal.client.page;

import java.util.List;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A page that shows an error message in a guide. */
public record ErrorPage(String message) implements FoliosPageElement {
    @Override
    public List<Laid> lay(FoliosLayout layout) {
        // Wrapping happens once at layout time, 8 pixels narrower than the content width.
        List<FormattedCharSequence> lines = layout.font().split(Component.literal(this.message),
                layout.contentWidth() - 8);
        return List.of(painter -> {
            // The box grows 10 pixels per line over an 18 pixel base: three lines give 48, so it
            // spans y 12 to 60, with a solid 2 pixel stripe on its left edge.
            int height = 18 + lines.size() * 10;
            painter.fill(12, 12, painter.contentRight(), 12 + height, 0x40E05050);
            painter.fill(12, 12, 14, 12 + height, 0xFFE05050);
            painter.text(Component.literal("Error").withStyle(ChatFormatting.BOLD),
                    18, 16, 0xFFE05050);
            int y = 28;
            for (FormattedCharSequence line : lines) {
                painter.text(line, 18, y, painter.palette().text());
                y += 10;
            }
        });
    }
}
