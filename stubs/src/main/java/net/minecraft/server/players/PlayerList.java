// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** A player joins, into its level. */
    public void add(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** A player leaves. */
    public void remove(ServerPlayer player) {
        // Leaves the player in its level; Minecraft removes it there too.
        players.remove(player);
    }

    /** The players on the server, in the order they joined. */
    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The player with this name, ignoring case. */
    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players)
            if (player.getName().getString().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return player;
        return null;
    }
}
