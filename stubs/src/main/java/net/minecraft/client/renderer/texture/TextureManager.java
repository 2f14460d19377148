// Stand-in for Minecraft's TextureManager: the textures registered under ids.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    /** Registers a texture, closing any it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Closes and forgets a texture. */
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    @Override
    public void close() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
    }
}
