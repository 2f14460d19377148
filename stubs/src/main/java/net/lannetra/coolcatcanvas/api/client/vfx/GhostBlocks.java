// Stand-in for coolcatcanvas's GhostBlocks: see-through blocks drawn in the world; here it only keeps what was asked for.
package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Nothing is drawn: the latest draw calls are only kept. */
public final class GhostBlocks {
    private static final List<Batch> DRAWN = new ArrayList<>();

    private GhostBlocks() {}

    /** Draws the blocks tinted with {@code argb}, shown as {@code show} says, with or without their outlines. */
    public static synchronized void draw(List<Placed> blocks, int argb, Show show, boolean outlined) {
        DRAWN.add(new Batch(List.copyOf(blocks), argb, show, outlined));
        if (DRAWN.size() > 64) DRAWN.removeFirst();
    }

    /** For the host: the blocks drawn since it last asked, which are then forgotten. */
    public static synchronized List<Placed> drawn() {
        List<Placed> blocks = DRAWN.stream().flatMap(batch -> batch.blocks().stream()).toList();
        DRAWN.clear();
        return blocks;
    }

    /** A block state at a position. */
    public record Placed(BlockPos pos, BlockState state) {
    }

    /** Where the blocks show. */
    public enum Show { IN_WORLD }

    private record Batch(List<Placed> blocks, int argb, Show show, boolean outlined) {
    }
}
