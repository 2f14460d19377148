// Stand-in for Minecraft's ClientTooltipComponent: one line or block of a tooltip, which measures and draws itself.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public interface ClientTooltipComponent {
    int getHeight(Font font);

    int getWidth(Font font);

    /** Draws the text parts, with (x, y) the component's top left. */
    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
    }

    /** Draws the image parts, in the given area. */
    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }

    /** A line of text, drawn white with a shadow. */
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTooltipComponent() {
            @Override
            public int getHeight(Font font) {
                return 10;
            }

            @Override
            public int getWidth(Font font) {
                return font.width(text);
            }

            @Override
            public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
                graphics.text(font, text, x, y, -1, true);
            }
        };
    }
}
