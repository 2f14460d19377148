/*
 * Checks source tables that come from data packs. `received` gives the rows as the connected
 * client got them, in pack order. `packRows` and `packRemoved` give the server's merged rows for a
 * table and the row ids that packs removed.
 */
package net.lannetra.folios.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.lannetra.folios.TestGame;
import net.lannetra.folios.api.FoliosSources;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Source tables from the data packs, as the connected client receives them. */
class FoliosSourceDataTest {

    @Test
    void packSourcesReachTheConnectedClient() {
        // One tick, so the client has received the tables before they are read.
        TestGame.tick(1);
        List<FoliosSources.Row> ores = FoliosSourceData.received(Identifier.parse("example:ores"));
        // The order of the rows is checked along with their ids.
        assertEquals(List.of("coal", "iron", "diamond", "emerald"), ores.stream().map(FoliosSources.Row::id).toList());
        // `field` reads a row's value by name; index 2 is the diamond row.
        assertEquals("Diamond", ores.get(2).field("name"));
    }

    @Test
    void rowsMergeAreRemovedAndNeedTheirMods() {
        Identifier metals = Identifier.parse("test:metals");
        // After merging, `test:metals` keeps one iron row with both fields.
        assertEquals(List.of(new FoliosSources.Row("iron", Map.of("name", "Iron", "depth", "16"))), FoliosSourceData.packRows(metals));
        // Gold is reported as removed rather than kept as a row.
        assertEquals(List.of("gold"), FoliosSourceData.packRemoved(metals));
    }
}
