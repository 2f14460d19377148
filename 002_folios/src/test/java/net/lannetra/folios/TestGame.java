package net.lannetra.folios;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Game;
import net.lannetra.folios.api.client.FoliosGuides;
import net.lannetra.folios.internal.FoliosRecord;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.joml.Vector2f;
import org.junit.jupiter.api.Assertions;
import org.lwjgl.glfw.GLFW;

/**
 * The one stand-in game that the tests share, as the mod is constructed once in a game: the example's pack
 * under the tests' own, in a temporary folder. Its first player, {@link #LOCAL}, is the one whose client is connected.
 */
public final class TestGame {
    /**
     * FOLDER must stay above GAME: static fields initialize in the order written, and GAME reads
     * FOLDER.
     */
    private static final Path FOLDER = folder();
    public static final Game GAME = new Game(FOLDER, List.of(Path.of("../example/pack"), Path.of("src/test/resources/pack")));
    /**
     * LOCAL joins before any call to join, so it is the player whose client is connected. Level 4
     * lets it run the /give and /folios commands that tests send through chat.
     */
    public static final ServerPlayer LOCAL = GAME.join("Dev", 4);

    /**
     * Numbers the extra players so their names never clash with each other or with "Dev".
     */
    private static int players;

    private TestGame() {}

    /** A new player on the server, whose client is not connected. */
    public static ServerPlayer join(int permissionLevel) {
        // The increment comes first, so the first extra player is "Player1".
        return GAME.join("Player" + ++players, permissionLevel);
    }

    private static Path folder() {
        try {
            Path folder = Files.createTempDirectory("folios-game");
            // The folder is registered before config, so it is deleted after config. deleteOnExit
            // runs in reverse order of registration, and a folder is only deleted once it is
            // empty.
            folder.toFile().deleteOnExit();
            Files.createDirectory(folder.resolve("config")).toFile().deleteOnExit();
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the game's settings file {@code config/<id>.json}, or deletes it when null; then reloads, as the host does. */
    public static void settings(String id, @Nullable String json) {
        Path file = FOLDER.resolve("config").resolve(id + ".json");
        try {
            if (json == null) Files.deleteIfExists(file);
            else Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only the reload makes the new settings, or their absence, take effect.
        GAME.reload();
    }

    /**
     * Runs one game tick per call; a count of zero or less runs none.
     */
    public static void tick(int times) {
        for (int i = 0; i < times; i++) GAME.tick();
    }

    /**
     * Plays a job, then puts back what it changed of the local player: the screen is closed, the inventory emptied,
     * and the reading progress (read entries, celebrations, last places) is what it was before.
     */
    public static void putBack(Runnable job) {
        // Progress is taken before the job runs, so it can be restored even when the job fails.
        Map<Identifier, FoliosRecord> progress = FoliosRegistry.PLAYER_PROGRESS.get(LOCAL);
        try {
            job.run();
        } finally {
            GAME.client.gui.setScreen(null);
            Inventory inventory = LOCAL.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) inventory.setItem(slot, ItemStack.EMPTY);
            tick(1); // what the closed screen saved reaches the server first
            // This is set after the first tick, so a save from the closed screen can't overwrite
            // it. One more tick then passes it on before the next test starts.
            FoliosRegistry.PLAYER_PROGRESS.set(LOCAL, progress);
            tick(1);
        }
    }

    /** The texts a frame shows in the order drawn, joined by spaces, so that wrapped lines read on. */
    public static String screen() {
        // The texts are joined by spaces, so a phrase wrapped over two drawn lines still matches.
        return GAME.frame().texts().stream().map(GuiTextRenderState::string).collect(Collectors.joining(" "));
    }

    /** Fails unless the frame shows each of the texts. */
    public static void assertShows(String... texts) {
        String shown = screen();
        // This checks for a substring, so a text matches inside a longer drawn line too.
        for (String text : texts) Assertions.assertTrue(shown.contains(text), "\"" + text + "\" isn't among: " + shown);
    }

    /** Opens an entry as another mod would, checks that it shows the texts, and closes it again; returns all it showed. */
    public static String read(Identifier book, String entry, String... texts) {
        // open answers false for an entry that can't be opened, such as a locked one.
        Assertions.assertTrue(FoliosGuides.open(book, entry), entry + " doesn't open");
        try {
            // 30 ticks are 1.5 s at 20 ticks a second, time enough for the page to show.
            tick(30);
            assertShows(texts);
            return screen();
        } finally {
            // Escape is pressed in the finally, so a failed check doesn't leave the book open for
            // the next test.
            press(GLFW.GLFW_KEY_ESCAPE);
        }
    }

    /** A key pressed and let go, then time for a page to turn and show (1.5 s). */
    public static void press(int key, int modifiers) {
        GAME.key(key, GLFW.GLFW_PRESS, modifiers);
        GAME.key(key, GLFW.GLFW_RELEASE, modifiers);
        tick(30);
    }

    public static void press(int key) {
        press(key, 0);
    }

    /** A left click at a point of the GUI, then time for what it opens to show. */
    public static void click(double x, double y) {
        GAME.move(x, y);
        // Button 0 is the left button.
        GAME.button(0, GLFW.GLFW_PRESS);
        GAME.button(0, GLFW.GLFW_RELEASE);
        tick(30);
    }

    /** A click on the first text shown that reads {@code text}, just inside its start. */
    public static void click(String text) {
        GuiTextRenderState shown = GAME.frame().texts().stream().filter(each -> each.string().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("\"" + text + "\" isn't shown"));
        // Aims at a point 3 px right of and 4 px below the text's origin, mapped through its pose
        // to GUI coordinates. Scaled or moved text is still hit.
        Vector2f at = shown.pose.transformPosition(shown.x + 3, shown.y + 4, new Vector2f());
        click(at.x, at.y);
    }

    /** A click on the open book's bookmark star, which follows the place named in its bar. */
    public static void star() {
        // The bar is the first text containing "›"; with no book open, orElseThrow fails.
        GuiTextRenderState place = GAME.frame().texts().stream().filter(each -> each.string().contains("›")).findFirst().orElseThrow();
        // The star lies 10 px past the end of the bar text. A 60 px bar drawn at x 100 gives a
        // click at x 170.
        Vector2f at = place.pose.transformPosition(place.x + place.font.width(place.string()) + 10, place.y + 4, new Vector2f());
        click(at.x, at.y);
    }
}
