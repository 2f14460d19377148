package net.lannetra.folios.api.client.page;

import net.minecraft.network.chat.Component;

/**
 * A popup card drawn through a painter
 */
public interface FoliosPopup {

    /**
     * The card's title.
     *
     * @return title component.
     */
    Component title();

    /**
     * The card's width.
     *
     * @return width in pixels.
     */
    default int width() {
        return 120;
    }

    /**
     * The card's height.
     *
     * @return height in pixels.
     */
    default int height() {
        return 80;
    }

    /**
     * Draws the card.
     *
     * @param painter the painter to draw with.
     * @param hovered whether the card is hovered.
     */
    void draw(FoliosPainter painter, boolean hovered);
}
