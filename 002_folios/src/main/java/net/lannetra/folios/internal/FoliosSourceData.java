/*
 * Reads the JSON files under folios/sources at each data reload, skips files and rows whose
 * required mods are absent, and folds them per source into immutable row and removal lists. After
 * a reload, the next tick pushes every server source to all players who can receive it, and a
 * joining player gets them through sendAll. On the receiving side, each payload replaces the
 * stored lists for its source, and FoliosProgress is told only when the content actually differs.
 */
package net.lannetra.folios.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.platform.Platform;
import net.lannetra.folios.api.FoliosSources;
import net.lannetra.folios.internal.client.FoliosProgress;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads and sends the source tables. Files are read in id order; rows with the same id in a source merge,
 * and a row with {@code remove} drops the rows with that id loaded so far and records the id as removed.
 * The server sends each source's rows and removed ids to the players that can receive them.
 */
public final class FoliosSourceData extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final FoliosSourceData INSTANCE = new FoliosSourceData();

    /**
     * Replaced as whole maps at the end of apply and never mutated, so readers see either the old
     * set or the new one.
     */
    private static Map<Identifier, List<FoliosSources.Row>> packs = Map.of();
    private static Map<Identifier, List<String>> removals = Map.of();
    /**
     * Set at the end of apply and cleared by the next tick, so one reload triggers one broadcast.
     */
    private static volatile boolean reloaded;

    /**
     * Received-side store keyed by source, filled by receive and emptied by forget.
     */
    private static final Map<Identifier, List<FoliosSources.Row>> RECEIVED = new ConcurrentHashMap<>();
    private static final Map<Identifier, List<String>> RECEIVED_REMOVED = new ConcurrentHashMap<>();

    private FoliosSourceData() {
        // Each file is kept as a raw JsonElement, with its id taken from its path under
        // folios/sources.
        super(ExtraCodecs.JSON, FileToIdConverter.json("folios/sources"));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, Map<String, FoliosSources.Row>> loaded = new LinkedHashMap<>();
        Map<Identifier, Set<String>> removed = new LinkedHashMap<>();
        // A TreeMap orders files by id, so for the same row id a later file wins; for example,
        // namespace a is read before namespace b.
        new TreeMap<>(files).forEach((file, json) -> {
            try {
                JsonObject object = json.getAsJsonObject();
                if (!modsLoaded(object)) {
                    return;
                }
                // A missing source or rows key throws and the handler below skips the rest of the
                // file, but rows already merged from that file stay.
                Identifier source = Identifier.parse(object.get("source").getAsString());
                Map<String, FoliosSources.Row> rows = loaded.computeIfAbsent(source, key -> new LinkedHashMap<>());
                // Created even when nothing is removed, so every loaded source gets a removal
                // list, possibly empty.
                Set<String> gone = removed.computeIfAbsent(source, key -> new LinkedHashSet<>());
                for (JsonElement element : object.getAsJsonArray("rows")) {
                    JsonObject row = element.getAsJsonObject();
                    if (!modsLoaded(row)) {
                        continue;
                    }
                    String id = row.get("id").getAsString();
                    if (row.has("remove") && row.get("remove").getAsBoolean()) {
                        rows.remove(id);
                        gone.add(id);
                        continue;
                    }
                    // A row defined after its removal revives it; for example, if file a removes
                    // "x" and file b defines "x", then "x" is kept and is not listed as removed.
                    gone.remove(id);
                    FoliosSources.Builder built = FoliosSources.row(id);
                    for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                        if (field.getKey().equals("id") || field.getKey().equals("remove")
                                || field.getKey().equals("requires_mods")) {
                            continue;
                        }
                        // Primitives are stored as their string form, so 3 becomes "3" and true
                        // becomes "true", while arrays and objects are stored as their JSON text.
                        built.field(field.getKey(), field.getValue().isJsonPrimitive()
                                ? field.getValue().getAsString() : field.getValue().toString());
                    }
                    // A row with an id already seen is combined with the earlier one through
                    // Row::with; a new id is appended, so a revived id moves to the end.
                    rows.merge(id, built.build(), FoliosSources.Row::with);
                }
            } catch (Exception e) {
                Folios.LOGGER.error("Skipping the Folios source file {}: {}", file, e.getMessage());
            }
        });
        Map<Identifier, List<FoliosSources.Row>> done = new LinkedHashMap<>();
        loaded.forEach((source, rows) -> done.put(source, List.copyOf(rows.values())));
        packs = Map.copyOf(done);
        Map<Identifier, List<String>> taken = new LinkedHashMap<>();
        removed.forEach((source, ids) -> taken.put(source, List.copyOf(ids)));
        removals = Map.copyOf(taken);
        // Set after both maps are assigned, so a tick that sees the flag also sees the new data.
        reloaded = true;
    }

    /**
     * Accepts one mod id or an array of ids, all of which must be loaded; an empty array passes,
     * and a non-string entry throws into the caller's handler.
     */
    private static boolean modsLoaded(JsonObject json) {
        if (!json.has("requires_mods")) {
            return true;
        }
        JsonElement needs = json.get("requires_mods");
        if (needs.isJsonArray()) {
            for (JsonElement mod : needs.getAsJsonArray()) {
                if (!Platform.isModLoaded(mod.getAsString())) {
                    return false;
                }
            }
            return true;
        }
        return Platform.isModLoaded(needs.getAsString());
    }

    /** The rows the packs gave a source, its removals applied. */
    public static List<FoliosSources.Row> packRows(Identifier source) {
        return packs.getOrDefault(source, List.of());
    }

    /** The row ids the packs removed from a source. */
    public static List<String> packRemoved(Identifier source) {
        return removals.getOrDefault(source, List.of());
    }

    public static List<Identifier> packSources() {
        // Map.copyOf gives no iteration order, so the order of this list is unspecified.
        return List.copyOf(packs.keySet());
    }

    /** Sends every server source to one player, if they can receive it. */
    public static void sendAll(ServerPlayer player) {
        // Checked once up front rather than for each source.
        if (!Network.canPlayerReceive(player, FoliosPayloads.Source.TYPE)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        for (Identifier source : FoliosSources.serverSources()) {
            Network.sendToPlayer(player, payload(server, source));
        }
    }

    /** Sends one source to every player who can receive it. */
    public static void send(MinecraftServer server, Identifier source) {
        // Built once and shared by every recipient.
        FoliosPayloads.Source payload = payload(server, source);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (Network.canPlayerReceive(player, FoliosPayloads.Source.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }

    private static FoliosPayloads.Source payload(MinecraftServer server, Identifier source) {
        // The rows come from FoliosSources.serverRows, while the removed ids come only from the
        // pack data.
        return new FoliosPayloads.Source(source, FoliosSources.serverRows(server, source), packRemoved(source));
    }

    /** After a reload, sends every server source to all players once. */
    public static void tick(MinecraftServer server) {
        if (!reloaded) {
            return;
        }
        // Cleared before sending, so a reload that lands during the loop raises the flag again for
        // the next tick.
        reloaded = false;
        for (Identifier source : FoliosSources.serverSources()) {
            send(server, source);
        }
    }

    public static void receive(FoliosPayloads.Source payload) {
        // put returns null for a source never seen, which never equals the payload, so the first
        // payload for a source always counts as a change.
        List<FoliosSources.Row> before = RECEIVED.put(payload.source(), List.copyOf(payload.rows()));
        List<String> removedBefore = RECEIVED_REMOVED.put(payload.source(), List.copyOf(payload.removed()));
        if (!payload.rows().equals(before) || !payload.removed().equals(removedBefore)) {
            FoliosProgress.changed();
        }
    }

    /** The rows of a source from the last payload received, or none. */
    public static List<FoliosSources.Row> received(Identifier source) {
        return RECEIVED.getOrDefault(source, List.of());
    }

    public static List<String> removed(Identifier source) {
        return RECEIVED_REMOVED.getOrDefault(source, List.of());
    }

    public static boolean hasReceived(Identifier source) {
        // Tells "never received" apart from "received empty", which received returns identically.
        return RECEIVED.containsKey(source);
    }

    /** Drops everything received. */
    public static void forget() {
        RECEIVED.clear();
        RECEIVED_REMOVED.clear();
    }
}
