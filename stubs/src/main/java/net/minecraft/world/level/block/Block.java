// Stand-in for Minecraft's Block: a kind of block with its states.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block implements ItemLike {
    /** Every state of every registered block, numbered for the network. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final boolean air;
    private final boolean replaceable;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;

    /**
     * @param air         whether the block is air
     * @param replaceable whether placing a block there replaces it
     * @param properties  the block state properties; the default state takes each one's first value
     */
    public Block(boolean air, boolean replaceable, Property<?>... properties) {
        this.air = air;
        this.replaceable = replaceable;
        this.stateDefinition = new StateDefinition<>(this, BlockState::new, properties);
        this.defaultState = stateDefinition.any();
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isReplaceable() {
        return replaceable;
    }

    /** The state turned by a rotation; blocks without a facing stay as they are. */
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    /** The item this block is placed from, air when it has none. */
    @Override
    public Item asItem() {
        Item air = Items.AIR; // makes sure the block items are registered
        Item item = Item.byBlock(this);
        return item != null ? item : air;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
