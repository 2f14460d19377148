/*
 * Defines each Folios network payload as a record that pairs a Type id, built with Folios.rl, with
 * a StreamCodec. Each codec writes and reads its fields in the order they are listed in
 * StreamCodec.composite and rebuilds the record through its canonical constructor, so reordering
 * or retyping a field changes the wire format on both ends. Some codecs are nested in others:
 * SharedReading embeds ReadingAt's codec and Progress embeds FoliosRecord's codec. Most list and
 * map fields carry an explicit element cap, so encoding or decoding more elements than the cap
 * fails.
 */
package net.lannetra.folios.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.FoliosSources;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** All Folios network payloads. */
public final class FoliosPayloads {
    public static final Identifier NO_BOOK = Folios.rl("none");

    /** The most blocks one {@code Structure} carries. */
    public static final int MOST_STRUCTURE_BLOCKS = 32_768;

    /**
     * The class only holds constants and nested payload types, so it is never instantiated.
     */
    private FoliosPayloads() {
    }

    /** Opens a book, optionally at an entry. */
    public record Open(Identifier book, Optional<String> entry) implements CustomPacketPayload {
        /**
         * All fourteen ids built in this class differ; a new payload needs an id not already used
         * here so its Type stays distinct.
         */
        public static final Type<Open> TYPE = new Type<>(Folios.rl("guide_open"));
        /**
         * ByteBufCodecs.optional writes a presence flag before the entry string, so an empty
         * Optional costs one byte. The entry uses STRING_UTF8's default length cap rather than a
         * small bound.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Open::book,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs::optional), Open::entry,
                Open::new);

        /**
         * Each type() returns the record's static TYPE, so every instance of a payload reports the
         * same id.
         */
        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    /** Whether the book in the given hand is being read. */
    public record Reading(boolean reading, int hand) implements CustomPacketPayload {
        public static final Type<Reading> TYPE = new Type<>(Folios.rl("guide_reading"));
        /**
         * The hand goes over the wire as a VarInt, and nothing here checks its range, so any int
         * round-trips unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Reading> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Reading::reading,
                ByteBufCodecs.VAR_INT, Reading::hand,
                Reading::new);

        @Override
        public Type<Reading> type() {
            return TYPE;
        }
    }

    /** Where a book is open: its book, chapter and page; {@code shut} means the book was closed. */
    public record ReadingAt(boolean open, Identifier book, String chapter, int page, boolean shut)
            implements CustomPacketPayload {
        public static final Type<ReadingAt> TYPE = new Type<>(Folios.rl("guide_reading_at"));
        /**
         * The chapter is capped at 256 characters by stringUtf8(256), so a longer chapter fails to
         * encode rather than being cut. A negative page still round-trips, but as a VarInt it
         * takes five bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ReadingAt> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ReadingAt::open,
                Identifier.STREAM_CODEC, ReadingAt::book,
                ByteBufCodecs.stringUtf8(256), ReadingAt::chapter,
                ByteBufCodecs.VAR_INT, ReadingAt::page,
                ByteBufCodecs.BOOL, ReadingAt::shut,
                ReadingAt::new);

        @Override
        public Type<ReadingAt> type() {
            return TYPE;
        }
    }

    /** What another reader is reading. */
    public record SharedReading(int reader, ReadingAt at) implements CustomPacketPayload {
        public static final Type<SharedReading> TYPE = new Type<>(Folios.rl("guide_shared_reading"));
        /**
         * Reusing ReadingAt.STREAM_CODEC means the wire form is the reader VarInt followed by
         * exactly ReadingAt's bytes, so any change to ReadingAt's layout changes this payload too.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SharedReading> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SharedReading::reader,
                ReadingAt.STREAM_CODEC, SharedReading::at,
                SharedReading::new);

        @Override
        public Type<SharedReading> type() {
            return TYPE;
        }
    }

    /** The reader's progress for the book in the given hand. */
    public record Progress(Identifier book, int hand, FoliosRecord record) implements CustomPacketPayload {
        public static final Type<Progress> TYPE = new Type<>(Folios.rl("guide_progress"));
        /**
         * The record part goes through FoliosRecord's Codec rather than a field-by-field stream
         * codec, so fields missing from the encoded form decode to that Codec's defaults, such as
         * empty lists and a last page of 0.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Progress::book,
                ByteBufCodecs.VAR_INT, Progress::hand,
                FoliosRecord.STREAM_CODEC, Progress::record,
                Progress::new);

        @Override
        public Type<Progress> type() {
            return TYPE;
        }
    }

    /** Asks for the given recipes. */
    public record RecipeRequest(List<Identifier> recipes) implements CustomPacketPayload {
        public static final Type<RecipeRequest> TYPE = new Type<>(Folios.rl("guide_recipe_request"));
        /**
         * ByteBufCodecs.list(64) limits a request to 64 ids; a list of 65 fails to encode or
         * decode instead of being split.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RecipeRequest> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(64)), RecipeRequest::recipes,
                RecipeRequest::new);

        @Override
        public Type<RecipeRequest> type() {
            return TYPE;
        }
    }

    /** One source in full: its rows and the row ids its packs removed. */
    public record Source(Identifier source, List<FoliosSources.Row> rows, List<String> removed)
            implements CustomPacketPayload {
        public static final Type<Source> TYPE = new Type<>(Folios.rl("source"));
        /**
         * Rows are written as their id followed by a map of up to 64 string pairs. Decoding builds
         * a HashMap, so field order on arrival need not match the sender's.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, FoliosSources.Row> ROW = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, FoliosSources.Row::id,
                ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8, 64),
                FoliosSources.Row::fields,
                FoliosSources.Row::new);
        /**
         * The source id comes first, then up to 4096 rows, then up to 4096 removed row ids, each
         * list with its own cap.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Source> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Source::source,
                ROW.apply(ByteBufCodecs.list(4096)), Source::rows,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(4096)), Source::removed,
                Source::new);

        @Override
        public Type<Source> type() {
            return TYPE;
        }
    }

    /** The server's quests, each as an encoded string. */
    public record Quests(Map<Identifier, String> quests) implements CustomPacketPayload {
        public static final Type<Quests> TYPE = new Type<>(Folios.rl("quests"));
        /**
         * Up to 4096 quests fit in one payload. Decoding builds a HashMap, so iteration order
         * after decoding need not match the sender's map.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Quests> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, ByteBufCodecs.STRING_UTF8, 4096),
                Quests::quests,
                Quests::new);

        @Override
        public Type<Quests> type() {
            return TYPE;
        }
    }

    /** Claims a quest's reward. */
    public record Claim(Identifier quest) implements CustomPacketPayload {
        public static final Type<Claim> TYPE = new Type<>(Folios.rl("claim"));
        /**
         * A single-field composite: the payload's whole wire form is the quest id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Claim> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Claim::quest,
                Claim::new);

        @Override
        public Type<Claim> type() {
            return TYPE;
        }
    }

    /** The book and entry the reader is looking at. */
    public record Viewing(Identifier book, String entry) implements CustomPacketPayload {
        public static final Type<Viewing> TYPE = new Type<>(Folios.rl("viewing"));
        /**
         * Unlike ReadingAt's chapter, the entry here has no bound tighter than STRING_UTF8's
         * default.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Viewing> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Viewing::book,
                ByteBufCodecs.STRING_UTF8, Viewing::entry,
                Viewing::new);

        @Override
        public Type<Viewing> type() {
            return TYPE;
        }
    }

    /** A recipe and its displays. */
    public record Recipe(Identifier id, List<RecipeDisplay> displays) implements CustomPacketPayload {
        public static final Type<Recipe> TYPE = new Type<>(Folios.rl("guide_recipe"));
        /**
         * RecipeDisplay.STREAM_CODEC needs the registry-aware buffer this payload uses, and at
         * most 16 displays are accepted per recipe.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Recipe> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Recipe::id,
                RecipeDisplay.STREAM_CODEC.apply(ByteBufCodecs.list(16)), Recipe::displays,
                Recipe::new);

        @Override
        public Type<Recipe> type() {
            return TYPE;
        }
    }

    /** Asks for the given structures. */
    public record StructureRequest(List<Identifier> structures) implements CustomPacketPayload {
        public static final Type<StructureRequest> TYPE = new Type<>(Folios.rl("guide_structure_request"));
        /**
         * The same 64-id cap as RecipeRequest applies to each structure request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureRequest> STREAM_CODEC =
                StreamCodec.composite(Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(64)),
                        StructureRequest::structures, StructureRequest::new);

        @Override
        public Type<StructureRequest> type() {
            return TYPE;
        }
    }

    /** A structure as a block state palette and a list of integers referring to it, with a lookup status. */
    public record Structure(Identifier id, int status, List<BlockState> palette, List<Integer> blocks)
            implements CustomPacketPayload {
        /**
         * FOUND, MISSING and TOO_LARGE are the named status values. The status field is a plain
         * VarInt, so any other int would still decode.
         */
        public static final int FOUND = 0;
        public static final int MISSING = 1;
        public static final int TOO_LARGE = 2;

        public static final Type<Structure> TYPE = new Type<>(Folios.rl("guide_structure"));
        /**
         * Palette states are written as their numeric ids in Block.BLOCK_STATE_REGISTRY, up to
         * 32,768 entries. The blocks list is capped at MOST_STRUCTURE_BLOCKS × 4 = 32,768 × 4 =
         * 131,072 VarInts, each taking one to five bytes on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Structure> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Structure::id,
                ByteBufCodecs.VAR_INT, Structure::status,
                ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY).apply(ByteBufCodecs.list(32_768)),
                Structure::palette,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MOST_STRUCTURE_BLOCKS * 4)), Structure::blocks,
                Structure::new);

        @Override
        public Type<Structure> type() {
            return TYPE;
        }
    }

    /** Advancements done and undone; {@code reset} clears the known ones first. */
    public record Advancements(boolean reset, List<Identifier> done, List<Identifier> undone)
            implements CustomPacketPayload {
        public static final Type<Advancements> TYPE = new Type<>(Folios.rl("guide_advancements"));
        /**
         * The reset flag is written first and both lists use ByteBufCodecs.list() with no explicit
         * cap, unlike the bounded lists in the other payloads.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Advancements> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Advancements::reset,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), Advancements::done,
                Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), Advancements::undone,
                Advancements::new);

        @Override
        public Type<Advancements> type() {
            return TYPE;
        }
    }
}
