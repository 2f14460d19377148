// Stand-in for coolcatcore's HeldItemSwaps: rules for when a changed held stack counts as the same item.
package net.lannetra.coolcatcore.api.client.item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.lannetra.coolcatcore.api.registry.RegistryEntry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * When the held stack changes, the hand plays its swap animation unless {@link #isSame} says the
 * stack is the same item: a registered rule says so, or the change was only to a quiet component.
 */
public final class HeldItemSwaps {
    private static final List<RegistryEntry<? extends DataComponentType<?>>> QUIET = new CopyOnWriteArrayList<>();
    private static final List<BiPredicate<ItemStack, ItemStack>> RULES = new CopyOnWriteArrayList<>();

    private HeldItemSwaps() {}

    /** Changes to this component alone never play the swap animation. */
    public static void quiet(RegistryEntry<? extends DataComponentType<?>> component) {
        QUIET.add(component);
    }

    /** A rule: given the shown stack and the next one, true when they count as the same held item. */
    public static void register(BiPredicate<ItemStack, ItemStack> sameItem) {
        RULES.add(sameItem);
    }

    /** Whether some registered rule counts the two stacks as the same held item; for the host. */
    public static boolean isSame(ItemStack shown, ItemStack next) {
        for (BiPredicate<ItemStack, ItemStack> rule : RULES) if (rule.test(shown, next)) return true;
        return false;
    }

    /** Whether changes to this component are quiet; for the host. */
    public static boolean isQuiet(DataComponentType<?> component) {
        for (RegistryEntry<? extends DataComponentType<?>> entry : QUIET) if (entry.get() == component) return true;
        return false;
    }
}
