// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its skin.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private Skin skin = new Skin(new Skin.Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")));

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public Skin getSkin() {
        return skin;
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    /** The textures a player is drawn with. */
    public record Skin(Texture body) {
        /** A texture, by its path under textures/. */
        public record Texture(Identifier texturePath) {}
    }
}
