package net.lannetra.folios.internal.quest;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.registry.ReloadListeners;
import net.lannetra.folios.api.FoliosQuests;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.ClientQuests;
import net.lannetra.folios.internal.config.FoliosServerConfig;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Watches the quests: on the server it keeps the quests and moves their progress forward. Checking
 * a quest means asking {@link ServerQuest} about itself; here we only decide when to do that and
 * carry the answers around.
 */
public final class QuestTracker extends SimpleJsonResourceReloadListener<JsonElement> {
    private static final QuestTracker INSTANCE = new QuestTracker();
    /** How often, in ticks, each player's quests are checked even without any warning. */
    private static final int EVERY = 20;

    /** The quests of this server, as their JSON files wrote them. */
    private static Map<Identifier, ServerQuest> quests = Map.of();

    /** The items some quest is waiting for, so the server doesn't look for the rest. */
    private static Set<ItemMatch> watched = Set.of();

    /** Set by a reload, so every online player gets the new quests once, at the next tick. */
    private static volatile boolean reloaded;

    /** The players whose quests should be checked at the next tick, not only every {@link #EVERY}. */
    private static final Set<UUID> DUE = new HashSet<>();

    private QuestTracker() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("folios/quests"));
    }

    public static void init() {
        ReloadListeners.registerServer(Folios.rl("quests"), INSTANCE);
        ServerTickEvents.END.register(QuestTracker::tick);
        PlayerEvents.JOIN.register(player -> {
            if (player instanceof ServerPlayer serverPlayer) {
                send(serverPlayer);
                // A player who joins is checked at the next tick, not only on their turn.
                QuestTracker.due(serverPlayer);
            }
        });
        PlayerEvents.LEAVE.register(player -> {
            // Leaving clears the pending check, so DUE doesn't keep players who are gone.
            QuestTracker.DUE.remove(player.getUUID());
            QuestReading.leave(player.getUUID());
        });
        Network.registerClientbound(FoliosPayloads.Quests.TYPE, FoliosPayloads.Quests.STREAM_CODEC, (payload, context) -> ClientQuests.receive(payload));
        Network.registerServerbound(FoliosPayloads.Claim.TYPE, FoliosPayloads.Claim.STREAM_CODEC, (payload, context) -> {
            if (context.getPlayer() instanceof ServerPlayer player) QuestTracker.claim(player, payload.quest());
        });
        // What a player has open it tells the server — the server is what sees their reads.
        Network.registerServerbound(FoliosPayloads.Viewing.TYPE, FoliosPayloads.Viewing.STREAM_CODEC, (payload, context) -> {
            if (context.getPlayer() instanceof ServerPlayer player) QuestReading.viewing(player, payload.book(), payload.entry());
        });
        QuestCommands.init();
        FoliosServerConfig.init();
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, ServerQuest> read = new LinkedHashMap<>();
        Set<ItemMatch> items = new LinkedHashSet<>();
        // Sorted, so the quests are read in one order.
        new TreeMap<>(files).forEach((id, json) -> {
            try {
                ServerQuest quest = ServerQuest.read(id, json.getAsJsonObject());
                // The strict setting turns away quests that are rewarded and ask for reading.
                if (FoliosServerConfig.STRICT.get() && quest.rewards() != null && quest.readsEntries()) {
                    Folios.LOGGER.warn("Skipping the Folios quest {}: it is rewarded and asks for reading, which the strict setting doesn't allow", id);
                    return;
                }
                read.put(id, quest);
                // Only the quests that were kept add the items they wait for.
                quest.obtained(items);
            } catch (RuntimeException e) {
                // One bad quest won't take the rest.
                Folios.LOGGER.error("Skipping the Folios quest {}: {}", id, e.getMessage());
            }
        });
        // Both sets are swapped for immutable copies, and reloaded is set last, after the new
        // quests are in place.
        quests = Map.copyOf(read);
        watched = Set.copyOf(items);
        reloaded = true;
    }

    /** The quests this server read. */
    public static List<Identifier> quests() {
        return List.copyOf(quests.keySet());
    }

    private static void send(ServerPlayer player) {
        // A client that can't take the quests payload gets nothing.
        if (!Network.canPlayerReceive(player, FoliosPayloads.Quests.TYPE)) return;
        Map<Identifier, String> written = new HashMap<>();
        // Each quest travels as its JSON text.
        quests.forEach((id, quest) -> written.put(id, quest.json().toString()));
        Network.sendToPlayer(player, new FoliosPayloads.Quests(written));
    }

    /** Asks for a player's quests to be checked at the next tick. */
    public static void due(ServerPlayer player) {
        DUE.add(player.getUUID());
    }

    private static void tick(MinecraftServer server) {
        // After a reload every player gets the quests again and is checked.
        boolean all = reloaded;
        reloaded = false;
        // Each player is checked on their own tick of every EVERY, so they aren't all scanned at once.
        int turn = server.getTickCount() % EVERY;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (all) send(player);
            QuestReading.tick(player);
            // Order matters: DUE.remove runs only when all is false, so after a reload a player's
            // pending DUE entry stays for the next tick. floorMod keeps the slot in 0 to EVERY-1
            // even for a negative hashCode: -3 gives 17, where % would give -3 and never match a
            // turn.
            boolean now = all || DUE.remove(player.getUUID()) || (Math.floorMod(player.getUUID().hashCode(), EVERY) == turn);
            if (now) check(player);
        }
    }

    /** This player's quest state. */
    public static PlayerQuests state(ServerPlayer player) {
        return FoliosRegistry.PLAYER_QUESTS.get(player);
    }

    /** Looks at what this player has now done and keeps what is new. */
    private static void check(ServerPlayer player) {
        PlayerQuests before = state(player);
        PlayerQuests state = noteObtained(player, before);
        QuestContext context = new QuestContext(player, state);
        List<Identifier> finished = new ArrayList<>();
        for (ServerQuest quest : quests.values()) {
            PlayerQuests.Progress was = state.progress(quest.id());
            if (was.done()) continue;
            // Once unlocked, a quest stays unlocked even if its conditions stop holding.
            boolean unlocked = was.unlocked() || quest.unlocked(context);
            List<Float> each = unlocked ? quest.progress(context) : List.of();
            // allMatch is true for an empty list, so an unlocked quest with no objectives is done
            // at once. A locked quest gets an empty list too, but unlocked keeps it from being
            // done.
            boolean done = unlocked && each.stream().allMatch(value -> value >= 1F);
            PlayerQuests.Progress now = new PlayerQuests.Progress(each, unlocked, done, was.claimed());
            // Unchanged progress is skipped, so a check that finds nothing new never writes the
            // player's state.
            if (now.equals(was)) continue;
            state = state.with(quest.id(), now);
            context.state = state; // A later quest may wait for this one to be done.
            if (done) finished.add(quest.id());
        }
        if (!state.equals(before)) FoliosRegistry.PLAYER_QUESTS.set(player, state);
        // The completion events fire only after the new state is stored, so listeners already see
        // these quests done.
        finished.forEach(quest -> FoliosQuests.completed(player, quest));
    }

    /** Notes the items in this player's inventory that some quest counts. */
    private static PlayerQuests noteObtained(ServerPlayer player, PlayerQuests state) {
        // If no quest counts items, the inventory scan is skipped.
        if (watched.isEmpty()) return state;
        Set<Identifier> found = new LinkedHashSet<>();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            for (ItemMatch match : watched) {
                if (match.matches(stack)) {
                    found.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                    // One matching ItemMatch is enough; what gets recorded is the item's registry
                    // id, not the match.
                    break;
                }
            }
        }
        // withObtained is called only when something was found.
        return found.isEmpty() ? state : state.withObtained(found);
    }

    /** How much of a quest this player is done with: 0 to 1. */
    public static float progress(ServerPlayer player, Identifier quest) {
        PlayerQuests.Progress progress = state(player).progress(quest);
        // A done quest counts as 1 whatever its objectives say. Otherwise this is the mean: [1,
        // 0.5, 0] gives 0.5.
        if (progress.done()) return 1F;
        if (progress.objectives().isEmpty()) return 0F;
        float sum = 0F;
        for (float done : progress.objectives()) sum += done;
        return sum / progress.objectives().size();
    }

    /** Flips a flag for this player, and asks for their quests to be checked again. */
    public static void setFlag(ServerPlayer player, String flag, boolean on) {
        PlayerQuests state = state(player);
        PlayerQuests next = state.withFlag(flag, on);
        // This is an identity check: the write is skipped only when withFlag returns the same
        // object.
        if (next == state) return;
        FoliosRegistry.PLAYER_QUESTS.set(player, next);
        due(player);
    }

    /** Marks an entry of a book read for this player, and asks for their quests to be checked again. */
    static void read(ServerPlayer player, Identifier book, String entry) {
        PlayerQuests state = state(player);
        PlayerQuests next = state.withRead(book, entry);
        // This is an identity check, as in setFlag: the write is skipped only when withRead
        // returns the same object.
        if (next == state) return;
        FoliosRegistry.PLAYER_QUESTS.set(player, next);
        due(player);
    }

    /** Marks a whole quest done, every objective full. An unknown quest or one already done is left alone. */
    public static void complete(ServerPlayer player, Identifier quest) {
        ServerQuest known = quests.get(quest);
        if (known == null) return;
        PlayerQuests.Progress was = state(player).progress(quest);
        if (was.done()) return;
        List<Float> full = new ArrayList<>();
        // One 1F per objective, so this progress lists the same number of objectives as the quest.
        for (int i = 0; i < known.objectives().size(); i++) full.add(1F);
        FoliosRegistry.PLAYER_QUESTS.set(player,
            state(player).with(quest, new PlayerQuests.Progress(full, true, true, was.claimed())));
        FoliosQuests.completed(player, quest);
        due(player);
    }

    /** Starts a quest over for this player: nothing done, nothing claimed. */
    public static void reset(ServerPlayer player, Identifier quest) {
        // NONE also clears claimed, so a quest reset after its claim can be finished and claimed
        // again.
        FoliosRegistry.PLAYER_QUESTS.set(player, state(player).with(quest, PlayerQuests.Progress.NONE));
        due(player);
    }

    static void claim(ServerPlayer player, Identifier id) {
        ServerQuest quest = quests.get(id);
        PlayerQuests.Progress progress = state(player).progress(id);
        // Rewards are given only once, only for a known, rewarded, done quest. Only a claim on an
        // unfinished quest is logged.
        if (quest == null || quest.rewards() == null || !progress.done() || progress.claimed()) {
            if (quest != null && !progress.done())
                Folios.LOGGER.warn("{} claimed the Folios quest {} before finishing it", player.getName().getString(), id);
            return;
        }
        // Claimed is stored before the rewards are given, so a repeated claim packet finds the
        // quest claimed and is turned away.
        FoliosRegistry.PLAYER_QUESTS.set(
            player, state(player).with(id, new PlayerQuests.Progress(progress.objectives(), true, true, true)));
        QuestRewards.read(quest.rewards(), player.level().registryAccess()).give(player);
    }
}
