package net.lannetra.folios.api.client.page;

import java.util.List;

import net.lannetra.folios.api.client.FoliosObjective;

/**
 * One unit of a page's content, laid out into one or more pages
 */
public interface FoliosPageElement {

    /**
     * Lays the element out against the layout's measure
     *
     * @param layout the layout the element measures against
     * @return the laid pages in reading order
     */
    List<Laid> lay(FoliosLayout layout);

    /**
     * Whether the element takes a full spread.
     *
     * @return {@code true} for a spread element; {@code false} by default.
     */
    default boolean spread() {
        return false;
    }

    /**
     * Extra text a search should find this element by
     *
     * @return the search text; empty by default.
     */
    default String searchText() {
        return "";
    }

    /**
     * The items this element shows
     *
     * @return the item stacks; empty by default.
     */
    default List<FoliosStack> items() {
        return List.of();
    }

    /**
     * The objectives this element presents
     *
     * @return the objectives; empty by default.
     */
    default List<FoliosObjective> objectives() {
        return List.of();
    }

    @FunctionalInterface
    interface Laid {

        /**
         * Draws one laid page through the painter
         *
         * @param painter the painter to draw with.
         */
        void draw(FoliosPainter painter);
    }

    /**
     * A laid page that is one half of a spread
     */
    interface SpreadHalf extends Laid {}

    /**
     * Paints a piece of content at a given y.
     */
    @FunctionalInterface
    interface Part {

        /**
         * Paints the part with its top at {@code origin}.
         *
         * @param painter the painter to draw with.
         * @param origin the top y of the part.
         */
        void draw(FoliosPainter painter, int origin);
    }
}
