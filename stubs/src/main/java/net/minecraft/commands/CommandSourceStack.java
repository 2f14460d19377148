// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission level, collecting its replies.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final int permissionLevel;
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    /** A source run by an entity (usually a player), or by the console when the entity is null. */
    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Reports success; the message is made at once and kept (broadcasting to operators isn't modelled). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        successes.add(message.get());
    }

    public void sendFailure(Component message) {
        failures.add(message);
    }

    /** The success messages sent so far. */
    public List<Component> successes() {
        return Collections.unmodifiableList(successes);
    }

    /** The failure messages sent so far. */
    public List<Component> failures() {
        return Collections.unmodifiableList(failures);
    }
}
