// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer for an entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

public class EntityRenderDispatcher {
    private final AvatarRenderer<AbstractClientPlayer> playerRenderer = new AvatarRenderer<>();

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) {
        return playerRenderer;
    }
}
