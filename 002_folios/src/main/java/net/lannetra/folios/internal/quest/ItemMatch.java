/*
 * Turns JSON naming wanted items into a set of items plus a list of item tags, then tests stacks
 * against either. The public read fills ordered, deduplicating buffers through a recursive helper
 * and rejects input that yields nothing. matches checks the direct set before walking the tags.
 */
package net.lannetra.folios.internal.quest;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Items a quest wants, either named directly or carried in an item tag. */
public record ItemMatch(Set<Item> items, List<TagKey<Item>> tags) {
    /** Reads an item id or tag, or an array of them. */
    public static ItemMatch read(JsonElement json) {
        var items = new LinkedHashSet<Item>();
        var tags = new ArrayList<TagKey<Item>>();
        read(json, items, tags);
        // An empty array, or nested empty arrays, ends here instead of building a match that could
        // never succeed.
        if (items.isEmpty() && tags.isEmpty()) throw new IllegalArgumentException("No items in " + json);
        return new ItemMatch(Set.copyOf(items), List.copyOf(tags));
    }

    private static void read(JsonElement json, Set<Item> items, List<TagKey<Item>> tags) {
        if (json.isJsonArray()) {
            // Arrays may nest; every element adds to the same shared buffers.
            for (JsonElement one : json.getAsJsonArray()) read(one, items, tags);
            return;
        }
        String text = json.isJsonObject() ? json.getAsJsonObject().get("id").getAsString() : json.getAsString();
        text = text.strip();
        // A trailing "*count" is ignored when matching.
        int star = text.lastIndexOf('*');
        // star > 0 leaves a string that starts with '*' whole; e.g. "minecraft:apple*3" becomes
        // "minecraft:apple".
        if (star > 0) text = text.substring(0, star).strip();
        if (text.startsWith("#")) {
            tags.add(TagKey.create(Registries.ITEM, Identifier.parse(text.substring(1))));
            return;
        }
        var id = Identifier.parse(text);
        // An unknown item id throws, so one bad entry fails the whole read.
        items.add(BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> new IllegalArgumentException("No item " + id)));
    }

    public boolean matches(ItemStack stack) {
        // Empty stacks never match, whatever the set or tags hold.
        if (stack.isEmpty()) return false;
        if (items.contains(stack.getItem())) return true;
        for (var tag : tags) {
            if (stack.is(tag)) return true;
        }
        return false;
    }
}
