/*
 * Describes a task on a guide page and measures it against the client's current state. CODEC
 * decodes a JSON object through read, which picks the kind from the first recognised key. The
 * object is kept so it can be written back unchanged. progress and label look up the local player,
 * the server connection, the book's read memory and the registered sources on every call. The
 * static progress averages a whole list for one bar.
 */
package net.lannetra.folios.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lannetra.folios.api.client.page.GuideStack;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.GuideMemory;
import net.lannetra.folios.internal.client.GuideProgress;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A task on a page: an advancement, an entry, category or whole book to read, a flag,
 * items to carry, or a value from a registered source.
 *
 * <p>Progress is worked out live each time it is asked for, so a checked box can be unchecked.
 */
public final class GuideObjective {
  /**
   * Any input is converted to JSON first. Exceptions thrown by read, such as a missing key, a
   * wrong value type or an item that fails to parse, become DataResult errors instead of escaping
   * the codec.
   */
  public static final Codec<GuideObjective> CODEC = Codec.PASSTHROUGH.comapFlatMap(data -> {
    JsonElement json = data.convert(JsonOps.INSTANCE).getValue();
    if (!json.isJsonObject()) return DataResult.error(() -> "An objective is an object");
    try {
      return DataResult.success(read(json.getAsJsonObject()));
    } catch (RuntimeException error) {
      return DataResult.error(error::getMessage);
    }
  }, objective -> new Dynamic<>(JsonOps.INSTANCE, objective.json));

  private enum Kind { ADVANCEMENT, READ, CATEGORY, BOOK, FLAG, ITEM, SOURCE}

  private final JsonObject json;
  private final Kind kind;
  private final String target;
  /**
   * Only ITEM and SOURCE take the parsed goal; every other kind is built with 1.
   */
  private final int goal;
  private final @Nullable GuideStack items;
  private final @Nullable String label;

  private GuideObjective(JsonObject json, Kind kind, String target, int goal, @Nullable GuideStack items, @Nullable String label) {
    this.json = json;
    this.kind = kind;
    this.target = target;
    // A goal of zero or below becomes 1, so the divisions in progress and the "n/goal" label never
    // divide by zero.
    this.goal = Math.max(1, goal);
    this.items = items;
    this.label = label;
  }

  /**
   * Keys are tested in a fixed order and the first one present wins, so an object with both "flag"
   * and "item" becomes a FLAG. For "book" only the key's presence matters, not its value.
   */
  private static GuideObjective read(JsonObject json) {
    String label = json.has("label") ? json.get("label").getAsString() : null;
    // "goal" takes priority over "count"; if both are missing the goal is 1.
    int goal = json.has("goal") ? json.get("goal").getAsInt()
        : json.has("count") ? json.get("count").getAsInt() : 1;
    if (json.has("advancement"))
      return new GuideObjective(json, Kind.ADVANCEMENT, json.get("advancement").getAsString(), 1, null, label);
    if (json.has("read"))
      return new GuideObjective(json, Kind.READ, json.get("read").getAsString(), 1, null, label);
    if (json.has("category"))
      return new GuideObjective(json, Kind.CATEGORY, json.get("category").getAsString(), 1, null, label);
    if (json.has("book"))
      return new GuideObjective(json, Kind.BOOK, "", 1, null, label);
    if (json.has("flag"))
      return new GuideObjective(json, Kind.FLAG, json.get("flag").getAsString(), 1, null, label);
    if (json.has("item")) {
      // getOrThrow turns a bad item definition into an exception, which CODEC reports as an error.
      GuideStack items = GuideStack.CODEC.parse(JsonOps.INSTANCE, json.get("item")).getOrThrow();
      return new GuideObjective(json, Kind.ITEM, "", goal, items, label);
    }
    if (json.has("source"))
      return new GuideObjective(json, Kind.SOURCE, json.get("source").getAsString(), goal, null, label);
    throw new IllegalArgumentException(
        "An objective names one of advancement, read, category, book, flag, item or source");
  }

  /** How far this objective is done, from 0 to 1. */
  public float progress(GuideBook book) {
    return switch (kind) {
      case ADVANCEMENT -> GuideProgress.isDone(Identifier.parse(target)) ? 1 : 0;
      case READ -> GuideMemory.of(book.id()).isRead(target) ? 1 : 0;
      case CATEGORY -> read(book, target);
      case BOOK -> read(book, null);
      case FLAG -> GuideProgress.flag(target) ? 1 : 0;
      // Progress is capped at 1. For example, carrying 5 with a goal of 3 gives 1.67, which clamps
      // to 1.
      case ITEM -> Mth.clamp((float) carried() / goal, 0, 1);
      case SOURCE -> {
        GuideObjectives.Source source = GuideObjectives.get(Identifier.parse(target));
        LocalPlayer player = Minecraft.getInstance().player;
        // An unregistered source, or no player in the world, yields 0 rather than an error.
        yield source != null && player != null ? Mth.clamp(source.value(player) / goal, 0.0F, 1.0F) : 0;
      }
    };
  }

  public boolean isDone(GuideBook book) {
    // An empty category or book scores 0, so it is never done.
    return progress(book) >= 1;
  }

  /** Whether the objective is either done or not, with no partial progress worth a bar. */
  public boolean isAllOrNothing() {
    // && binds tighter than ||, so ITEM counts as all-or-nothing only when its goal is 1.
    // CATEGORY, BOOK and SOURCE always show partial progress.
    return kind == Kind.ADVANCEMENT || kind == Kind.READ || kind == Kind.FLAG
        || kind == Kind.ITEM && goal == 1;
  }

  /** What the objective reads as, with the count an item shows alongside its name. */
  public Component label(GuideBook book) {
    Component base = label != null ? GuideText.inline(label) : defaultLabel(book);
    return switch (kind) {
      // The shown count is capped at the goal, so carrying 7 against a goal of 5 reads "5/5".
      case ITEM -> base.copy().append(Component.literal(" " + Math.min(goal, carried()) + "/" + goal));
      case SOURCE -> {
        GuideObjectives.Source source = GuideObjectives.get(Identifier.parse(target));
        LocalPlayer player = Minecraft.getInstance().player;
        // The capped value is cast to int, which drops any fraction, so 2.7 of 5 reads "2/5".
        int value = source != null && player != null ? (int) Math.min(goal, source.value(player)) : 0;
        yield base.copy().append(Component.literal(" " + value + "/" + goal));
      }
      default -> base;
    };
  }

  private Component defaultLabel(GuideBook book) {
    return switch (kind) {
      case ADVANCEMENT -> advancementTitle(Identifier.parse(target));
      case READ -> {
        // If the book has no entry or category with the target id, the raw id is shown in its
        // place.
        GuideEntry entry = book.entry(target);
        yield Component.translatableWithFallback("folios.objective.read", "Read %s",
            entry != null ? entry.title() : Component.literal(target));
      }
      case CATEGORY -> {
        GuideCategory category = book.category(target);
        yield Component.translatableWithFallback("folios.objective.category", "Read all of %s",
            category != null ? category.title() : Component.literal(target));
      }
      case BOOK -> Component.translatableWithFallback("folios.objective.book", "Read the whole book");
      case FLAG -> Component.literal(target);
      case ITEM -> Component.translatableWithFallback("folios.objective.item", "Collect %s",
          (items != null ? items.first() : ItemStack.EMPTY).getHoverName());
      case SOURCE -> Component.literal(target);
    };
  }

  private static Component advancementTitle(Identifier id) {
    Minecraft minecraft = Minecraft.getInstance();
    // The title comes from the connection's advancement tree only when the client is connected and
    // the node has display info.
    if (minecraft.getConnection() != null) {
      AdvancementNode node = minecraft.getConnection().getAdvancements().getTree().get(id);
      if (node != null) {
        DisplayInfo display = node.holder().value().display().orElse(null);
        if (display != null) return display.getTitle();
      }
    }
    // Otherwise the last path segment is used, with underscores turned into spaces, so
    // "story/mine_stone" reads "mine stone".
    String path = id.getPath();
    return Component.literal(path.substring(path.lastIndexOf('/') + 1).replace('_', ' '));
  }

  /** The stacks an ITEM objective accepts, or {@code null}. */
  public @Nullable GuideStack items() {
    return items;
  }

  /** How many of the accepted items the player carries. */
  private int carried() {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null || items == null) return 0;
    Set<Item> wanted = new HashSet<>();
    // Matching is by Item alone, so any stack of a wanted item counts whatever its other data.
    for (ItemStack stack : items.stacks()) wanted.add(stack.getItem());
    int count = 0;
    Inventory inventory = player.getInventory();
    // Counts are summed over every slot the inventory reports, not just the hotbar.
    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (wanted.contains(stack.getItem())) count += stack.getCount();
    }
    return count;
  }

  /** The fraction of open entries read, in one category, or in the whole book when passed {@code null}. */
  private static float read(GuideBook book, @Nullable String category) {
    int read = 0, total = 0;
    GuideMemory memory = GuideMemory.of(book.id());
    for (GuideEntry entry : book.entries().values()) {
      // The category filter applies first, then closed entries are skipped, so only open entries
      // count toward the total.
      if (category != null && !entry.category().equals(category)) continue;
      if (!entry.isOpen()) continue;
      total++;
      if (memory.isRead(entry.id())) read++;
    }
    // If no entry qualifies, the result is 0 rather than a division by zero.
    return total == 0 ? 0 : (float) read / total;
  }

  /** The fraction of a list of objectives that are done, as a bar fills. */
  public static float progress(GuideBook book, List<GuideObjective> objectives) {
    // An empty list gives 0 instead of dividing by zero.
    if (objectives.isEmpty()) return 0;
    float sum = 0;
    for (GuideObjective objective : objectives) sum += objective.progress(book);
    // Each objective weighs the same whatever its goal. For example, one done and one at 0.5 gives
    // 0.75.
    return sum / objectives.size();
  }
}
