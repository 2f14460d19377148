package net.lannetra.folios.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.lannetra.coolcatcore.api.event.v2.common.PlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.common.ServerTickEvents;
import net.lannetra.coolcatcore.api.network.Network;
import net.lannetra.coolcatcore.api.registry.ReloadListeners;
import net.lannetra.folios.api.FoliosBookItem;
import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.internal.client.FoliosClientNetwork;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.lannetra.folios.internal.mixin.StructureTemplateAccessor;
import net.lannetra.folios.internal.quest.QuestReading;
import net.lannetra.folios.internal.quest.QuestTracker;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Server-side half of the networking.
 * Registers the payloads, handles them, and tracks advancement changes per player,
 * flushed on the server tick.
 * <p>
 * The tick loop exists so that a player gaining five advancements in one frame sends
 * one packet, not five.
 */
public final class FoliosNetwork {

    /** done / undone since the last flush, per player. Only players with changes are present. */
    private static final Map<UUID, Changes> CHANGED = new HashMap<>();

    /** Which hand each reading player has the book in. Authoritative - see {@link #reading}. */
    private static final Map<UUID, InteractionHand> READERS = new HashMap<>();

    /** Who is reading what, to the rest of the level. */
    private static final Map<UUID, FoliosPayloads.ReadingAt> SPREADS = new HashMap<>();

    /** How far away other players see what someone is reading. */
    private static final double READ_ALONG = 16;

    /** Most books a player's account-wide progress may hold. */
    private static final int MAX_BOOKS = 256;

    private FoliosNetwork() {}

    public static void init() {
        Network.registerClientbound(FoliosPayloads.Open.TYPE, FoliosPayloads.Open.STREAM_CODEC, (payload, ctx) -> FoliosClientNetwork.open(payload));
        Network.registerClientbound(FoliosPayloads.Recipe.TYPE, FoliosPayloads.Recipe.STREAM_CODEC, (payload, ctx) -> FoliosClientNetwork.recipe(payload));
        Network.registerClientbound(FoliosPayloads.SharedReading.TYPE, FoliosPayloads.SharedReading.STREAM_CODEC, (payload, ctx) -> FoliosClientNetwork.sharedReading(payload));
        Network.registerServerbound(FoliosPayloads.ReadingAt.TYPE, FoliosPayloads.ReadingAt.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.getPlayer() instanceof ServerPlayer player) readingAt(player, payload);
        });
        Network.registerClientbound(FoliosPayloads.Advancements.TYPE, FoliosPayloads.Advancements.STREAM_CODEC, (p, ctx) -> FoliosClientNetwork.advancements(p));
        Network.registerServerbound(FoliosPayloads.RecipeRequest.TYPE, FoliosPayloads.RecipeRequest.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.getPlayer() instanceof ServerPlayer player) answerRecipes(player, payload.recipes());
        });
        Network.registerClientbound(FoliosPayloads.Structure.TYPE, FoliosPayloads.Structure.STREAM_CODEC, (payload, ctx) -> FoliosClientNetwork.structure(payload));
        Network.registerServerbound(FoliosPayloads.StructureRequest.TYPE, FoliosPayloads.StructureRequest.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.getPlayer() instanceof ServerPlayer player) answerStructures(player, payload.structures());
        });

        PlayerEvents.JOIN.register(player -> {
            if (player instanceof ServerPlayer sp) {
                sendAll(sp);
                FoliosSourceData.sendAll(sp);
            }
        });
        QuestTracker.init();
        Network.registerClientbound(FoliosPayloads.Source.TYPE, FoliosPayloads.Source.STREAM_CODEC, (payload, ctx) -> FoliosSourceData.receive(payload));
        ReloadListeners.registerServer(Folios.rl("sources"), FoliosSourceData.INSTANCE);
        ServerTickEvents.END.register(FoliosSourceData::tick);
        Network.registerServerbound(FoliosPayloads.Reading.TYPE, FoliosPayloads.Reading.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.getPlayer() instanceof ServerPlayer player) reading(player, payload);
        });
        Network.registerServerbound(FoliosPayloads.Progress.TYPE, FoliosPayloads.Progress.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.getPlayer() instanceof ServerPlayer player) progress(player, payload);
        });
        PlayerEvents.LEAVE.register(player -> {
            // Per-player state is dropped on leave so the maps hold only online players.
            CHANGED.remove(player.getUUID());
            READERS.remove(player.getUUID());
            if (player instanceof ServerPlayer sp) stopShared(sp);
        });
        ServerTickEvents.END.register(FoliosNetwork::flush);
    }

    // region - opening

    public static void open(ServerPlayer player, Identifier book, @Nullable String entry) {
        QuestReading.opened(player, book);
        // The quest hook runs even when the client cannot receive the open payload.
        if (Network.canPlayerReceive(player, FoliosPayloads.Open.TYPE)) Network.sendToPlayer(player, new FoliosPayloads.Open(book, Optional.ofNullable(entry)));
    }

    // endregion

    // region - reading

    /** One hand at a time - a player reads one book. */
    private static void reading(ServerPlayer player, FoliosPayloads.Reading payload) {
        /* Clear any earlier reading mark from both hands. */
        for (InteractionHand h : InteractionHand.values()) {
            // Marks and the reader entry are cleared before the payload is checked. A rejected or
            // stopping payload therefore leaves no book marked.
            ItemStack stack = player.getItemInHand(h);
            if (stack.has(FoliosRegistry.READING.get())) stack.remove(FoliosRegistry.READING.get());
        }
        READERS.remove(player.getUUID());
        if (!payload.reading()) stopShared(player);

        /* A payload is untrusted. Anything but the player's own two hands is forged. */
        if (!payload.reading() || payload.hand() < 0 || payload.hand() >= InteractionHand.values().length) return;
        InteractionHand hand = InteractionHand.values()[payload.hand()];
        ItemStack stack = player.getItemInHand(hand);
        /* Only books are marked as being read. */
        if (!(stack.getItem() instanceof FoliosBookItem) && FoliosBooks.bookOf(stack) == null) return;
        stack.set(FoliosRegistry.READING.get(), Unit.INSTANCE);
        READERS.put(player.getUUID(), hand);
    }

    /** A negative hand stores account-wide progress on the player; otherwise it goes onto the held book. */
    private static void progress(ServerPlayer player, FoliosPayloads.Progress payload) {
        // Capped before either path, so both the library and the held book get the bounded record.
        var record = payload.record().capped();
        if (payload.hand() < 0) {
            /* The library. Unbounded writing into shared, persisted state is a fill-disk
               vector from one malicious client, so it is bounded server-side regardless
               of what the menu does. */
            FoliosRegistry.PLAYER_PROGRESS.update(player, progress -> {
                // An existing book can always be updated, even at the cap. A new book past
                // MAX_BOOKS is silently dropped.
                if (!progress.containsKey(payload.book()) && progress.size() >= MAX_BOOKS) return progress;
                var next = new HashMap<Identifier, FoliosRecord>(progress);
                next.put(payload.book(), record);
                // A fresh immutable map per update; the stored map is never mutated in place.
                return Map.copyOf(next);
            });
            return;
        }
        // Negative hands were handled above, so only the upper bound is left to check.
        if (payload.hand() >= InteractionHand.values().length) return;
        ItemStack stack = player.getItemInHand(InteractionHand.values()[payload.hand()]);
        /* Only ever written onto the book it was saved from, whatever hand the client names. */
        if (payload.book().equals(bookOf(stack))) FoliosRegistry.BOOK_PROGRESS.set(stack, record.forStack());
    }

    /** The book a stack holds, or null. */
    public static @Nullable Identifier bookOf(ItemStack stack) {
        return stack.getItem() instanceof FoliosBookItem item ? item.book(stack) : FoliosBooks.bookOf(stack);
    }

    // endregion

    // region - reading along

    private static void readingAt(ServerPlayer player, FoliosPayloads.ReadingAt payload) {
        if (!payload.open()) { stopShared(player); return; }
        // Kept so the flush can re-share it to newcomers.
        SPREADS.put(player.getUUID(), payload);
        share(player, payload);
    }

    private static void stopShared(ServerPlayer player) {
        // Only players who had a spread broadcast a close, so repeated stops send nothing.
        if (SPREADS.remove(player.getUUID()) == null) return;
        var closed = new FoliosPayloads.SharedReading(player.getId(), new FoliosPayloads.ReadingAt(false, FoliosPayloads.NO_BOOK, "", 0, false));
        for (ServerPlayer other : player.level().players()) {
            // Sent to everyone in the level, not just those in range. Anyone who got the spread
            // while it was open is told it closed.
            if (other == player || !Network.canPlayerReceive(other, FoliosPayloads.SharedReading.TYPE)) continue;
            Network.sendToPlayer(other, closed);
        }
    }

    private static void share(ServerPlayer player, FoliosPayloads.ReadingAt payload) {
        var shared = new FoliosPayloads.SharedReading(player.getId(), payload);
        for (ServerPlayer other : player.level().players()) {
            // Squared distances avoid a root: 16 blocks compares against 256.
            if (other == player || other.distanceToSqr(player) > READ_ALONG * READ_ALONG) continue;
            if (!Network.canPlayerReceive(other, FoliosPayloads.SharedReading.TYPE)) continue;
            Network.sendToPlayer(other, shared);
        }
    }

    /** Whether the holder is reading this exact stack. */
    public static boolean isRead(Entity holder, ItemStack stack) {
        InteractionHand hand = READERS.get(holder.getUUID());
        if (hand == null || !(holder instanceof ServerPlayer player)) return false;
        // Reference comparison: the exact stack object in that hand. An equal copy, or a book
        // swapped into the hand, does not count as read.
        return player.getItemInHand(hand) == stack;
    }

    // endregion

    // region - advancements

    /** Recipe advancements are not tracked. */
    private static boolean tracked(Identifier advancement) {
        return !advancement.getPath().startsWith("recipes/");
    }

    public static void changed(ServerPlayer player, AdvancementHolder advancement, boolean done) {
        /* The quest tracker sees every advancement, tracked or not. */
        QuestTracker.due(player);

        if (!tracked(advancement.id())) return;

        // An advancement that flips within one tick ends up only in the set of its last state.
        // Done then undone before the flush sends it as undone alone, so the client never sees
        // both.
        Changes changes = CHANGED.computeIfAbsent(player.getUUID(), p -> new Changes(new LinkedHashSet<>(), new LinkedHashSet<>()));
        (done ? changes.undone : changes.done).remove(advancement.id());
        (done ? changes.done : changes.undone).add(advancement.id());
    }

    /** Sends every completed, tracked advancement as a full snapshot. */
    private static void sendAll(ServerPlayer player) {
        if (!Network.canPlayerReceive(player, FoliosPayloads.Advancements.TYPE)) return;
        List<Identifier> done = new ArrayList<>();
        for (AdvancementHolder advancement : player.level().getServer().getAdvancements().getAllAdvancements()) {
            if (!tracked(advancement.id())) continue;
            if (player.getAdvancements().getOrStartProgress(advancement).isDone()) done.add(advancement.id());
        }
        // True marks a full snapshot; undone is empty because the client replaces its whole set.
        Network.sendToPlayer(player, new FoliosPayloads.Advancements(true, done, List.of()));
    }

    /** Runs every tick. */
    private static void flush(MinecraftServer server) {
        /* Open spreads are re-shared once a second, not every tick. */
        if (server.getTickCount() % 20 == 0 && !SPREADS.isEmpty()) for (var entry : SPREADS.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) share(player, entry.getValue());
        }
        if (CHANGED.isEmpty()) return;
        for (Map.Entry<UUID, Changes> entry : CHANGED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !Network.canPlayerReceive(player, FoliosPayloads.Advancements.TYPE)) continue;
            Changes changes = entry.getValue();
            Network.sendToPlayer(player, new FoliosPayloads.Advancements(false, List.copyOf(changes.done), List.copyOf(changes.undone)));
        }
        // Cleared even for players who were skipped above. Their changes are dropped, and a
        // joining player gets a full snapshot from sendAll instead.
        CHANGED.clear();
    }

    // endregion

    // region - recipes

    private static void answerRecipes(ServerPlayer player, List<Identifier> ids) {
        RecipeManager recipes = player.level().getServer().getRecipeManager();
        for (Identifier id : ids) {
            // An unknown id still gets a reply, with no displays, so every requested id is
            // answered.
            List<RecipeDisplay> found = recipes.byKey(ResourceKey.create(Registries.RECIPE, id)).<List<RecipeDisplay>>map(holder -> holder.value().display()).orElse(List.of());
            /* At most 16 displays are sent per recipe. */
            Network.sendToPlayer(player, new FoliosPayloads.Recipe(id, found.size() > 16 ? found.subList(0, 16) : found));
        }
    }

    // endregion

    // region - structures

    private static void answerStructures(ServerPlayer player, List<Identifier> ids) {
        StructureTemplateManager manager = player.level().getServer().getStructureManager();
        for (Identifier id : ids) {
            /* A corrupt file would otherwise throw out of this loop. */
            Optional<StructureTemplate> found;
            try {
                found = manager.get(id);
            } catch (Exception ignored) {
                found = Optional.empty();
            }
            /* Status 1: not found. */
            Network.sendToPlayer(player, found
                    .map(template -> structure(id, template))
                    .orElseGet(() -> new FoliosPayloads.Structure(id, FoliosPayloads.Structure.MISSING, List.of(), List.of())));
        }
    }

    /** Status 0: ready, 2: too large. */
    private static FoliosPayloads.Structure structure(Identifier id, StructureTemplate template) {
        List<StructureTemplate.Palette> palettes = ((StructureTemplateAccessor) template).folios$palettes();
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> indices = new HashMap<>();
        List<Integer> blocks = new ArrayList<>();
        // A template with no palettes is reported as found and empty, not missing.
        if (palettes.isEmpty()) return new FoliosPayloads.Structure(id, FoliosPayloads.Structure.FOUND, palette, blocks);

        // Only the first palette is shown.
        for (StructureTemplate.StructureBlockInfo block : palettes.getFirst().blocks()) {
            BlockState state = block.state();
            /* A jigsaw is shown as the block it turns into. */
            if (state.is(Blocks.JIGSAW)) state = jigsawLeaves(block);
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.STRUCTURE_BLOCK)) continue;
            /* Refused at the number rather than trusted to the wire. */
            if (blocks.size() >= FoliosPayloads.MOST_STRUCTURE_BLOCKS * 4) return new FoliosPayloads.Structure(id, FoliosPayloads.Structure.TOO_LARGE, List.of(), List.of());
            // Each distinct state gets one palette slot, in first-seen order. For example, stone,
            // dirt, stone gives palette [stone, dirt] and indices 0, 1, 0.
            int index = indices.computeIfAbsent(state, added -> {
                palette.add(added);
                return palette.size() - 1;
            });
            // Flat layout of x, y, z, palette index per block, matching the four-ints-per-block
            // limit above.
            blocks.add(block.pos().getX());
            blocks.add(block.pos().getY());
            blocks.add(block.pos().getZ());
            blocks.add(index);
        }
        return new FoliosPayloads.Structure(id, FoliosPayloads.Structure.FOUND, palette, blocks);
    }

    /** What a jigsaw becomes once it has finished generating. */
    private static BlockState jigsawLeaves(StructureTemplate.StructureBlockInfo jigsaw) {
        // A missing tag or key falls back to air, so such a jigsaw is dropped from the view.
        String finalState = jigsaw.nbt() != null ? jigsaw.nbt().getStringOr("final_state", "minecraft:air") : "minecraft:air";
        try {
            // The false flag refuses NBT in the state string. A string that does not parse also
            // becomes air.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, finalState, false).blockState();
        } catch (Exception ignored) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    // endregion

    private record Changes(Set<Identifier> done, Set<Identifier> undone) {}
}
