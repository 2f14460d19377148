// Stand-in for Minecraft's KeybindContents: the name of the key bound to a key mapping.
package net.minecraft.network.chat.contents;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.ComponentContents;

/** Shows the bound key of the mapping named {@code name}, or the name itself when there is no such mapping. */
public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String text() {
        KeyMapping mapping = KeyMapping.get(name);
        return mapping != null ? mapping.getTranslatedKeyMessage().getString() : name;
    }
}
