/*
 * Tracks per player UUID the entry being viewed and since when, the books opened, recent counted
 * reads and the last warning time. viewing starts or clears the pending entry as views are
 * reported; tick counts it through QuestTracker once it has stayed open long enough, checking
 * access and the per-minute limit. leave drops a player from all four maps.
 */
package net.lannetra.folios.internal.quest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lannetra.folios.internal.FoliosNetwork;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.config.FoliosServerConfig;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Decides on the server when a viewed book entry counts as read: it must stay
 * open long enough, the player must have the book when required, and reads
 * are limited per minute.
 */
public final class QuestReading {
    /**
     * since is the Util.getMillis time, in milliseconds, when this entry was first reported.
     */
    private record Open(Identifier book, String entry, long since) {}

    private static final Map<UUID, Open> OPEN = new HashMap<>();
    private static final Map<UUID, Set<Identifier>> OPENED = new HashMap<>();
    private static final Map<UUID, Deque<Long>> COUNTED = new HashMap<>();
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    private QuestReading() {}

    /** Remembers that the player opened this book, which lets them read it. */
    public static void opened(ServerPlayer player, Identifier book) {
        OPENED.computeIfAbsent(player.getUUID(), uuid -> new HashSet<>()).add(book);
    }

    static void viewing(ServerPlayer player, Identifier book, String entry) {
        var id = player.getUUID();
        // NO_BOOK or an empty entry means nothing is being viewed, so any pending read is dropped.
        if (book.equals(FoliosPayloads.NO_BOOK) || entry.isEmpty()) {
            OPEN.remove(id);
            return;
        }
        var was = OPEN.get(id);
        // A repeated report of the same entry keeps the first start time instead of restarting the
        // wait.
        if (was != null && was.book.equals(book) && was.entry.equals(entry)) return;

        if (!mayRead(player, book)) {
            OPEN.remove(id);
            warn(player, "reading " + book + " without the book");
            return;
        }
        OPEN.put(id, new Open(book, entry, Util.getMillis()));
    }

    static void tick(ServerPlayer player) {
        var open = OPEN.get(player.getUUID());
        // E.g. with 5 seconds configured the entry counts once 5000 ms have passed; removing it
        // first means it counts at most once.
        if (open == null || Util.getMillis() - open.since < FoliosServerConfig.READ_SECONDS.get() * 1000.0) return;
        OPEN.remove(player.getUUID());
        // Access is checked again because the book may be gone since viewing began.
        if (!mayRead(player, open.book)) return;
        if (!withinRate(player)) {
            warn(player, "reading faster than " + FoliosServerConfig.READS_PER_MINUTE.get() + " entries a minute");
            return;
        }
        QuestTracker.read(player, open.book, open.entry);
    }

    private static boolean mayRead(ServerPlayer player, Identifier book) {
        // With the option off any book may be read; otherwise an earlier open of it or a matching
        // stack in any slot will do.
        if (!FoliosServerConfig.NEEDS_BOOK.get()) return true;
        var opened = OPENED.get(player.getUUID());
        if (opened != null && opened.contains(book)) return true;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            var stack = inventory.getItem(slot);
            if (!stack.isEmpty() && book.equals(FoliosNetwork.bookOf(stack))) return true;
        }
        return false;
    }

    private static boolean withinRate(ServerPlayer player) {
        long now = Util.getMillis();
        Deque<Long> times = COUNTED.computeIfAbsent(player.getUUID(), uuid -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > 60_000) times.pollFirst();
        if (times.size() >= FoliosServerConfig.READS_PER_MINUTE.get()) return false;
        times.addLast(now);
        return true;
    }

    private static void warn(ServerPlayer player, @Nullable String what) {
        long now = Util.getMillis();
        var last = WARNED.get(player.getUUID());
        // At most one warning per player per minute reaches the log.
        if (last != null && now - last < 60_000) return;
        WARNED.put(player.getUUID(), now);
        Folios.LOGGER.warn("Not counting {} as reading: {}", player.getName().getString(), what);
    }

    static void leave(UUID player) {
        OPEN.remove(player);
        OPENED.remove(player);
        COUNTED.remove(player);
        WARNED.remove(player);
    }
}
