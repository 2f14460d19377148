// Stand-in for Minecraft's FontDescription: which font a piece of text is drawn in.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font loaded from resources, by id. */
    record Resource(Identifier id) implements FontDescription {}
}
