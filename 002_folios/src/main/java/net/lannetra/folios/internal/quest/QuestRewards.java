/*
 * Parses a quest's reward JSON into fixed stacks, weighted random choices and a roll count, then
 * hands them to a player. read keeps at most MOST entries per list and skips entries that don't
 * resolve to an item. give copies the fixed stacks, adds one weighted pick per roll, and drops
 * anything that doesn't fit at the player's feet.
 */
package net.lannetra.folios.internal.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** What a finished quest hands over: the fixed stacks plus rolls from a weighted random list. */
public record QuestRewards(List<ItemStack> items, List<Choice> random, int rolls) {
    /** A stack the random rolls can pick, with its relative weight. */
    public record Choice(ItemStack stack, int weight) {}

    /** Cap on fixed items, random choices and rolls. */
    private static final int MOST = 32;

    public boolean isEmpty() {
        // rolls is left out because with no choices give adds no random stacks.
        return items.isEmpty() && random.isEmpty();
    }

    public static QuestRewards read(JsonObject json, HolderLookup.Provider registries) {
        var items = new ArrayList<ItemStack>();
        if (json.has("items")) {
            for (var element : json.getAsJsonArray("items")) {
                var stack = stack(element, registries);
                if (!stack.isEmpty() && items.size() < MOST) items.add(stack);
            }
        }

        var random = new ArrayList<Choice>();
        if (json.has("random")) {
            for (var element : json.getAsJsonArray("random")) {
                // A choice is an object with "item" and optional "weight", or any other entry read
                // as a stack with weight 1; weights below 1 become 1.
                boolean weighed = element.isJsonObject() && element.getAsJsonObject().has("item");
                var stack = stack(weighed ? element.getAsJsonObject().get("item") : element, registries);
                int weight = weighed && element.getAsJsonObject().has("weight")
                        ? Math.max(1, element.getAsJsonObject().get("weight").getAsInt()) : 1;
                if (!stack.isEmpty() && random.size() < MOST) random.add(new Choice(stack, weight));
            }
        }

        // E.g. random_rolls of 0 becomes 1 and 50 becomes 32.
        int rolls = json.has("random_rolls") ? Math.max(1, Math.min(MOST, json.get("random_rolls").getAsInt())) : 1;
        return new QuestRewards(List.copyOf(items), List.copyOf(random), rolls);
    }

    private static ItemStack stack(JsonElement json, HolderLookup.Provider registries) {
        if (json.isJsonPrimitive()) {
            // Accepts "id" or "id*count".
            String text = json.getAsString().strip();
            int count = 1;
            int star = text.lastIndexOf('*');
            // If the text after the last '*' isn't a number, the whole text, star included, is
            // looked up as the id.
            if (star > 0) {
                try {
                    count = Integer.parseInt(text.substring(star + 1).strip());
                    text = text.substring(0, star).strip();
                } catch (NumberFormatException ignored) {}
            }
            var id = Identifier.tryParse(text);
            // Zero or negative counts become 1; e.g. "minecraft:apple*0" gives one apple.
            int amount = Math.max(1, count);
            return id == null ? ItemStack.EMPTY
                    : BuiltInRegistries.ITEM.getOptional(id).map(item -> new ItemStack(item, amount)).orElse(ItemStack.EMPTY);
        }
        if (json.isJsonObject()) {
            // Objects go through the stack codec with registry access; any parse error gives
            // EMPTY.
            return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, registries), json)
                    .result().orElse(ItemStack.EMPTY);
        }
        return ItemStack.EMPTY;
    }

    public void give(ServerPlayer player) {
        var given = new ArrayList<ItemStack>();
        // Copies keep the stored stacks intact, since inventory.add shrinks the stack it is given.
        for (var stack : items) given.add(stack.copy());

        var random = player.getRandom();
        for (int roll = 0; roll < rolls && !this.random.isEmpty(); roll++) {
            given.add(pick(random).stack().copy());
        }

        for (var stack : given) {
            // Anything left in the stack after add did not fit and is dropped for the player.
            if (player.getInventory().add(stack) || stack.isEmpty()) continue;
            var drop = player.drop(stack, false);
            if (drop == null) continue;
            drop.setNoPickUpDelay();
            drop.setTarget(player.getUUID());
        }
    }

    private Choice pick(RandomSource source) {
        int total = 0;
        for (var choice : random) total += choice.weight();
        // E.g. weights 3 and 1 give total 4; a roll of 0 to 2 picks the first, 3 the second.
        // Weights are at least 1 and give calls this only with choices present, so total is
        // positive.
        int at = source.nextInt(total);
        for (var choice : random) {
            at -= choice.weight();
            if (at < 0) return choice;
        }
        return random.getLast();
    }
}
