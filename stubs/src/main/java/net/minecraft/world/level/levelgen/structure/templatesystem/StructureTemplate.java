// Stand-in for Minecraft's StructureTemplate: a saved structure's blocks, in one or more palettes.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class StructureTemplate {
    /** Alternative block sets for the same structure; the first is the usual one. */
    private final List<Palette> palettes;

    public StructureTemplate(List<Palette> palettes) {
        this.palettes = List.copyOf(palettes);
    }

    /** One block of a structure: where it is, relative to the structure's corner, its state and any block entity data. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /** One set of the structure's blocks. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }
}
