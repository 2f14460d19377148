package net.lannetra.folios.internal.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosObjective;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.screen.FoliosScreen;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.lannetra.folios.internal.quest.PlayerQuests;
import net.lannetra.folios.internal.quest.QuestRewards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Client-side copy of the quests the server last sent, with each quest's rewards resolved lazily
 * and cached.
 */
public final class ClientQuests {

    /** A quest as the server sent it: its objectives, whether they go in order, and its raw rewards. */
    public record Quest(List<FoliosObjective> objectives, boolean inOrder, @Nullable JsonObject rewards) {
    }

    private static final Map<Identifier, Quest> QUESTS = new ConcurrentHashMap<>();
    private static final Map<Identifier, QuestRewards> REWARDS = new ConcurrentHashMap<>();
    /**
     * The last focus sent to the server, or null when nothing is being viewed; starts null, so
     * nothing is sent until an entry is opened.
     */
    private static @Nullable String told;

    private ClientQuests() {
    }

    public static void receive(FoliosPayloads.Quests payload) {
        QUESTS.clear();
        // Cached rewards come from the old quest JSON, so they are dropped along with it.
        REWARDS.clear();
        payload.quests().forEach((id, text) -> {
            try {
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                List<FoliosObjective> objectives = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray("objectives")) {
                    objectives.add(FoliosObjective.read(element.getAsJsonObject()));
                }
                // A missing "in_order" means the objectives may be done in any order.
                boolean inOrder = json.has("in_order") && json.get("in_order").getAsBoolean();
                QUESTS.put(id, new Quest(List.copyOf(objectives), inOrder,
                        json.has("rewards") ? json.getAsJsonObject("rewards") : null));
            } catch (RuntimeException e) {
                // A malformed quest is skipped; the rest still load.
                Folios.LOGGER.error("Skipping the Folios quest {} the server sent: {}", id, e.getMessage());
            }
        });
        // Pages are refreshed once per payload, even if every quest failed to load.
        FoliosProgress.changed();
    }

    public static @Nullable Quest get(Identifier quest) {
        return QUESTS.get(quest);
    }

    /** The quests the server sent. */
    public static List<Identifier> known() {
        return List.copyOf(QUESTS.keySet());
    }

    /** A quest's rewards, resolved against the level's registries the first time they are asked for. */
    public static @Nullable QuestRewards rewards(Identifier quest) {
        QuestRewards resolved = REWARDS.get(quest);
        if (resolved != null) {
            return resolved;
        }
        Quest known = QUESTS.get(quest);
        ClientLevel level = Minecraft.getInstance().level;
        // Nothing is cached on a null result, so a call made before the level exists is retried
        // later.
        if (known == null || known.rewards() == null || level == null) {
            return null;
        }
        QuestRewards read = QuestRewards.read(known.rewards(), level.registryAccess());
        // Cached until the next payload or forget().
        REWARDS.put(quest, read);
        return read;
    }

    /** The local player's progress on a quest. */
    public static PlayerQuests.Progress progress(Identifier quest) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null
                ? PlayerQuests.Progress.NONE
                : FoliosRegistry.PLAYER_QUESTS.get(player).progress(quest);
    }

    /** Refreshes the pages when a sync changes whether any known quest is open or done. */
    public static void synced(PlayerQuests old, PlayerQuests now) {
        // Only known quests are compared, and the first change is enough, so pages refresh at most
        // once per sync.
        for (Identifier id : QUESTS.keySet()) {
            PlayerQuests.Progress was = old.progress(id);
            PlayerQuests.Progress current = now.progress(id);
            if (was.isOpen() != current.isOpen() || was.done() != current.done()) {
                FoliosProgress.changed();
                return;
            }
        }
    }

    /** Asks the server to hand out a quest's rewards. */
    public static void claim(Identifier quest) {
        Network.sendToServer(new FoliosPayloads.Claim(quest));
    }

    /** Per client tick: tells the server which entry the player is viewing whenever that changes. */
    public static void tick(Minecraft minecraft) {
        // The open reader: the Folios screen's, else the handheld book's.
        FoliosReader reader = minecraft.gui.screen() instanceof FoliosScreen screen
                ? screen.reader()
                : HandheldBook.current();
        FoliosEntry viewing = reader != null ? reader.entry() : null;
        Identifier book = viewing != null ? reader.book.id() : FoliosPayloads.NO_BOOK;
        // The key joins the book and the entry, so the same entry id in another book still counts
        // as a change.
        String focus = viewing != null ? book + "|" + viewing.id() : null;
        // Without a connection, told is left alone, so the change is sent once connected.
        if (Objects.equals(focus, told) || minecraft.getConnection() == null) {
            return;
        }
        told = focus;
        // When nothing is viewed, the server gets NO_BOOK and an empty entry id.
        Network.sendToServer(new FoliosPayloads.Viewing(book, viewing != null ? viewing.id() : ""));
    }

    /** Forgets every quest, e.g. when leaving a world. */
    public static void forget() {
        QUESTS.clear();
        REWARDS.clear();
        // Cleared so the first view in the next world is reported again.
        told = null;
    }
}
