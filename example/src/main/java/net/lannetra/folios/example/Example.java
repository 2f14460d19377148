package net.lannetra.folios.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import host.Game;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stand-in game with Folios and the sample packs, played from standard input, one command a line:
 * <pre>
 * give &lt;item[component=json,…]&gt; [count]   hold &lt;hotbar slot 0-8&gt;
 * /&lt;chat command&gt;                           advance &lt;advancement&gt;
 * tick [count]      chat      reload      quit
 * </pre>
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws IOException {
        Game game = new Game(List.of(Path.of(args.length > 0 ? args[0] : "pack")));
        ServerPlayer player = game.join("Dev", 4);
        game.tick();
        System.out.println("Folios example: " + player.getName().getString() + " joined. Type a command, or quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                run(game, player, line);
            } catch (CommandSyntaxException | RuntimeException e) {
                System.out.println("  ! " + e.getMessage());
            }
        }
    }

    private static void run(Game game, ServerPlayer player, String line) throws CommandSyntaxException {
        String[] words = line.split(" ", 3);
        if (line.startsWith("/")) {
            game.command(player, line).forEach(said -> System.out.println("  " + said.getString()));
            return;
        }
        switch (words[0]) {
            case "give" -> {
                game.give(player, Game.stack(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1));
                System.out.println("  holding " + player.getInventory().getSelectedItem().getHoverName().getString());
            }
            case "hold" -> player.getInventory().setSelectedSlot(Integer.parseInt(words[1]));
            case "tick" -> {
                int times = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < times; i++) game.tick();
            }
            case "advance" -> System.out.println(game.award(player, Identifier.parse(words[1]))
                    ? "  awarded " + words[1] : "  no advancement " + words[1]);
            case "chat" -> player.systemMessages().stream().map(Component::getString).forEach(said -> System.out.println("  " + said));
            case "reload" -> game.reload();
            default -> System.out.println("  ? give, hold, /command, tick, advance, chat, reload, quit");
        }
    }
}
