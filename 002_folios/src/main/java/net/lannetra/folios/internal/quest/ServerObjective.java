package net.lannetra.folios.internal.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * One objective of a quest, read from JSON, as the server checks it: an advancement, an entry
 * read, another quest, a flag, items carried or obtained, a source's value, or any of several.
 */
public final class ServerObjective {
    enum Kind { ADVANCEMENT, READ, QUEST, FLAG, CARRIED, OBTAINED, SOURCE, ANY }

    private final Kind kind;
    /** An advancement id, an entry, a quest id, a flag, or a source id, depending on the {@link #kind}. */
    private final String target;
    private final int goal;
    /** What to count for the {@link Kind#CARRIED} and {@link Kind#OBTAINED} objectives. */
    private final @Nullable ItemMatch items;
    /** What {@link Kind#ANY} is satisfied by. */
    private final List<ServerObjective> any;
    /** Which book {@link Kind#READ} counts entries in. */
    private final @Nullable Identifier book;

    private ServerObjective(Kind kind, String target, int goal, @Nullable ItemMatch items, List<ServerObjective> any,
        @Nullable Identifier book) {
        this.kind = kind;
        this.target = target;
        this.goal = Math.max(1, goal);
        this.items = items;
        this.any = List.copyOf(any);
        this.book = book;
    }

    private static ServerObjective named(Kind kind, String target) {
        return new ServerObjective(kind, target, 1, null, List.of(), null);
    }

    private static ServerObjective ofItems(Kind kind, JsonElement items, int goal) {
        return new ServerObjective(kind, "", goal, ItemMatch.read(items), List.of(), null);
    }

    public static ServerObjective read(JsonObject json, @Nullable Identifier book) {
        int goal = json.has("goal") ? json.get("goal").getAsInt() : 1;
        if (json.has("advancement")) return named(Kind.ADVANCEMENT, id(json, "advancement"));
        if (json.has("read")) return readEntry(json.get("read").getAsString(), book);
        if (json.has("quest")) return named(Kind.QUEST, id(json, "quest"));
        if (json.has("flag")) return named(Kind.FLAG, json.get("flag").getAsString());
        if (json.has("carried")) return ofItems(Kind.CARRIED, json.get("carried"), goal);
        if (json.has("obtained")) return ofItems(Kind.OBTAINED, json.get("obtained"), 1);
        if (json.has("source")) return new ServerObjective(Kind.SOURCE, id(json, "source"), goal, null, List.of(), null);
        if (json.has("any")) return readAny(json, book);
        if (json.has("read_category") || json.has("read_book"))
            throw new IllegalArgumentException("The server can't follow \"read_category\" or \"read_book\" (it doesn't have the books); name the entries with \"read\"");
        throw new IllegalArgumentException("A condition names one of advancement, read, quest, flag, carried, obtained, source or any: " + json);
    }

    /**
     * Reads a {@code read} objective: the entry alone, in the quest's book, or written as
     * {@code "book|entry"}.
     */
    private static ServerObjective readEntry(String written, @Nullable Identifier book) {
        int bar = written.indexOf('|');
        Identifier in = bar > 0 ? Identifier.parse(written.substring(0, bar)) : book;
        if (in == null) throw new IllegalArgumentException("\"read\" needs the quest's \"book\", or the book written before the entry (\"mymod:book|entry\")");
        String entry = bar > 0 ? written.substring(bar + 1) : written;
        return new ServerObjective(Kind.READ, entry, 1, null, List.of(), in);
    }

    private static ServerObjective readAny(JsonObject json, @Nullable Identifier book) {
        List<ServerObjective> any = new ArrayList<>();
        for (JsonElement one : json.getAsJsonArray("any")) any.add(read(one.getAsJsonObject(), book));
        if (any.isEmpty()) throw new IllegalArgumentException("\"any\" lists at least one condition");
        return new ServerObjective(Kind.ANY, "", 1, null, any, null);
    }

    private static String id(JsonObject json, String key) {
        return Identifier.parse(json.get(key).getAsString()).toString();
    }

    /** 0 to 1. */
    float progress(QuestContext context) {
        return switch (this.kind) {
            case ADVANCEMENT -> done(context.advancement(Identifier.parse(this.target)));
            case READ -> done(context.read(this.book, this.target));
            case QUEST -> done(context.questDone(Identifier.parse(this.target)));
            case FLAG -> done(context.flag(this.target));
            case CARRIED -> share(context.carried(this.items));
            case OBTAINED -> done(context.obtained(this.items));
            case SOURCE -> share(context.value(Identifier.parse(this.target)));
            case ANY -> this.best(context);
        };
    }

    private static float done(boolean done) {
        return done ? 1F : 0F;
    }

    /** How much of an objective with an amount like {@code CARRIED} or a number source is met: 0 to 1. */
    private float share(float value) {
        return Mth.clamp(value / this.goal, 0F, 1F);
    }

    /** The best progress any of these alternatives has made. */
    private float best(QuestContext context) {
        float best = 0F;
        for (ServerObjective one : this.any) best = Math.max(best, one.progress(context));
        return best;
    }

    boolean readsEntries() {
        if (this.kind == Kind.READ) return true;
        for (ServerObjective one : this.any) if (one.readsEntries()) return true;
        return false;
    }

    /** Adds what this objective watches for. */
    void obtained(Set<ItemMatch> into) {
        if (this.kind == Kind.OBTAINED && this.items != null) into.add(this.items);
        for (ServerObjective one : this.any) one.obtained(into);
    }
}
