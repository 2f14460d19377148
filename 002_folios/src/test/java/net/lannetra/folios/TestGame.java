package net.lannetra.folios;

import java.nio.file.Path;
import java.util.List;

import host.Game;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one stand-in game that the tests share, as the mod is constructed once in a game: the example's pack
 * under the tests' own. Its first player, {@link #LOCAL}, is the one whose client is connected.
 */
public final class TestGame {
    public static final Game GAME = new Game(List.of(Path.of("../example/pack"), Path.of("src/test/resources/pack")));
    public static final ServerPlayer LOCAL = GAME.join("Dev", 4);

    private static int players;

    private TestGame() {}

    /** A new player on the server, whose client is not connected. */
    public static ServerPlayer join(int permissionLevel) {
        return GAME.join("Player" + ++players, permissionLevel);
    }

    public static void tick(int times) {
        for (int i = 0; i < times; i++) GAME.tick();
    }
}
