package net.lannetra.folios.api.client.page;

import java.util.List;

import net.lannetra.folios.api.client.GuideObjective;

/**
 * A page: its own render, its own height, and no say in where it sits. {@link #lay} is the whole contract:
 * it flows through a {@link GuideLayout} and returns blocks that draw onto a {@link GuidePainter}.
 */
public interface GuidePage {

    /** Flows the page into the layout; returns the laid blocks the painter replays every frame. */
    List<Laid> lay(GuideLayout layout);

    /** Whether this page wants the full spread. */
    default boolean spread() {
        return false;
    }

    /** Plain text this page contributes to search. */
    default String searchText() {
        return "";
    }

    /** Stacks this page renders; none by default. */
    default List<GuideStack> items() {
        return List.of();
    }

    /** The objectives this page drives; none by default. */
    default List<GuideObjective> objectives() {
        return List.of();
    }

    /** One finished page, laid out and replayed every frame. */
    @FunctionalInterface
    interface Laid {
        void draw(GuidePainter painter);
    }

    /** Half of a spread. */
    interface SpreadHalf extends Laid {
    }

    /** An element placed in a page's flow, drawn with its top at {@code top}. */
    @FunctionalInterface
    interface Part {
        void draw(GuidePainter painter, int top);
    }
}
