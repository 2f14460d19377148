/*
 * Walks the First Steps quest. Opened by mention, the reward card first asks for the quest to be
 * finished. Coal given in two steps moves the carry objective, and an advancement plus a flag meet
 * the rest. Claiming then gives three iron ingots and one diamond or emerald, and a second click
 * gives nothing. The finally resets the quest, clears the flag and revokes the advancement so the
 * test can run again.
 */
package net.lannetra.folios.internal.client.page;

import static net.lannetra.folios.TestGame.GAME;
import static net.lannetra.folios.TestGame.LOCAL;
import static net.lannetra.folios.TestGame.assertShows;
import static net.lannetra.folios.TestGame.click;
import static net.lannetra.folios.TestGame.putBack;
import static net.lannetra.folios.TestGame.screen;
import static net.lannetra.folios.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.IntStream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The First Steps pages: a quest kept by the client, and one kept by the server that gives items. */
class QuestPageElementTest {
    @Test
    void objectivesMoveAndTheDoneServerQuestIsClaimedOnce() {
        AdvancementHolder found = GAME.server.getAdvancements().get(Identifier.parse("example:found_the_guide"));
        try {
            putBack(() -> {
                GAME.chat("/folios mention example:field_guide basics/first_steps 0");
                tick(30);
                hoverReward();
                assertShows("Finish the quest to claim it");
                GAME.give(LOCAL, new ItemStack(Items.COAL, 2));
                tick(30);
                // The objective counts coal in the inventory: 2 of the 4 asked for.
                assertShows("Carry 4 coal 2/4");
                GAME.give(LOCAL, new ItemStack(Items.COAL, 2));
                // The last 2 coal, the advancement and the flag all land before the one 30-tick
                // wait, so every objective is met together.
                GAME.award(LOCAL, found.id());
                GAME.chat("/folios flag @s met_the_keeper true");
                tick(30);
                assertShows("Carry 4 coal 4/4", "Complete");
                hoverReward();
                assertShows("Press to claim");
                click(260, 150);
                assertEquals(3, count(Items.IRON_INGOT));
                // Exactly one of the two gem kinds is given.
                assertEquals(1, count(Items.DIAMOND) + count(Items.EMERALD));
                hoverReward();
                assertFalse(screen().contains("Press to claim"));
                // A second click on the same card must leave the ingot count at 3.
                click(260, 150);
                assertEquals(3, count(Items.IRON_INGOT), "claimed once");
            });
        } finally {
            GAME.chat("/folios quest reset @s example:first_steps");
            GAME.chat("/folios flag @s met_the_keeper false");
            LOCAL.getAdvancements().revoke(found, "picked_up");
        }
    }

    /** The reward card at the foot of the right page. */
    private static void hoverReward() {
        GAME.move(260, 150);
        tick(1);
    }

    private static int count(Item item) {
        Inventory inventory = LOCAL.getInventory();
        // Sums counts over every slot of the inventory, so coal or ingots split over several
        // stacks still add up.
        return IntStream.range(0, inventory.getContainerSize()).mapToObj(inventory::getItem).filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
