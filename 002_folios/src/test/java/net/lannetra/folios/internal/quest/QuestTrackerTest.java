/*
 * Drives a test game through chat commands, ticks, advancements, given items and QuestReading
 * calls, then checks what QuestTracker stored for the player: progress, done and claimed marks,
 * flags and the loaded quest list. The server settings written with TestGame.settings and the
 * FoliosServerConfig values are shared by every test, so each test that changes them restores them
 * in a finally block. The helpers turn a command's replies into one string, keep a book entry in
 * view across ticks and add up an item over the whole inventory.
 */
package net.lannetra.folios.internal.quest;

import static net.lannetra.folios.TestGame.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.List;

import net.lannetra.folios.TestGame;
import net.lannetra.folios.internal.config.FoliosServerConfig;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Server quests: the operator commands, progress, reading, rewards and claims. */
class QuestTrackerTest {
    private static final Identifier FIRST_STEPS = Identifier.parse("example:first_steps");
    private static final Identifier READING = Identifier.parse("test:reading");
    /**
     * GUIDE is the book passed to QuestReading.opened and viewing; READING is the quest those
     * reads move.
     */
    private static final Identifier GUIDE = Identifier.parse("test:guide");

    @Test
    void theCommandsListShowCompleteResetAndFlag() {
        // Joins with 2; the next test joins with 1 and finds the complete command has no effect.
        ServerPlayer op = TestGame.join(2);
        String list = said(op, "/folios quest list");
        // The list reply begins with how many quests are loaded.
        assertTrue(list.startsWith("3 Folios quests: ") && list.contains("example:first_steps"), list);
        assertEquals(op.getName().getString() + ": example:first_steps is 0% along", said(op, "/folios quest status @s example:first_steps"));
        assertEquals("Finished example:first_steps for 1 player(s)", said(op, "/folios quest complete @s example:first_steps"));
        assertTrue(said(op, "/folios quest status @s example:first_steps").endsWith("is done"));
        assertEquals("Took back example:first_steps for 1 player(s)", said(op, "/folios quest reset @s example:first_steps"));
        assertTrue(said(op, "/folios quest status @s example:first_steps").endsWith("is 0% along"));
        assertEquals("Set met_the_keeper for 1 player(s)", said(op, "/folios flag @s met_the_keeper true"));
        // The flag command writes the same set that state(...).flags() reads back.
        assertTrue(QuestTracker.state(op).flags().contains("met_the_keeper"));
        // An unknown quest is left alone.
        said(op, "/folios quest complete @s example:nope");
        // A status request for an unknown id still answers, as 0% along, rather than failing.
        assertTrue(said(op, "/folios quest status @s example:nope").endsWith("is 0% along"));
    }

    @Test
    void aSourceBelowLevelTwoIsRefused() {
        ServerPlayer player = TestGame.join(1);
        // The reply is ignored; only the stored progress shows the refusal.
        said(player, "/folios quest complete @s example:first_steps");
        assertFalse(QuestTracker.state(player).progress(FIRST_STEPS).done());
    }

    @Test
    void aQuestMovesWithAnAdvancementCarriedItemsAndAFlag() {
        ServerPlayer player = TestGame.join(0);
        TestGame.tick(1);
        GAME.award(player, Identifier.parse("example:found_the_guide"));
        TestGame.tick(1);
        // The numbers fit three equally weighted objectives: the advancement alone gives 1/3, and
        // 2 of 4 coal then add half a third, 1/3 + 1/6 = 0.5.
        assertEquals(1F / 3, QuestTracker.progress(player, FIRST_STEPS), 0.001F);
        GAME.give(player, new ItemStack(Items.COAL, 2));
        TestGame.tick(20);
        assertEquals(0.5F, QuestTracker.progress(player, FIRST_STEPS), 0.001F);
        GAME.give(player, new ItemStack(Items.COAL, 2));
        // The second 2 coal fill the item objective, and the flag is set directly rather than by
        // command, so one tick finishes all three.
        QuestTracker.setFlag(player, "met_the_keeper", true);
        TestGame.tick(1);
        assertTrue(QuestTracker.state(player).progress(FIRST_STEPS).done());
    }

    @Test
    void theServerSettingsFileDecidesWhatReadingCounts() {
        ServerPlayer player = TestGame.join(0);
        try {
            // Without the book nothing is counted, unless the setting lets reading count without it.
            TestGame.settings("folios-server", "{\"quests\": {\"readSeconds\": 0}}");
            // No QuestReading.opened call comes first, so the player holds no open book.
            read(player, "basics/start");
            assertFalse(QuestTracker.state(player).progress(READING).done());
            TestGame.settings("folios-server", "{\"quests\": {\"readSeconds\": 0, \"needsBook\": false}}");
            read(player, "basics/start");
            assertTrue(QuestTracker.state(player).progress(READING).done());
            // Strict turns away the rewarded quest that asks for reading.
            TestGame.settings("folios-server", "{\"quests\": {\"strict\": true}}");
            // Writing the settings alone changes QuestTracker.quests(); the test calls no reload
            // in between.
            assertFalse(QuestTracker.quests().contains(Identifier.parse("test:rewarded_reading")));
        } finally {
            TestGame.settings("folios-server", null);
        }
        assertTrue(QuestTracker.quests().contains(Identifier.parse("test:rewarded_reading")), "back to the defaults without the file");
    }

    @Test
    void aBadSettingKeepsItsDefault() {
        ServerPlayer player = TestGame.join(0);
        try {
            // Both values are bad: a string where needsBook expects true or false, and a
            // readSeconds the tracker does not accept, so each keeps its default (book needed, 2
            // seconds).
            TestGame.settings("folios-server", "{\"quests\": {\"readSeconds\": 100, \"needsBook\": \"no\"}}");
            QuestReading.viewing(player, GUIDE, "basics/start");
            // 50 ticks are 2.5 seconds at 20 ticks a second, past the 2-second default, so only
            // the missing book can explain the refusal.
            TestGame.tick(50);
            assertFalse(QuestTracker.state(player).progress(READING).done(), "the book is still needed");
            QuestReading.opened(player, GUIDE);
            // Viewing again after opening starts the timing over with the book open.
            QuestReading.viewing(player, GUIDE, "basics/start");
            TestGame.tick(50);
            assertTrue(QuestTracker.state(player).progress(READING).done(), "read in 2 seconds, not 60 or 100");
        } finally {
            TestGame.settings("folios-server", null);
        }
    }

    @Test
    void readingIsLimitedInTimeAndRate() {
        ServerPlayer player = TestGame.join(0);
        QuestReading.opened(player, GUIDE);
        // The read helper spans two ticks, a tenth of a second, well short of the 2-second
        // default.
        read(player, "basics/start");
        assertFalse(QuestTracker.state(player).progress(READING).done(), "open too short a time");
        FoliosServerConfig.READ_SECONDS.set(0.0);
        // With 1 read a minute, the read of basics/tools uses the only allowance, so the read of
        // basics/start right after it is refused.
        FoliosServerConfig.READS_PER_MINUTE.set(1);
        try {
            read(player, "basics/tools");
            read(player, "basics/start");
            assertFalse(QuestTracker.state(player).progress(READING).done(), "a second read in the minute");
        } finally {
            // These values are set directly in the config, not through the settings file, so they
            // are put back by hand to 20 reads a minute and 2 seconds.
            FoliosServerConfig.READS_PER_MINUTE.set(20);
            FoliosServerConfig.READ_SECONDS.set(2.0);
        }
        // A quest is read with 1 to 32 objectives, and "read" needs its book.
        assertThrows(IllegalArgumentException.class, () -> ServerQuest.read(READING, JsonParser.parseString("{\"objectives\": []}").getAsJsonObject()));
        assertThrows(IllegalArgumentException.class, () -> ServerQuest.read(READING, JsonParser.parseString("{\"objectives\": {\"read\": \"start\"}}").getAsJsonObject()));
        // A pack quest with no objectives is left out of the list rather than stopping the whole
        // load.
        assertFalse(QuestTracker.quests().contains(Identifier.parse("test:no_objectives")));
    }

    @Test
    void rewardRollsAreWeighedCappedAndSkipUnknownItems() {
        ServerPlayer player = TestGame.join(0);
        // "minecraft:iron_ingot*3" means 3 iron ingots, and the unknown "minecraft:nope" is
        // dropped, leaving one fixed item.
        QuestRewards rewards = QuestRewards.read(JsonParser.parseString("""
                {"items": ["minecraft:iron_ingot*3", "minecraft:nope"],
                 "random": [{"item": "minecraft:diamond", "weight": 0}, {"item": "minecraft:emerald", "weight": 1}], "random_rolls": 99}
                """).getAsJsonObject(), player.level().registryAccess());
        assertEquals(1, rewards.items().size());
        // A weight of 0 is raised to 1, so the diamond can still be drawn.
        assertEquals(List.of(1, 1), rewards.random().stream().map(QuestRewards.Choice::weight).toList());
        rewards.give(player);
        assertEquals(3, count(player, Items.IRON_INGOT));
        // 99 rolls give 32 items in total, each roll one diamond or emerald, so the roll count is
        // capped at 32.
        assertEquals(32, count(player, Items.DIAMOND) + count(player, Items.EMERALD));
    }

    @Test
    void aClaimIsRejectedUnlessDoneRewardedAndUnclaimed() {
        ServerPlayer player = TestGame.join(0);
        QuestTracker.claim(player, FIRST_STEPS);
        // A claim before the quest is done gives nothing.
        assertEquals(0, count(player, Items.IRON_INGOT), "not done");
        QuestTracker.complete(player, FIRST_STEPS);
        QuestTracker.claim(player, FIRST_STEPS);
        QuestTracker.claim(player, FIRST_STEPS);
        // The second claim adds no more ingots, because the first one marked the quest claimed.
        assertEquals(3, count(player, Items.IRON_INGOT), "claimed once");
        assertTrue(QuestTracker.state(player).progress(FIRST_STEPS).claimed());
        QuestTracker.complete(player, READING);
        QuestTracker.claim(player, READING);
        // READING has no rewards, so the claim leaves it unclaimed.
        assertFalse(QuestTracker.state(player).progress(READING).claimed(), "no rewards");
    }

    private static String said(ServerPlayer player, String command) {
        // Each reply line is joined with a newline, so a reply of several lines compares as one
        // string.
        return String.join("\n", GAME.command(player, command).stream().map(Component::getString).toList());
    }

    /** The player keeps the entry open over a tick. */
    private static void read(ServerPlayer player, String entry) {
        QuestReading.viewing(player, GUIDE, entry);
        // Two ticks keep the entry in view across at least one full tick.
        TestGame.tick(2);
    }

    private static int count(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int count = 0;
        // Sums over every slot, since a reward such as the 32 rolled items may be spread over
        // several stacks.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++)
            if (inventory.getItem(slot).is(item)) count += inventory.getItem(slot).getCount();
        return count;
    }
}
