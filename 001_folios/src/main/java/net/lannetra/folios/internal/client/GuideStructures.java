package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Batched lookup of the structures guide pages show, asked of the server in
 * batches and kept by the client. When the server never answers, queries are
 * answered empty after a grace period rather than asked forever.
 */
public final class GuideStructures {
    /**
     * The structure's blocks by position, with the status the server gave.
     */
    public record Known(int status, Map<BlockPos, BlockChoice> blocks) {
    }

    private static final Map<Identifier, Known> KNOWN =
            new HashMap<>();

    private static final Set<Identifier> ASKED = new LinkedHashSet<>();

    private static final Set<Identifier> TO_ASK = new LinkedHashSet<>();

    private static int connectedTicks;

    private GuideStructures() {
    }

    public static synchronized @Nullable Known get(Identifier structure) {
        var known = KNOWN.get(structure);
        if (known == null && ASKED.add(structure)) {
            TO_ASK.add(structure);
        }
        return known;
    }

    public static synchronized void receive(GuidePayloads.Structure payload) {
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();
        List<BlockChoice> palette = new ArrayList<>();
        for (var state : payload.palette()) {
            palette.add(BlockChoice.of(state));
        }
        var numbers = payload.blocks();
        // Each block is x, y, z and a palette index; out-of-range indices are dropped.
        for (int at = 0; at + 3 < numbers.size(); at += 4) {
            int index = numbers.get(at + 3);
            if (index < 0 || index >= palette.size()) {
                continue;
            }
            blocks.put(new BlockPos(numbers.get(at), numbers.get(at + 1), numbers.get(at + 2)), palette.get(index));
        }
        KNOWN.put(payload.id(), new Known(payload.status(), blocks));
    }

    public static synchronized void tick() {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        connectedTicks++;
        if (TO_ASK.isEmpty()) {
            return;
        }
        if (!GuideProgress.serverHasGuides()) {
            if (connectedTicks < 100) {
                return;
            }
            TO_ASK.forEach(id -> KNOWN.put(id, new Known(1, Map.of())));
            TO_ASK.clear();
            return;
        }
        var ids = new ArrayList<>(TO_ASK);
        TO_ASK.clear();
        for (int i = 0; i < ids.size(); i += 64) {
            Network.sendToServer(new GuidePayloads.StructureRequest(
                    ids.subList(i, Math.min(ids.size(), i + 64))));
        }
    }

    /** Forgets the cache, with the connection. */
    public static synchronized void clear() {
        connectedTicks = 0;
        KNOWN.clear();
        ASKED.clear();
        TO_ASK.clear();
    }
}
