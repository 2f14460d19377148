package net.lannetra.folios.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.Game;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.internal.FoliosPayloads;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

/**
 * The stand-in game with Folios and the sample packs, played from standard input, one command a line:
 * <pre>
 * give &lt;item[component=json,…]&gt; [count]   hold &lt;hotbar slot 0-8&gt;   use
 * /&lt;chat command&gt;    advance &lt;advancement&gt;    tick [count]
 * press &lt;key&gt;   keydown &lt;key&gt;   keyup &lt;key&gt;   (keys such as a, right, pagedown, escape, ctrl+f, f5)
 * type &lt;text&gt;   click &lt;x&gt; &lt;y&gt; [right]   drag &lt;x&gt; &lt;y&gt; &lt;to x&gt; &lt;to y&gt; [right]   scroll &lt;x&gt; &lt;y&gt; &lt;amount&gt;
 * inventory   hover &lt;inventory slot: 0-8 the hotbar, 9-35 the rest&gt;
 * join &lt;name&gt; &lt;x&gt; &lt;z&gt; (another player joins there)   reads &lt;name&gt; &lt;book&gt; &lt;chapter&gt; &lt;page&gt; (their client
 * says they read that spread of a book held open)   walk &lt;x&gt; &lt;z&gt; (go to that spot)   sneak on|off   receive &lt;chat line&gt; (a chat message arrives)   rejoin (leave the world and join again)
 * screen   chat   toasts   reload   quit
 * </pre>
 * Points are in GUI pixels (the window is 427 by 240 of them). A chat command, a use, a key press, a click and a
 * scroll are followed by a second and a half (30 ticks), so that what they start has time to show.
 */
public final class Example {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("left", GLFW.GLFW_KEY_LEFT), Map.entry("right", GLFW.GLFW_KEY_RIGHT),
            Map.entry("up", GLFW.GLFW_KEY_UP), Map.entry("down", GLFW.GLFW_KEY_DOWN),
            Map.entry("pageup", GLFW.GLFW_KEY_PAGE_UP), Map.entry("pagedown", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END),
            Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("space", GLFW.GLFW_KEY_SPACE),
            Map.entry("tab", GLFW.GLFW_KEY_TAB));

    private Example() {}

    public static void main(String[] args) throws IOException {
        Game game = new Game(Path.of(""), List.of(Path.of(args.length > 0 ? args[0] : "pack")));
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
                System.out.println("  ! " + e);
            }
        }
    }

    private static void wait(Game game) {
        for (int i = 0; i < 30; i++) game.tick();
    }

    private static void run(Game game, ServerPlayer player, String line) throws CommandSyntaxException {
        if (line.startsWith("/")) {
            // What shows in chat while the command runs, and in the half second after it.
            int before = game.client.gui.chatMessages().size();
            game.chat(line);
            wait(game);
            List<Component> chat = game.client.gui.chatMessages();
            chat.subList(before, chat.size()).forEach(said -> System.out.println("  " + said.getString()));
            return;
        }
        String[] words = line.split(" ");
        switch (words[0]) {
            case "give" -> {
                game.give(player, Game.stack(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1));
                game.tick();
                System.out.println("  holding " + player.getInventory().getSelectedItem().getHoverName().getString());
            }
            case "hold" -> {
                player.getInventory().setSelectedSlot(Integer.parseInt(words[1]));
                game.tick();
            }
            case "use" -> {
                System.out.println("  " + game.use().name().toLowerCase(Locale.ROOT));
                wait(game);
            }
            case "tick" -> {
                int times = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < times; i++) game.tick();
            }
            case "advance" -> System.out.println(game.award(player, Identifier.parse(words[1]))
                    ? "  awarded " + words[1] : "  no advancement " + words[1]);
            case "press" -> {
                key(game, words[1], GLFW.GLFW_PRESS);
                key(game, words[1], GLFW.GLFW_RELEASE);
                wait(game);
            }
            case "keydown" -> key(game, words[1], GLFW.GLFW_PRESS);
            case "keyup" -> key(game, words[1], GLFW.GLFW_RELEASE);
            case "type" -> game.type(line.substring("type ".length()));
            case "click" -> {
                game.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                int button = words.length > 3 && words[3].equals("right") ? 1 : 0;
                game.button(button, GLFW.GLFW_PRESS);
                game.button(button, GLFW.GLFW_RELEASE);
                wait(game);
            }
            case "drag" -> {
                game.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                int button = words.length > 5 && words[5].equals("right") ? 1 : 0;
                game.button(button, GLFW.GLFW_PRESS);
                game.move(Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                game.button(button, GLFW.GLFW_RELEASE);
            }
            case "scroll" -> {
                game.move(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                game.scroll(Double.parseDouble(words[3]));
                wait(game);
            }
            case "screen" -> {
                Game.Frame frame = game.frame();
                var screen = game.client.gui.screen();
                System.out.println("  screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
                print(frame.texts(), "  ");
                System.out.printf(Locale.ROOT, "  looking: yaw %.1f, pitch %.1f%n", game.client.player.getYRot(), game.client.player.getXRot());
                if (game.client.gui.overlayMessage() != null)
                    System.out.println("  above the hotbar: " + game.client.gui.overlayMessage().getString());
                if (!frame.inHand().isEmpty()) System.out.println("  in hand: " + String.join(" | ", frame.inHand()));
                if (!frame.tooltip().isEmpty()) System.out.println("  tooltip:");
                print(frame.tooltip(), "    ");
            }
            case "inventory" -> game.client.gui.setScreen(new InventoryScreen(game.client.player));
            case "hover" -> {
                game.hover(Integer.parseInt(words[1]));
                game.tick();
            }
            case "chat" -> game.client.gui.chatMessages().stream().map(Component::getString).forEach(said -> System.out.println("  " + said));
            case "toasts" -> {
                // Each toast as it is drawn, on its own.
                for (Toast toast : game.client.gui.toastManager().toasts()) {
                    GuiRenderState drawn = new GuiRenderState();
                    toast.extractRenderState(new GuiGraphicsExtractor(game.client, drawn, 0, 0), game.client.font, 0L);
                    System.out.println("  " + String.join(" | ", drawn.texts().stream().map(GuiTextRenderState::string).toList()));
                }
            }
            case "join" -> {
                ServerPlayer other = game.join(words[1], 0);
                other.setPos(Double.parseDouble(words[2]), other.getY(), Double.parseDouble(words[3]));
                game.tick();
            }
            case "reads" -> {
                // What the other player's client, which the host plays, tells the server.
                ServerPlayer other = game.server.getPlayerList().getPlayers().stream()
                        .filter(each -> each.getName().getString().equals(words[1])).findFirst().orElseThrow();
                Network.receiveFrom(other, new FoliosPayloads.ReadingAt(true, Identifier.parse(words[2]), words[3], Integer.parseInt(words[4]), false));
                wait(game);
            }
            case "walk" -> {
                double x = Double.parseDouble(words[1]);
                double z = Double.parseDouble(words[2]);
                player.setPos(x, player.getY(), z);
                game.client.player.setPos(x, player.getY(), z);
                game.tick();
            }
            case "sneak" -> {
                player.setShiftKeyDown(words[1].equals("on"));
                game.client.player.setShiftKeyDown(words[1].equals("on"));
            }
            case "receive" -> System.out.println("  " + game.receive(Component.literal(line.substring("receive ".length()))).getString());
            case "rejoin" -> {
                game.leave(player);
                game.join(player.getName().getString(), 4);
                game.tick();
            }
            case "reload" -> {
                game.reload();
                game.reloadAssets();
            }
            default -> System.out.println("  ? give, hold, use, /command, tick, advance, press, keydown, keyup, type, click, drag, scroll, inventory, hover, join, reads, walk, sneak, receive, rejoin, screen, chat, toasts, reload, quit");
        }
    }

    /** Prints each text at its place; texts drawn one after another on a row (such as letter by letter) as one. */
    private static void print(List<GuiTextRenderState> texts, String indent) {
        StringBuilder row = new StringBuilder();
        float x = 0;
        float y = 0;
        float end = Float.NaN;
        for (GuiTextRenderState text : texts) {
            Vector2f at = text.pose.transformPosition(text.x, text.y, new Vector2f());
            String string = text.string();
            if (!row.isEmpty() && Math.abs(at.y - y) < 0.5F && Math.abs(at.x - end) <= 6.5F) {
                if (at.x - end > 0.5F) row.append(' ');
            } else {
                if (!row.toString().isBlank()) System.out.println(indent + Math.round(x) + "," + Math.round(y) + " " + row);
                row.setLength(0);
                x = at.x;
                y = at.y;
            }
            row.append(string);
            end = at.x + text.font.width(string) * new Vector2f(text.pose.m00(), text.pose.m01()).length();
        }
        if (!row.toString().isBlank()) System.out.println(indent + Math.round(x) + "," + Math.round(y) + " " + row);
    }

    /** A key by name ({@code a}, {@code 7}, {@code pagedown}, {@code f5}, …), with {@code ctrl+} or {@code shift+} before it. */
    private static void key(Game game, String name, int action) {
        int modifiers = 0;
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("ctrl+")) {
            modifiers |= GLFW.GLFW_MOD_CONTROL;
            key = key.substring(5);
        }
        if (key.startsWith("shift+")) {
            modifiers |= GLFW.GLFW_MOD_SHIFT;
            key = key.substring(6);
        }
        Integer code = KEYS.get(key);
        if (code == null && key.matches("f([1-9]|1[0-2])")) code = GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1;
        if (code == null && key.length() == 1) code = (int) Character.toUpperCase(key.charAt(0));
        if (code == null) throw new IllegalArgumentException("No key " + name);
        game.key(code, action, modifiers);
    }
}
