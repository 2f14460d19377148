// Stand-in for Minecraft's BedPart: head or foot of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
