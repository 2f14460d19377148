package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The client's cache of structure blocks received from the server; structures are
 * requested on first lookup and sent in batches while connected. */
public final class FoliosStructures {
    /** A received structure: its status and its blocks by position. */
    public record Known(int status, Map<BlockPos, BlockChoice> blocks) {}

    private static final Map<Identifier, Known> KNOWN = new HashMap<>();
    private static final Set<Identifier> ASKED = new LinkedHashSet<>();
    private static final Set<Identifier> TO_ASK = new LinkedHashSet<>();
    private static int connectedTicks;

    private FoliosStructures() {}

    public static synchronized @Nullable Known get(Identifier structure) {
        Known known = KNOWN.get(structure);
        // ASKED makes each id queued at most once until clear(), so later misses return null
        // without asking again, even if no answer ever arrives.
        if (known == null && ASKED.add(structure)) TO_ASK.add(structure);
        return known;
    }

    public static synchronized void receive(FoliosPayloads.Structure payload) {
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();
        List<BlockChoice> palette = new ArrayList<>();
        for (BlockState state : payload.palette()) palette.add(BlockChoice.of(state));
        // Blocks come as x, y, z, palette index quadruples.
        List<Integer> numbers = payload.blocks();
        // A trailing group of fewer than four numbers is ignored.
        for (int at = 0; at + 3 < numbers.size(); at += 4) {
            int index = numbers.get(at + 3);
            // Entries with a palette index outside the palette are dropped.
            if (index >= 0 && index < palette.size())
                blocks.put(new BlockPos(numbers.get(at), numbers.get(at + 1), numbers.get(at + 2)), palette.get(index));
        }
        // Replaces any earlier entry for this id.
        KNOWN.put(payload.id(), new Known(payload.status(), blocks));
    }

    public static synchronized void tick() {
        if (Minecraft.getInstance().getConnection() == null) return;
        connectedTicks++;
        if (TO_ASK.isEmpty()) return;
        if (!FoliosProgress.serverHasGuides()) {
            // No answer will come from this server: after 100 connected ticks the pending
            // structures are recorded with status 1 and no blocks.
            if (connectedTicks < 100) return;
            TO_ASK.forEach(id -> KNOWN.put(id, new Known(FoliosPayloads.Structure.MISSING, Map.of())));
            TO_ASK.clear();
            return;
        }
        // Requests go out in chunks of 64 ids.
        List<Identifier> ids = new ArrayList<>(TO_ASK);
        // Cleared before sending, so a request that gets no answer is never sent again while its
        // id stays in ASKED.
        TO_ASK.clear();
        // For example, 130 ids go out as requests of 64, 64 and 2.
        for (int start = 0; start < ids.size(); start += 64)
            Network.sendToServer(new FoliosPayloads.StructureRequest(ids.subList(start, Math.min(ids.size(), start + 64))));
    }

    public static synchronized void clear() {
        // Restarts the 100-tick wait for the next connection.
        connectedTicks = 0;
        KNOWN.clear();
        ASKED.clear();
        TO_ASK.clear();
    }
}
