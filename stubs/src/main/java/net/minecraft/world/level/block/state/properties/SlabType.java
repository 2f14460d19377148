// Stand-in for Minecraft's SlabType: top, bottom or double slab.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
