package net.lannetra.folios.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.lannetra.folios.internal.quest.QuestTracker;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Quest access for addons: quest state, registered values and flags, and completion listeners.
 */
public final class FoliosQuests {
    /** Registered value readers by id. */
    private static final Map<Identifier, ToDoubleFunction<ServerPlayer>> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Predicate<ServerPlayer>> FLAGS = new ConcurrentHashMap<>();
    private static final List<Completed> COMPLETED = new CopyOnWriteArrayList<>();

    private FoliosQuests() {}

    @FunctionalInterface
    public interface Completed {
        void completed(ServerPlayer player, Identifier quest);
    }

    /** Registers a listener called when a quest completes. */
    public static void onCompleted(Completed listener) { COMPLETED.add(listener); }

    /** Registers a value reader under an id. */
    public static void registerValue(Identifier id, ToDoubleFunction<ServerPlayer> value) {
        VALUES.put(id, value);
    }

    /** Registers a flag whose state is read from the given predicate. */
    public static void registerFlag(String flag, Predicate<ServerPlayer> on) { FLAGS.put(flag, on); }

    /** Sets a quest flag for the player. */
    public static void setFlag(ServerPlayer player, String flag, boolean on) {
        QuestTracker.setFlag(player, flag, on);
    }

    /** Whether the quest is done. */
    public static boolean isDone(ServerPlayer player, Identifier quest) {
        return QuestTracker.state(player).progress(quest).done();
    }

    /** Whether the reward was already taken. */
    public static boolean isClaimed(ServerPlayer player, Identifier quest) {
        return QuestTracker.state(player).progress(quest).claimed();
    }

    /** The quest's progress for the player. */
    public static float progress(ServerPlayer player, Identifier quest) {
        return QuestTracker.progress(player, quest);
    }

    /** Marks a quest done. */
    public static void complete(ServerPlayer player, Identifier quest) {
        QuestTracker.complete(player, quest);
    }

    /** Resets a quest's progress. */
    public static void reset(ServerPlayer player, Identifier quest) {
        QuestTracker.reset(player, quest);
    }

    /** All known quests. */
    public static java.util.List<Identifier> quests() {
        return QuestTracker.quests();
    }

    /** The registered value for the player, or {@code 0} when none is registered under the id. */
    public static float value(ServerPlayer player, Identifier id) {
        ToDoubleFunction<ServerPlayer> value = VALUES.get(id);
        return value == null ? 0f : (float) value.applyAsDouble(player);
    }

    /** Whether the flag is registered and on for the player. */
    public static boolean flag(ServerPlayer player, String flag) {
        Predicate<ServerPlayer> on = FLAGS.get(flag);
        return on != null && on.test(player);
    }

    /** Notifies every completion listener. */
    public static void completed(ServerPlayer player, Identifier quest) {
        for (Completed listener : COMPLETED) listener.completed(player, quest);
    }

    /** Whether a value reader is registered under the id. */
    public static boolean hasValue(@Nullable Identifier id) { return id != null && VALUES.containsKey(id); }
}
