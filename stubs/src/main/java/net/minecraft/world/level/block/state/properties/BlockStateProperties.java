// Stand-in for Minecraft's BlockStateProperties: the common block state properties.
package net.minecraft.world.level.block.state.properties;

/**
 * Only three of Minecraft's many properties exist here.
 */
public final class BlockStateProperties {
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);

    private BlockStateProperties() {}
}
