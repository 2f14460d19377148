package net.lannetra.folios.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.lannetra.folios.api.client.page.FoliosStack;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.ClientQuests;
import net.lannetra.folios.internal.client.FoliosMemory;
import net.lannetra.folios.internal.client.FoliosProgress;
import net.lannetra.folios.internal.client.ObtainedItems;
import net.lannetra.folios.internal.quest.PlayerQuests;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One objective of a book — and, through {@code any}, a small tree of them.
 *
 * <p>A leaf is a single thing the player has to do: finish an advancement, read an entry, a
 * category or the whole book, finish a quest, have a flag set, carry or obtain an item, or reach an
 * amount in a registered source. An {@code any} group holds several conditions of which one is
 * enough.
 *
 * <p>Every objective defines {@link #progress}, a value in {@code [0, 1]}. One-shot leaves
 * (advancement, read, flag, obtained) report {@code 1} once done and {@code 0} before that, while
 * counted leaves (carried items, source amounts, read ratios, quests) report the fraction on the
 * way; {@link #isDone} is simply {@code progress >= 1}. An {@code any} group reports the highest
 * progress among its children.
 *
 * <p>The JSON an objective was read from is kept, so it can be written back out unchanged.
 *
 * <p>{@code after} is order, and it lives next to the condition rather than inside it: the objective
 * reports no progress until every listed objective is done, then reports its own. The gate is not
 * saved.
 */
public final class FoliosObjective {
    /**
     * Passthrough so an invalid objective can still become a normal Codec error at the field that owns it.
     */
    public static final Codec<FoliosObjective> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            dynamic -> {
                JsonElement json = dynamic.convert(JsonOps.INSTANCE).getValue();
                if (!json.isJsonObject()) {
                    return DataResult.error(() -> "An objective is an object");
                }
                try {
                    return DataResult.success(read(json.getAsJsonObject()));
                } catch (RuntimeException exception) {
                    return DataResult.error(exception::getMessage);
                }
            },
            objective -> new Dynamic<>(JsonOps.INSTANCE, objective.json)
    );

    private enum Kind {ADVANCEMENT, READ, READ_CATEGORY, READ_BOOK, QUEST, FLAG, CARRIED, OBTAINED, SOURCE, ANY}

    /**
     * How deep progress may recurse through quests, gates and groups; beyond it an objective reads
     * as no progress, so a cycle cannot recurse forever.
     */
    private static final int DEPTH = 8;
    private static int depth;

    private final JsonObject json;
    private final Kind kind;
    private final String target;
    private final int goal;
    private final @Nullable FoliosStack items;
    private final @Nullable String label;
    private final boolean hidden;
    private final List<FoliosObjective> any;
    /**
     * The objectives this one waits behind; empty on most of them.
     */
    private final List<FoliosObjective> after;

    private FoliosObjective(JsonObject json, Kind kind, String target, int goal, @Nullable FoliosStack items,
                            @Nullable String label, boolean hidden, List<FoliosObjective> any,
                            List<FoliosObjective> after) {
        this.json = json;
        this.kind = kind;
        this.target = target;
        this.goal = Math.max(1, goal);
        this.items = items;
        this.label = label;
        this.hidden = hidden;
        this.any = List.copyOf(any);
        this.after = List.copyOf(after);
    }

    /**
     * Reads one condition object; throws on one that names no known condition.
     */
    public static FoliosObjective read(JsonObject json) {
        String label = json.has("label") ? FoliosText.read(json.get("label")) : null;
        boolean hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
        int goal = json.has("goal") ? json.get("goal").getAsInt() : 1;

        if (json.has("advancement"))
            return of(json, Kind.ADVANCEMENT, json.get("advancement").getAsString(), 1, null, label, hidden);
        if (json.has("read"))
            return of(json, Kind.READ, json.get("read").getAsString(), 1, null, label, hidden);
        if (json.has("read_category"))
            return of(json, Kind.READ_CATEGORY, json.get("read_category").getAsString(), 1, null, label, hidden);
        if (json.has("read_book"))
            return of(json, Kind.READ_BOOK, "", 1, null, label, hidden);
        if (json.has("quest"))
            return of(json, Kind.QUEST, json.get("quest").getAsString(), 1, null, label, hidden);
        if (json.has("flag"))
            return of(json, Kind.FLAG, json.get("flag").getAsString(), 1, null, label, hidden);
        if (json.has("carried"))
            return of(json, Kind.CARRIED, "", goal, stack(json.get("carried")), label, hidden);
        if (json.has("obtained"))
            return of(json, Kind.OBTAINED, "", 1, stack(json.get("obtained")), label, hidden);
        if (json.has("source"))
            return of(json, Kind.SOURCE, json.get("source").getAsString(), goal, null, label, hidden);

        // An empty any could never be met, so it is rejected.
        if (json.has("any")) {
            List<FoliosObjective> any = new ArrayList<>();
            for (JsonElement one : json.getAsJsonArray("any")) any.add(read(one.getAsJsonObject()));
            if (any.isEmpty()) throw new IllegalArgumentException("\"any\" lists at least one condition");
            return new FoliosObjective(json, Kind.ANY, "", 1, null, label, hidden, any, List.of());
        }

        throw new IllegalArgumentException("A condition names one of advancement, read, read_category, read_book, quest, flag, carried, obtained, source or any: " + json);
    }

    /**
     * Accepts one condition for singular fields and an array for plural fields.
     */
    public static List<FoliosObjective> readAll(JsonElement json) {
        if (json.isJsonObject()) return List.of(read(json.getAsJsonObject()));
        List<FoliosObjective> all = new ArrayList<>();
        for (JsonElement one : json.getAsJsonArray()) all.add(read(one.getAsJsonObject()));
        return List.copyOf(all);
    }

    private static FoliosObjective of(JsonObject json, Kind kind, String target, int goal,
                                      @Nullable FoliosStack items, @Nullable String label, boolean hidden) {
        return new FoliosObjective(json, kind, target, goal, items, label, hidden, List.of(), List.of());
    }

    private static FoliosStack stack(JsonElement json) {
        return FoliosStack.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /**
     * A list read in written order: each objective waits for every one above it.
     */
    public static List<FoliosObjective> inOrder(List<FoliosObjective> objectives) {
        List<FoliosObjective> gated = new ArrayList<>();
        for (int index = 0; index < objectives.size(); index++) {
            FoliosObjective objective = objectives.get(index);
            gated.add(new FoliosObjective(objective.json, objective.kind, objective.target, objective.goal,
                    objective.items, objective.label, objective.hidden, objective.any,
                    objectives.subList(0, index)));
        }
        return List.copyOf(gated);
    }

    // ---------------------------------------------------------------- progress

    /**
     * How much of this objective the player has done, in {@code [0, 1]} — and nothing at all until
     * everything {@link #after} has been done.
     */
    public float progress(FoliosBook book) {
        if (depth >= DEPTH) return 0f;
        depth++;
        try {
            // Order is asked first: nothing behind a waiting gate is evaluated.
            for (FoliosObjective before : after) if (!before.isDone(book)) return 0f;
            return own(book);
        } finally {
            depth--;
        }
    }

    private float own(FoliosBook book) {
        return switch (kind) {
            case ADVANCEMENT -> FoliosProgress.isDone(Identifier.parse(target)) ? 1f : 0f;
            case READ -> FoliosMemory.of(book.id()).isRead(target) ? 1f : 0f;
            case READ_CATEGORY -> read(book, target);
            case READ_BOOK -> read(book, null);
            case QUEST -> target.indexOf(':') >= 0
                    ? serverQuest(Identifier.parse(target))
                    : bookQuest(book);
            case FLAG -> FoliosProgress.flag(target) ? 1f : 0f;
            case CARRIED -> Mth.clamp(carried() / (float) goal, 0f, 1f);
            case OBTAINED -> items != null && ObtainedItems.has(items) ? 1f : 0f;
            case SOURCE -> {
                FoliosObjectives.Source source = FoliosObjectives.get(Identifier.parse(target));
                LocalPlayer player = Minecraft.getInstance().player;
                // A source nothing has registered reads as no progress.
                yield source == null || player == null ? 0f : Mth.clamp(source.value(player) / goal, 0f, 1f);
            }

            case ANY -> {
                float best = 0f;
                for (FoliosObjective one : any) best = Math.max(best, one.progress(book));
                yield best;
            }
        };
    }

    private float bookQuest(FoliosBook book) {
        // A quest the book does not have reads as no progress.
        FoliosEntry entry = book.entry(target);
        return entry != null && entry.isQuest() ? progress(book, entry.objectives()) : 0f;
    }

    private static float serverQuest(Identifier id) {
        PlayerQuests.Progress found = ClientQuests.progress(id);
        if (found.done()) return 1f;
        float sum = 0f;
        for (float objective : found.objectives()) sum += objective;
        // Scaled below one so an unfinished quest never reads as done.
        return found.objectives().isEmpty() ? 0f : sum / found.objectives().size() * 0.99f;
    }

    public boolean isDone(FoliosBook book) {
        return progress(book) >= 1f;
    }

    /**
     * Whether its place in the order has not come yet — distinct from being unfinished.
     */
    public boolean isWaiting(FoliosBook book) {
        for (FoliosObjective before : after) if (!before.isDone(book)) return true;
        return false;
    }

    public int goal() {
        return Math.max(1, goal);
    }

    /**
     * True when the objective is either done or not, with no partial progress to show. A carried
     * goal of one stays all-or-nothing; a larger one counts up.
     */
    public boolean isAllOrNothing() {
        return kind != Kind.READ_CATEGORY && kind != Kind.READ_BOOK && kind != Kind.QUEST
                && kind != Kind.SOURCE && kind != Kind.ANY
                && !(kind == Kind.CARRIED && goal > 1);
    }

    // ------------------------------------------------------------------- text

    /**
     * The written label, else a line computed from the condition itself; counted kinds append
     * their count. A hidden objective the player has not finished is question marks.
     */
    public Component label(FoliosBook book) {
        if (hidden && !isDone(book)) return Component.literal("???");
        Component text = label != null ? FoliosText.inline(label) : defaultLabel(book);

        return switch (kind) {
            case CARRIED -> goal > 1
                    ? text.copy().append(Component.literal(" " + Math.min(goal, carried()) + "/" + goal))
                    : text;
            case SOURCE -> {
                FoliosObjectives.Source source = FoliosObjectives.get(Identifier.parse(target));
                LocalPlayer player = Minecraft.getInstance().player;
                int value = source == null || player == null ? 0 : (int) Math.min(goal, source.value(player));
                yield text.copy().append(Component.literal(" " + value + "/" + goal));
            }

            default -> text;
        };
    }

    /**
     * A translation key per kind, with the entry's, category's or item's own name supplied as the
     * argument.
     */
    private Component defaultLabel(FoliosBook book) {
        return switch (kind) {
            case ADVANCEMENT -> advancementTitle(Identifier.parse(target));
            case READ -> {
                FoliosEntry entry = book.entry(target);
                yield Component.translatableWithFallback("folios.objective.read", "Read %s",
                        entry != null ? entry.title() : Component.literal(target));
            }
            case READ_CATEGORY -> {
                var category = book.category(target);
                yield Component.translatableWithFallback("folios.objective.category", "Read all of %s",
                        category != null ? category.title() : Component.literal(target));
            }

            case READ_BOOK -> Component.translatableWithFallback("folios.objective.book", "Read the whole book");
            case QUEST -> {
                FoliosEntry entry = book.entry(target);
                yield Component.translatableWithFallback("folios.objective.quest", "Finish %s",
                        entry != null ? entry.title() : Component.literal(target));
            }

            // A flag is whatever the author wrote it as — there is nothing better to guess.
            case FLAG -> Component.literal(target);
            case CARRIED -> {
                ItemStack first = items != null ? items.first() : ItemStack.EMPTY;
                yield Component.translatableWithFallback("folios.objective.item", "Collect %s",
                        first.getHoverName());
            }

            case OBTAINED -> {
                ItemStack first = items != null ? items.first() : ItemStack.EMPTY;
                yield Component.translatableWithFallback("folios.objective.obtained", "Obtain %s",
                        first.getHoverName());
            }

            // A source is named by its id.
            case SOURCE -> Component.literal(target);
            case ANY -> {
                MutableComponent joined = Component.empty();
                for (int index = 0; index < any.size(); index++) {
                    if (index > 0)
                        joined.append(Component.translatableWithFallback("folios.objective.or", " or "));
                    joined.append(any.get(index).label(book));
                }
                yield joined;
            }
        };
    }

    /**
     * Looked up live, so it is the advancement's own title; the path is the fallback for when the
     * advancement is unknown or has no display.
     */
    private static Component advancementTitle(Identifier id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            AdvancementNode node = minecraft.getConnection().getAdvancements()
                    .getTree().get(id);
            if (node != null) {
                DisplayInfo display = node.holder().value().display().orElse(null);
                if (display != null) return display.getTitle();
            }
        }

        String path = id.getPath();
        String last = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        String written = last.isEmpty() ? last : Character.toUpperCase(last.charAt(0)) + last.substring(1);
        return Component.translatableWithFallback("advancements." + path.replace('/', '.') + ".title", written);
    }

    // ----------------------------------------------------------------- queries

    public @Nullable FoliosStack items() {
        return items;
    }

    /**
     * The items of every obtained condition in this tree, including those inside an {@code any}.
     */
    public List<FoliosStack> obtained() {
        List<FoliosStack> found = new ArrayList<>();
        if (kind == Kind.OBTAINED && items != null) found.add(items);
        for (FoliosObjective one : any) found.addAll(one.obtained());
        return found;
    }

    private int carried() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || items == null) return 0;
        Set<Item> wanted = new HashSet<>();
        for (ItemStack stack : items.stacks()) wanted.add(stack.getItem());
        int count = 0;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (wanted.contains(stack.getItem())) count += stack.getCount();
        }
        return count;
    }

    /**
     * The share of open entries read in one category, or the whole book for {@code null}; with no
     * open entries it reads as no progress.
     */
    private static float read(FoliosBook book, @Nullable String category) {
        int read = 0;
        int total = 0;
        FoliosMemory memory = FoliosMemory.of(book.id());
        for (FoliosEntry entry : book.entries().values()) {
            if (category != null && !entry.category().equals(category)) continue;
            if (!entry.isOpen()) continue;
            total++;
            if (memory.isRead(entry.id())) read++;
        }
        return total == 0 ? 0f : (float) read / total;
    }

    /**
     * The mean progress of a list: every objective carries the same weight.
     */
    public static float progress(FoliosBook book, List<FoliosObjective> objectives) {
        if (objectives.isEmpty()) return 0f;
        float sum = 0f;
        for (FoliosObjective objective : objectives) sum += objective.progress(book);
        return sum / objectives.size();
    }

    public JsonObject json() {
        return json.deepCopy();
    }
}
