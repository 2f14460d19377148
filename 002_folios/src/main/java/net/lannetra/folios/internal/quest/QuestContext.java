/*
 * Bundles one player with their quest state and a list of their non-empty inventory stacks,
 * gathered once when the context is built. Requirement checks ask this object about advancements,
 * read entries, finished quests, flags, carried counts and outside values. state is not final so
 * the holder can swap in new progress.
 */
package net.lannetra.folios.internal.quest;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.folios.api.FoliosQuests;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A player's quest state and a snapshot of their non-empty inventory stacks, for checking requirements. */
final class QuestContext {
    final ServerPlayer player;
    PlayerQuests state;
    private final List<ItemStack> inventory = new ArrayList<>();

    QuestContext(ServerPlayer player, PlayerQuests state) {
        this.player = player;
        this.state = state;
        Inventory items = player.getInventory();
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            var stack = items.getItem(slot);
            if (!stack.isEmpty()) inventory.add(stack);
        }
    }

    List<ItemStack> inventory() { return inventory; }

    boolean advancement(Identifier id) {
        var server = player.level().getServer();
        var holder = server.getAdvancements().get(id);
        // An advancement id the server doesn't know counts as not done instead of failing.
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    boolean read(@Nullable Identifier book, String entry) {
        return book != null && state.isRead(book, entry);
    }

    boolean questDone(Identifier quest) { return state.progress(quest).done(); }

    boolean flag(String flag) {
        // A leading "!" inverts the check; e.g. "!met" holds only when "met" is neither stored on
        // the player nor reported by FoliosQuests.flag.
        boolean not = flag.startsWith("!");
        String name = not ? flag.substring(1) : flag;
        boolean on = state.flags().contains(name) || FoliosQuests.flag(player, name);
        return on != not;
    }

    int carried(@Nullable ItemMatch items) {
        if (items == null) return 0;
        int count = 0;
        for (var stack : inventory) {
            // Counts add up across stacks, so two matching stacks of 16 give 32.
            if (items.matches(stack)) count += stack.getCount();
        }
        return count;
    }

    /** Whether the player has ever obtained a matching item or carries one now. */
    boolean obtained(@Nullable ItemMatch items) {
        if (items == null) return false;
        for (var id : state.obtained()) {
            // Ids no longer in the item registry are skipped; each known id is tested as a
            // one-item stack, so tags match too.
            var item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item != null && items.matches(new ItemStack(item))) return true;
        }
        return carried(items) > 0;
    }

    float value(Identifier source) { return FoliosQuests.value(player, source); }
}
