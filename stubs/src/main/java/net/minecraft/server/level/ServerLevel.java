// Stand-in for Minecraft's ServerLevel: the server's level, knowing its server; its players are the server's players in it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The players of the server's player list that are in this level. */
    @Override
    public List<ServerPlayer> players() {
        // Minecraft's level keeps its own player list instead.
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }
}
