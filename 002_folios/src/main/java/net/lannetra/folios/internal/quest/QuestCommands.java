/*
 * Registers the operator-only "folios" command tree and turns each subcommand into calls on
 * QuestTracker. The status, complete and reset subcommands share one shape built by onQuest: a
 * players selector, then a quest id with suggestions from QuestTracker's quests, then an Action
 * given the parsed values. The flag subcommand parses its own players, flag name and boolean and
 * sets or clears that flag for each player. Every handler reports to the command source and
 * returns how many players or quests it covered as the command's result.
 */
package net.lannetra.folios.internal.quest;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;

import net.lannetra.coolcatcore.api.event.v2.common.CommandEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator commands for listing, inspecting, completing and resetting quests,
 * and for setting or clearing flags.
 */
final class QuestCommands {
    /**
     * Suggestions only offer QuestTracker's quest ids; the id argument still accepts any
     * identifier typed.
     */
    private static final SuggestionProvider<CommandSourceStack> QUESTS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(QuestTracker.quests(), builder);

    private QuestCommands() {}

    static void init() {
        // The permission check sits on the root literal, so every branch below it needs gamemaster
        // level.
        CommandEvents.REGISTER.register((dispatcher, context, selection) -> dispatcher.register(
                Commands.literal("folios")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("quest")
                        .then(Commands.literal("list").executes(QuestCommands::list))
                        .then(onQuest("status", QuestCommands::status))
                        .then(onQuest("complete", QuestCommands::complete))
                        .then(onQuest("reset", QuestCommands::reset)))
                    .then(Commands.literal("flag")
                        .then(Commands.argument("players", EntityArgument.players())
                            .then(Commands.argument("flag", StringArgumentType.string())
                                .then(Commands.argument("on", BoolArgumentType.bool())
                                    .executes(QuestCommands::flag)))))));
    }

    /**
     * Builds "<name> <players> <quest>" and parses both arguments before calling the action;
     * getPlayers may throw CommandSyntaxException, which is why Action declares it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> onQuest(String name, Action action) {
        return Commands.literal(name)
                .then(Commands.argument("players", EntityArgument.players())
                        .then(Commands.argument("quest", IdentifierArgument.id())
                                .suggests(QUESTS)
                                .executes(context -> action.run(context,
                                        EntityArgument.getPlayers(context, "players"),
                                        IdentifierArgument.getId(context, "quest")))));
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        var quests = QuestTracker.quests();
        // Passing false shows the message only to the source instead of broadcasting it to other
        // operators.
        context.getSource().sendSuccess(() -> Component.literal(quests.size() + " Folios quests: "
                + String.join(", ", quests.stream().map(Identifier::toString).toList())), false);
        // The quest count is the command result, e.g. 0 when no quests are loaded.
        return quests.size();
    }

    private static int status(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players, Identifier quest) {
        for (var player : players) {
            var progress = QuestTracker.state(player).progress(quest);
            int percent = Math.round(QuestTracker.progress(player, quest) * 100);
            // Claimed wins over done, and done over the percentage; e.g. a progress fraction of
            // 0.456 rounds to 46 and reads "46% along".
            String state = progress.claimed() ? "done, reward claimed" : progress.done() ? "done" : percent + "% along";
            context.getSource().sendSuccess(() -> Component.literal(
                    player.getName().getString() + ": " + quest + " is " + state), false);
        }
        return players.size();
    }

    private static int complete(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players, Identifier quest) {
        for (var player : players) QuestTracker.complete(player, quest);
        context.getSource().sendSuccess(() -> Component.literal(
                "Finished " + quest + " for " + players.size() + " player(s)"), true);
        return players.size();
    }

    private static int reset(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players, Identifier quest) {
        for (var player : players) QuestTracker.reset(player, quest);
        context.getSource().sendSuccess(() -> Component.literal(
                "Took back " + quest + " for " + players.size() + " player(s)"), true);
        return players.size();
    }

    private static int flag(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var players = EntityArgument.getPlayers(context, "players");
        String flag = StringArgumentType.getString(context, "flag");
        boolean on = BoolArgumentType.getBool(context, "on");
        for (var player : players) QuestTracker.setFlag(player, flag, on);
        context.getSource().sendSuccess(() -> Component.literal((on ? "Set " : "Cleared ") + flag
                + " for " + players.size() + " player(s)"), true);
        // Returns the player count, so a selector matching three players gives 3.
        return players.size();
    }

    /**
     * Lets onQuest call status, complete and reset with their arguments already parsed.
     */
    @FunctionalInterface
    private interface Action {
        int run(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> players, Identifier quest) throws CommandSyntaxException;
    }
}
