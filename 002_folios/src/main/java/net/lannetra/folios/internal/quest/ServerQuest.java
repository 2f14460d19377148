package net.lannetra.folios.internal.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A quest as the server keeps it: what it checks is read, and the whole JSON is kept to be
 * handed on to the players.
 */
public record ServerQuest(
    Identifier id,
    @Nullable Identifier book,
    List<ServerObjective> requires,
    List<ServerObjective> objectives,
    boolean inOrder,
    @Nullable JsonObject rewards,
    JsonObject json
) {
    /** The most objectives a quest may have. */
    public static final int MOST = 32;

    public static ServerQuest read(Identifier id, JsonObject json) {
        Identifier book = json.has("book") ? Identifier.parse(json.get("book").getAsString()) : null;
        List<ServerObjective> requires = json.has("requires") ? conditions(json.get("requires"), book) : List.of();
        List<ServerObjective> objectives = conditions(json.get("objectives"), book);
        if (objectives.isEmpty() || objectives.size() > MOST)
            throw new IllegalArgumentException("A quest has 1 to " + MOST + " objectives");
        boolean inOrder = json.has("in_order") && json.get("in_order").getAsBoolean();
        JsonObject rewards = json.has("rewards") ? json.getAsJsonObject("rewards") : null;
        return new ServerQuest(id, book, requires, objectives, inOrder, rewards, json);
    }

    private static List<ServerObjective> conditions(JsonElement json, @Nullable Identifier book) {
        List<ServerObjective> read = new ArrayList<>();
        if (json.isJsonObject()) {
            read.add(ServerObjective.read(json.getAsJsonObject(), book));
        }
        else {
            for (JsonElement one : json.getAsJsonArray()) read.add(ServerObjective.read(one.getAsJsonObject(), book));
        }
        return List.copyOf(read);
    }

    /** Whether this player is allowed to be working on the quest yet. */
    boolean unlocked(QuestContext context) {
        for (ServerObjective condition : this.requires) if (condition.progress(context) < 1F) return false;
        return true;
    }

    /**
     * How far this player is with each objective. In order, an objective can't be done before the
     * ones it came after.
     */
    List<Float> progress(QuestContext context) {
        List<Float> each = new ArrayList<>(this.objectives.size());
        boolean blocked = false;
        for (ServerObjective objective : this.objectives) {
            float progress = blocked ? 0F : objective.progress(context);
            each.add(progress);
            if (this.inOrder && progress < 1F) blocked = true;
        }
        return each;
    }

    /** Whether the quest, in whole or in part, asks for a part of a book to be read. */
    boolean readsEntries() {
        for (ServerObjective objective : this.objectives) if (objective.readsEntries()) return true;
        for (ServerObjective condition : this.requires) if (condition.readsEntries()) return true;
        return false;
    }

    /** Adds every item this quest waits for to count. */
    void obtained(Set<ItemMatch> into) {
        for (ServerObjective objective : this.objectives) objective.obtained(into);
        for (ServerObjective condition : this.requires) condition.obtained(into);
    }
}
