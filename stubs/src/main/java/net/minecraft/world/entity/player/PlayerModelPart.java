// Stand-in for Minecraft's PlayerModelPart: parts of a player's skin that can be toggled.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    LEFT_SLEEVE,
    RIGHT_SLEEVE
}
