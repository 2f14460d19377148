package net.lannetra.folios.internal.client.page;

import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The scene behind a spin of a built structure: its blocks drawn into a viewport, again
 * whenever the shown choices cycle.
 */
final class BuildScene {
    private final SceneViewport view;
    private Map<BlockPos, BlockChoice> blocks = Map.of();
    private boolean cycles;
    /** The whole second the scene was last drawn for, so it is not drawn again for a frame. */
    private int shownAt = Integer.MIN_VALUE;

    BuildScene(SceneViewport view) {
        this.view = view;
    }

    void show(Map<BlockPos, BlockChoice> blocks) {
        this.blocks = blocks;
        this.cycles = blocks.values().stream().anyMatch(BlockChoice::cycles);
        this.shownAt = Integer.MIN_VALUE;
    }

    /** Redraws the scene once a second while the blocks cycle, only once while they hold still. */
    void update(float time) {
        int second = this.cycles ? (int) time : 0;
        if (second == this.shownAt) {
            return;
        }
        this.shownAt = second;
        this.view.clear();
        for (Map.Entry<BlockPos, BlockChoice> block : this.blocks.entrySet()) {
            BlockState state = block.getValue().shown(time);
            if (state != null) {
                this.view.block(block.getKey(), state);
            }
        }
    }
}
