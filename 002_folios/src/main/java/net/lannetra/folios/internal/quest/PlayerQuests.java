/*
 * Holds one player's saved quest progress, obtained item ids, read book entries and flags as an
 * immutable value. Each with-method returns a new instance or this one and never alters the old
 * one. The compact constructors copy every collection, so callers may pass mutable maps and lists.
 * Every codec field has a default, so saved data missing a field still loads with that part empty.
 */
package net.lannetra.folios.internal.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** What one player has done, saved with them. Keyed by the quest's id. */
public record PlayerQuests(
        Map<Identifier, Progress> quests,
        List<Identifier> obtained,
        Map<Identifier, List<String>> read,
        List<String> flags
) {
    /**
     * Starting value for a player with no saved data.
     */
    public static final PlayerQuests EMPTY = new PlayerQuests(Map.of(), List.of(), Map.of(), List.of());

    /** One quest, as far as the player has got. */
    public record Progress(List<Float> objectives, boolean unlocked, boolean done, boolean claimed) {
        /**
         * Returned for quests absent from the map; with drops entries equal to this, so the map
         * keeps only quests with some progress.
         */
        public static final Progress NONE = new Progress(List.of(), false, false, false);

        public static final Codec<Progress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.FLOAT.listOf().optionalFieldOf("objectives", List.of()).forGetter(Progress::objectives),
                Codec.BOOL.optionalFieldOf("unlocked", false).forGetter(Progress::unlocked),
                Codec.BOOL.optionalFieldOf("done", false).forGetter(Progress::done),
                Codec.BOOL.optionalFieldOf("claimed", false).forGetter(Progress::claimed)
        ).apply(instance, Progress::new));

        /**
         * List.copyOf makes the list immutable and rejects null elements.
         */
        public Progress { objectives = List.copyOf(objectives); }

        /** Whether the quest is unlocked or already done. */
        public boolean isOpen() { return unlocked || done; }
    }

    public static final Codec<PlayerQuests> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Identifier.CODEC, Progress.CODEC).optionalFieldOf("quests", Map.of()).forGetter(PlayerQuests::quests),
            Identifier.CODEC.listOf().optionalFieldOf("obtained", List.of()).forGetter(PlayerQuests::obtained),
            Codec.unboundedMap(Identifier.CODEC, Codec.STRING.listOf()).optionalFieldOf("read", Map.of()).forGetter(PlayerQuests::read),
            Codec.STRING.listOf().optionalFieldOf("flags", List.of()).forGetter(PlayerQuests::flags)
    ).apply(instance, PlayerQuests::new));

    public PlayerQuests {
        quests = Map.copyOf(quests);
        obtained = List.copyOf(obtained);
        read = Map.copyOf(read);
        flags = List.copyOf(flags);
    }

    public Progress progress(Identifier quest) {
        return quests.getOrDefault(quest, Progress.NONE);
    }

    public PlayerQuests with(Identifier quest, Progress progress) {
        var next = new HashMap<>(quests);
        // Storing NONE removes the key, so the map and the saved data carry no empty entries.
        if (progress.equals(Progress.NONE)) next.remove(quest);
        else next.put(quest, progress);
        return new PlayerQuests(next, obtained, read, flags);
    }

    /** What the player has been handed, so objectives can know about it later. */
    public PlayerQuests withObtained(Set<Identifier> items) {
        var all = new LinkedHashSet<>(obtained);
        // addAll is false when every id was already present, and then this same instance is
        // returned; the LinkedHashSet keeps first-obtained order without duplicates.
        return all.addAll(items) ? new PlayerQuests(quests, List.copyOf(all), read, flags) : this;
    }

    public boolean isRead(Identifier book, String entry) {
        return read.getOrDefault(book, List.of()).contains(entry);
    }

    public PlayerQuests withRead(Identifier book, String entry) {
        // Returns the unchanged instance when the entry was already read.
        if (isRead(book, entry)) return this;
        var next = new HashMap<>(read);
        // Rebuilding through a LinkedHashSet keeps the book's entries in reading order with no
        // duplicates.
        var entries = new LinkedHashSet<>(read.getOrDefault(book, List.of()));
        entries.add(entry);
        next.put(book, List.copyOf(entries));
        return new PlayerQuests(quests, obtained, next, flags);
    }

    /** Sets or clears a flag; returns this when nothing changed. */
    public PlayerQuests withFlag(String flag, boolean on) {
        var next = new LinkedHashSet<>(flags);
        // add is false for a flag already set and remove is false for one not set; either way no
        // new instance is built.
        boolean changed = on ? next.add(flag) : next.remove(flag);
        return changed ? new PlayerQuests(quests, obtained, read, List.copyOf(next)) : this;
    }
}
