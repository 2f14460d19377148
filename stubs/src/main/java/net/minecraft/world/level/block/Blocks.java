// Stand-in for Minecraft's Blocks: the block constants, registered with their states.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only seven blocks exist in this stub, while Minecraft's Blocks defines every vanilla block.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(true, true));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(false, true));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(false, false));
    public static final Block JIGSAW = register("jigsaw", new Block(false, false));
    public static final Block STONE = register("stone", new Block(false, false));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(false, false));
    public static final Block IRON_BLOCK = register("iron_block", new Block(false, false));

    private Blocks() {}

    private static Block register(String name, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
        for (BlockState state : block.getStateDefinition().getPossibleStates()) Block.BLOCK_STATE_REGISTRY.add(state);
        return block;
    }
}
