// Stand-in for Minecraft's ServerPlayer: a player on the server, without a connection; system messages are collected.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final List<Component> systemMessages = new ArrayList<>();
    private int permissionLevel;

    /** An offline-style player, its UUID made from the name. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** The system messages sent to this player so far. */
    public List<Component> systemMessages() {
        return Collections.unmodifiableList(systemMessages);
    }

    /** A source for commands this player runs, at the player's permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }
}
