// Stand-in for Minecraft's EntityArgument: a player selector argument, @s, @a, @p or a player's name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private EntityArgument() {}

    /** Any number of players. */
    public static EntityArgument players() {
        return new EntityArgument();
    }

    /** The players the argument selects; an error when there are none. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @s, @a and @p are read in this stub; Minecraft's selector parser also takes @r, @e
        // and @n, and options in brackets, which are rejected here.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader.getString(), reader.getCursor());
            char kind = reader.read();
            if (kind != 's' && kind != 'a' && kind != 'p') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
            }
            if (reader.canRead() && reader.peek() == '[')
                throw new CommandSyntaxException("Selector options aren't supported", reader.getString(), reader.getCursor());
            return new Selector(kind, null);
        }
        String player = reader.readUnquotedString();
        if (player.isEmpty()) throw new CommandSyntaxException("Expected a player", reader.getString(), start);
        return new Selector('n', player);
    }

    /** What was written: kind 's', 'a' or 'p' for a selector, 'n' for a name. */
    public record Selector(char kind, @Nullable String name) {
        public List<ServerPlayer> findPlayers(CommandSourceStack source) {
            List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
            return switch (kind) {
                case 's' -> source.getPlayer() != null ? List.of(source.getPlayer()) : List.of();
                case 'a' -> List.copyOf(players);
                case 'p' -> players.stream().min(Comparator.comparingDouble(player -> distanceSq(source.getEntity(), player)))
                        .map(List::of).orElse(List.of());
                default -> {
                    ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(name);
                    yield named == null ? List.of() : List.of(named);
                }
            };
        }

        /** Squared distance from the source (the origin for the console) to the player. */
        private static double distanceSq(@Nullable Entity from, ServerPlayer player) {
            // A console source sits at the origin in this stub, while in Minecraft it stands at
            // the overworld spawn, so @p from the console can pick another player.
            double x = player.getX() - (from == null ? 0 : from.getX());
            double y = player.getY() - (from == null ? 0 : from.getY());
            double z = player.getZ() - (from == null ? 0 : from.getZ());
            return x * x + y * y + z * z;
        }
    }
}
