/*
 * Shows a message in a red-tinted box with a bold "Error" heading, wrapping the message to a width
 * of 108 when laid out.
 */
package net.lannetra.folios.internal.client.page;

import java.util.List;

import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record ErrorPage(String message) implements GuidePage{

    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        List<FormattedCharSequence> lines = layout.font().split(Component.literal(message), 108);
        return List.of(painter -> {
            // 18 pixels hold the heading and padding, plus 10 per line; three lines give 48, so
            // the box spans y 12 to 60.
            int height = 18 + lines.size() * 10;
            painter.fill(10, 12, 126, 12 + height, 0x40E05050);
            painter.fill(10, 12, 12, 12 + height, 0xFFE05050);
            painter.text(Component.literal("Error").withStyle(ChatFormatting.BOLD), 16, 16, 0xFFE05050);
            int y = 28;
            for (FormattedCharSequence line : lines) {
                painter.text(line, 16, y, painter.palette().text());
                y += 10;
            }
        });
    }
}
