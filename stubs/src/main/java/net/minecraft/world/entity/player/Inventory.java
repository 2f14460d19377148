// Stand-in for Minecraft's Inventory: a player's 36 main slots (the first 9 the hotbar), 4 armor slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    private final Player player;
    private final ItemStack[] items = new ItemStack[SLOT_OFFHAND + 1];
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack;
        setChanged();
    }

    /** Counts a change to the contents. */
    public void setChanged() {
        timesChanged++;
    }

    /** How many times the contents have changed, so a reader can tell whether to look again. */
    public int getTimesChanged() {
        return timesChanged;
    }

    /** The hotbar slot in the main hand. */
    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Not a hotbar slot: " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /**
     * Puts a stack into the main slots, first onto stacks of the same item and components, then into empty
     * slots; the stack shrinks by what went in. True when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack there = items[slot];
            if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) continue;
            int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
            if (moved <= 0) continue;
            there.grow(moved);
            stack.shrink(moved);
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (!items[slot].isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[slot] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        if (stack.getCount() != before) setChanged();
        return stack.isEmpty();
    }
}
