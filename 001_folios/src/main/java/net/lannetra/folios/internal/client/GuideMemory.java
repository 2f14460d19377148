package net.lannetra.folios.internal.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.internal.GuideNetwork;
import net.lannetra.folios.internal.GuidePayloads;
import net.lannetra.folios.internal.GuideRecord;
import net.lannetra.folios.internal.core.GuideRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Client-side mirror of one book's reading state: read entries, seen spreads,
 * finished quests, celebrations, bookmarks and where the book was left.
 * <p>
 * A player book is loaded from the player's {@link GuideRegistry#PLAYER_PROGRESS} records;
 * a book that keeps progress per item is loaded from the held stack's
 * {@link GuideRegistry#BOOK_PROGRESS} and mirrors read entries into the player's memory.
 * {@link #save()} sends the whole record to the server when something changed.
 */
public final class GuideMemory {
    private static final Map<Identifier, GuideMemory> PLAYER =
            new HashMap<>();

    /** Every book keeps its last bookmarks; the oldest drops first once full. */
    public static final int MAX_BOOKMARKS = 8;

    /** The book this memory belongs to. */
    private final Identifier book;

    /** The hand an item reader was opened from, {@code null} for a player book. */
    private final @Nullable InteractionHand hand;

    /** The player-level memory an item-bound reader mirrors read entries into. */
    private final @Nullable GuideMemory player;

    private final Set<String> read = new LinkedHashSet<>();

    private final Set<String> seen = new LinkedHashSet<>();

    private final Set<String> questsDone = new LinkedHashSet<>();

    private final Set<String> celebrated = new LinkedHashSet<>();

    private final List<GuideBook.Location> bookmarks = new ArrayList<>();

    private GuideBook.@Nullable Location last;

    private boolean leftOpen;

    private @Nullable String lastChapter;

    private int lastPage;

    private GuideRecord loaded = GuideRecord.EMPTY;

    private boolean dirty;

    private GuideMemory(Identifier book, @Nullable InteractionHand hand, @Nullable GuideMemory player) {
        this.book = book;
        this.hand = hand;
        this.player = player;
    }

    /**
     * The player's memory of the book of this id, loaded from the player's
     * records on first use.
     */
    public static synchronized GuideMemory of(Identifier book) {
        return PLAYER.computeIfAbsent(book, id -> {
            var memory = new GuideMemory(id, null, null);
            memory.load(playerRecords().getOrDefault(id, GuideRecord.EMPTY));
            return memory;
        });
    }

    /**
     * The memory a book is read through: of the held item when the book keeps
     * progress per item and the stack in that hand is this book (loaded from the
     * stack's own component, mirrored into the player's memory of the book), of
     * the player otherwise.
     */
    public static GuideMemory forReading(GuideBook book, @Nullable InteractionHand hand) {
        var own = of(book.id());
        var player = Minecraft.getInstance().player;
        if (book.progress() != GuideBook.Progress.BOOK || hand == null || player == null) {
            return own;
        }
        var stack = player.getItemInHand(hand);
        if (!book.id().equals(GuideNetwork.bookOf(stack))) {
            return own;
        }
        var memory = new GuideMemory(book.id(), hand, own);
        memory.load(GuideRegistry.BOOK_PROGRESS.get(stack));
        return memory;
    }

    /**
     * Applies the player's progress as the server syncs it: a memory with unsaved
     * changes is left alone, and one whose record did not change is not reloaded.
     */
    public static synchronized void synced(Map<Identifier, GuideRecord> records) {
        for (GuideMemory memory : PLAYER.values()) {
            var record = records.getOrDefault(memory.book, GuideRecord.EMPTY);
            if (!memory.dirty && !record.equals(memory.loaded)) {
                memory.load(record);
            }
        }
    }

    /** Drops every loaded memory; the next read loads it from the player's records. */
    public static synchronized void forget() {
        PLAYER.clear();
    }

    private static Map<Identifier, GuideRecord> playerRecords() {
        var player = Minecraft.getInstance().player;
        return player != null
                ? GuideRegistry.PLAYER_PROGRESS.get(player)
                : Map.of();
    }

    private synchronized void load(GuideRecord record) {
        read.clear();
        read.addAll(record.read());
        seen.clear();
        seen.addAll(record.seen());
        questsDone.clear();
        questsDone.addAll(record.questsDone());
        celebrated.clear();
        celebrated.addAll(record.celebrated());
        bookmarks.clear();
        record.bookmarks().forEach(place ->
                bookmarks.add(new GuideBook.Location(place.entry(), place.page())));
        last = record.last().map(place ->
                new GuideBook.Location(place.entry(), place.page())).orElse(null);
        leftOpen = record.leftOpen();
        lastChapter = record.lastChapter().orElse(null);
        lastPage = record.lastPage();
        loaded = record;
    }

    private synchronized GuideRecord record() {
        return new GuideRecord(List.copyOf(read), List.copyOf(seen), List.copyOf(questsDone),
                List.copyOf(celebrated),
                bookmarks.stream().map(location -> new GuideRecord.Place(location.entry(), location.page())).toList(),
                Optional.ofNullable(last).map(location -> new GuideRecord.Place(location.entry(), location.page())),
                leftOpen, Optional.ofNullable(lastChapter), lastPage);
    }

    /**
     * Sends the record to the server if anything changed since the last save,
     * after saving the player's memory this one mirrors into. An item-bound
     * memory sends the record in its stack form, with the hand it was read from.
     */
    public void save() {
        if (player != null) {
            player.save();
        }
        GuideRecord record;
        synchronized (this) {
            if (!dirty) {
                return;
            }
            dirty = false;
            record = record();
            loaded = record;
        }
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        Network.sendToServer(new GuidePayloads.Progress(book, hand != null ? hand.ordinal() : -1,
                hand != null ? record.forStack() : record));
    }

    public synchronized boolean isRead(String entry) {
        return read.contains(entry);
    }

    public void markRead(String entry) {
        if (player != null) {
            player.markRead(entry);
        }
        synchronized (this) {
            if (read.add(entry)) {
                dirty = true;
            }
        }
    }

    public synchronized boolean isSeen(String spread) {
        return seen.contains(spread);
    }

    public synchronized void markSeen(String spread) {
        if (seen.add(spread)) {
            dirty = true;
        }
    }

    /** Records that a quest entry's criteria are all met; {@code true} the first time. */
    public synchronized boolean markQuestDone(String entry) {
        if (!questsDone.add(entry)) {
            return false;
        }
        dirty = true;
        return true;
    }

    /** Records that a named thing has been celebrated; {@code true} the first time. */
    public synchronized boolean markCelebrated(String what) {
        if (!celebrated.add(what)) {
            return false;
        }
        dirty = true;
        return true;
    }

    public synchronized int readCount() {
        return read.size();
    }

    public synchronized List<GuideBook.Location> bookmarks() {
        return List.copyOf(bookmarks);
    }

    public synchronized boolean isBookmarked(String entry) {
        return bookmarks.stream().anyMatch(location -> location.entry().equals(entry));
    }

    /** Adds the location, or removes its entry's bookmark; returns whether it was added. */
    public synchronized boolean toggleBookmark(GuideBook.Location location) {
        dirty = true;
        if (bookmarks.removeIf(mark -> mark.entry().equals(location.entry()))) {
            return false;
        }
        if (bookmarks.size() >= MAX_BOOKMARKS) {
            bookmarks.removeFirst();
        }
        bookmarks.add(location);
        return true;
    }

    public synchronized GuideBook.@Nullable Location last() {
        return last;
    }

    /** Remembers where the book was left; setting the same location again writes nothing. */
    public synchronized void setLast(GuideBook.@Nullable Location location) {
        if (Objects.equals(last, location)) {
            return;
        }
        last = location;
        dirty = true;
    }

    public synchronized @Nullable String lastChapter() {
        return lastChapter;
    }

    public synchronized int lastPage() {
        return lastPage;
    }

    /** Remembers the chapter and page last open; unchanged values write nothing. */
    public synchronized void setLastSpread(@Nullable String chapter, int page) {
        if (Objects.equals(lastChapter, chapter) && lastPage == page) {
            return;
        }
        lastChapter = chapter;
        lastPage = page;
        dirty = true;
    }

    public synchronized boolean leftOpen() {
        return leftOpen;
    }

    public synchronized void setLeftOpen(boolean open) {
        if (leftOpen == open) {
            return;
        }
        leftOpen = open;
        dirty = true;
    }

    /** Forgets the read entries, seen spreads, bookmarks and the last location. */
    public synchronized void clear() {
        read.clear();
        seen.clear();
        bookmarks.clear();
        last = null;
        dirty = true;
    }
}
