/*
 * Checks the codecs for saved player progress, `FoliosRecord` and `PlayerQuests`. `roundTrip`
 * encodes a value to JSON, turns it into text and parses it back, so both directions must agree on
 * every field. Other cases check that missing fields decode to the empty values, and that wrong
 * types or bad ids give a failed `DataResult` instead of throwing.
 */
package net.lannetra.folios.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.internal.quest.PlayerQuests;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The codecs that a player's saved progress rests on. */
class CodecTest {

    @Test
    void aRecordRoundTrips() {
        // Every field is filled, including both optional ones, so a field that is dropped or
        // renamed while encoding would make the round trip differ.
        FoliosRecord record = new FoliosRecord(List.of("basics/start"), List.of("basics/start", "basics/tools"),
                List.of(), List.of("basics"), List.of("minecraft:stone"),
                List.of(new FoliosRecord.Place("basics/tools", 2)), Optional.of(new FoliosRecord.Place("basics/start", 0)),
                true, Optional.of("basics"), 3);
        assertEquals(record, roundTrip(FoliosRecord.CODEC, record));
        // An empty JSON object decodes to `EMPTY`, so every field has a default.
        assertEquals(FoliosRecord.EMPTY, FoliosRecord.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{}")).getOrThrow());
    }

    @Test
    void playerQuestsRoundTrip() {
        Identifier quest = Identifier.parse("demo:first_steps");
        // Each `with...` call returns a new value built on the last, so all four kinds of data end
        // up in the one value that is round-tripped.
        PlayerQuests quests = PlayerQuests.EMPTY
                .with(quest, new PlayerQuests.Progress(List.of(1F, 0.5F), true, false, false))
                .withObtained(java.util.Set.of(Identifier.parse("minecraft:stone")))
                .withRead(Identifier.parse("demo:guide"), "basics/start")
                .withFlag("met_the_wizard", true);
        assertEquals(quests, roundTrip(PlayerQuests.CODEC, quests));
    }

    @Test
    void malformedValuesAreErrorsNotExceptions() {
        // Each JSON has one field of the wrong shape: a string where a list belongs, a word where
        // a number belongs, and a bookmark with only a page.
        for (String json : List.of("{\"read\": \"basics/start\"}", "{\"last_page\": \"three\"}",
                "{\"bookmarks\": [{\"page\": 1}]}")) {
            DataResult<FoliosRecord> read = FoliosRecord.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
            // `result()` is empty for a failed parse, and the input is passed as the message so a
            // failure names the case.
            assertTrue(read.result().isEmpty(), json);
        }
        DataResult<PlayerQuests> quests = PlayerQuests.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"quests\": {\"Not An Id\": {}}}"));
        assertTrue(quests.result().isEmpty());
        // A missing `quests` field decodes to an empty map, not a failure.
        assertEquals(Map.of(), PlayerQuests.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{}")).getOrThrow().quests());
    }

    private static <T> T roundTrip(Codec<T> codec, T value) {
        JsonElement json = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
        // Parsing from `toString()` sends the value through JSON text, as a save file would,
        // instead of reusing the encoded tree.
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json.toString())).getOrThrow();
    }
}
