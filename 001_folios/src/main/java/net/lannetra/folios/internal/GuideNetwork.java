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
import net.lannetra.folios.api.GuideBookItem;
import net.lannetra.folios.api.GuideBooks;
import net.lannetra.folios.internal.client.GuideClientNetwork;
import net.lannetra.folios.internal.core.GuideRegistry;
import net.lannetra.folios.internal.mixin.StructureTemplateAccessor;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** The server half of books' networking — the client half is {@link GuideClientNetwork}. */
public final class GuideNetwork {
    private GuideNetwork() {}

    /** Registers every payload handler and the player join, leave and server tick events. */
    public static void init() {
        Network.registerClientbound(GuidePayloads.Open.TYPE, GuidePayloads.Open.STREAM_CODEC,
                (payload, context) -> GuideClientNetwork.open((GuidePayloads.Open) payload));
        Network.registerClientbound(GuidePayloads.Recipe.TYPE, GuidePayloads.Recipe.STREAM_CODEC,
                (payload, context) -> GuideClientNetwork.recipe((GuidePayloads.Recipe) payload));
        Network.registerClientbound(GuidePayloads.SharedReading.TYPE, GuidePayloads.SharedReading.STREAM_CODEC,
                (payload, context) -> GuideClientNetwork.sharedReading((GuidePayloads.SharedReading) payload));
        Network.registerServerbound(GuidePayloads.ReadingAt.TYPE, GuidePayloads.ReadingAt.STREAM_CODEC,
                (payload, context) -> {
                    if (context.getPlayer() instanceof ServerPlayer player)
                        readingAt(player, (GuidePayloads.ReadingAt) payload);
                });
        Network.registerClientbound(GuidePayloads.Advancements.TYPE, GuidePayloads.Advancements.STREAM_CODEC,
                (payload, context) -> GuideClientNetwork.advancements((GuidePayloads.Advancements) payload));
        Network.registerServerbound(GuidePayloads.RecipeRequest.TYPE, GuidePayloads.RecipeRequest.STREAM_CODEC,
                (payload, context) -> {
                    if (context.getPlayer() instanceof ServerPlayer player)
                        answerRecipes(player, ((GuidePayloads.RecipeRequest) payload).recipes());
                });
        Network.registerClientbound(GuidePayloads.Structure.TYPE, GuidePayloads.Structure.STREAM_CODEC,
                (payload, context) -> GuideClientNetwork.structure((GuidePayloads.Structure) payload));
        Network.registerServerbound(GuidePayloads.StructureRequest.TYPE, GuidePayloads.StructureRequest.STREAM_CODEC,
                (payload, context) -> {
                    if (context.getPlayer() instanceof ServerPlayer player)
                        answerStructures(player, ((GuidePayloads.StructureRequest) payload).structures());
                });
        PlayerEvents.JOIN.register(player -> {
            if (player instanceof ServerPlayer joined) sendAll(joined);
        });
        Network.registerServerbound(GuidePayloads.Reading.TYPE, GuidePayloads.Reading.STREAM_CODEC, (payload, context) -> {
            if (context.getPlayer() instanceof ServerPlayer player)
                reading(player, (GuidePayloads.Reading) payload);
        });
        Network.registerServerbound(GuidePayloads.Progress.TYPE, GuidePayloads.Progress.STREAM_CODEC, (payload, context) -> {
            if (context.getPlayer() instanceof ServerPlayer player)
                progress(player, (GuidePayloads.Progress) payload);
        });
        PlayerEvents.LEAVE.register(player -> {
            CHANGED.remove(player.getUUID());
            READERS.remove(player.getUUID());
            if (player instanceof ServerPlayer left) stopShared(left);
        });
        ServerTickEvents.END.register(GuideNetwork::flush);
    }

    /** Tells a player's client to open a book, optionally at an entry, if it can receive that. */
    public static void open(ServerPlayer player, Identifier book, @Nullable String entry) {
        if (Network.canPlayerReceive(player, GuidePayloads.Open.TYPE))
            Network.sendToPlayer(player, new GuidePayloads.Open(book, Optional.ofNullable(entry)));
    }

    /** Clears the reading mark from both hands, then marks the held book when the player reads it. */
    private static void reading(ServerPlayer player, GuidePayloads.Reading payload) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.has(GuideRegistry.READING.get()))
                held.remove(GuideRegistry.READING.get());
        }
        READERS.remove(player.getUUID());
        if (!payload.reading()) stopShared(player);
        if (!payload.reading() || payload.hand() < 0
                || payload.hand() >= InteractionHand.values().length) return;
        InteractionHand hand = InteractionHand.values()[payload.hand()];
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof GuideBookItem) && GuideBooks.bookOf(held) == null) return;
        held.set(GuideRegistry.READING.get(), Unit.INSTANCE);
        READERS.put(player.getUUID(), hand);
    }

    /**
     * Records where a player is reading and shares it with nearby players, or stops sharing it
     * when the book is closed.
     */
    private static void readingAt(ServerPlayer player, GuidePayloads.ReadingAt payload) {
        if (!payload.open()) {
            stopShared(player);
            return;
        }
        SPREADS.put(player.getUUID(), payload);
        share(player, payload);
    }

    /** Tells every other player in the level that this reader's book is closed. */
    private static void stopShared(ServerPlayer player) {
        if (SPREADS.remove(player.getUUID()) == null) return;
        GuidePayloads.SharedReading closed = new GuidePayloads.SharedReading(player.getId(),
                new GuidePayloads.ReadingAt(false, GuidePayloads.NO_BOOK, "", 0, false));
        for (ServerPlayer holder : player.level().players()) {
            if (holder != player && Network.canPlayerReceive(holder, GuidePayloads.SharedReading.TYPE))
                Network.sendToPlayer(holder, closed);
        }
    }

    private static void share(ServerPlayer player, GuidePayloads.ReadingAt payload) {
        GuidePayloads.SharedReading shared = new GuidePayloads.SharedReading(player.getId(), payload);
        for (ServerPlayer holder : player.level().players()) {
            if (holder == player || holder.distanceToSqr(player) > READ_ALONG * READ_ALONG) continue;
            if (!Network.canPlayerReceive(holder, GuidePayloads.SharedReading.TYPE)) continue;
            Network.sendToPlayer(holder, shared);
        }
    }

    /** Whether a stack is the very book its holder is reading. */
    public static boolean isRead(Entity holder, ItemStack stack) {
        InteractionHand hand = READERS.get(holder.getUUID());
        return hand != null && holder instanceof ServerPlayer player
                && player.getItemInHand(hand) == stack;
    }

    private static final Map<UUID, InteractionHand> READERS = new HashMap<>();
    private static final Map<UUID, GuidePayloads.ReadingAt> SPREADS = new HashMap<>();
    /** The distance in blocks within which other players are shown a reader's book. */
    private static final double READ_ALONG = 16.0D;

    /** Stores reading progress, either for the player or on the book held in the given hand. */
    private static void progress(ServerPlayer player, GuidePayloads.Progress payload) {
        GuideRecord record = payload.record().capped();
        net.minecraft.world.item.ItemStack stack;
        if (payload.hand() < 0) {
            // Player-wide progress, keyed by book and limited in count.
            GuideRegistry.PLAYER_PROGRESS.update(player, all -> {
                if (all.containsKey(payload.book()) || all.size() < MAX_BOOKS) {
                    Map<net.minecraft.resources.Identifier, GuideRecord> next =
                            new java.util.HashMap<>(all);
                    next.put(payload.book(), record);
                    return java.util.Map.copyOf(next);
                }
                return all;
            });
            return;
        }
        if (payload.hand() >= InteractionHand.values().length) return;
        stack = player.getItemInHand(InteractionHand.values()[payload.hand()]);
        // A book swapped out of the hand meanwhile does not take this progress.
        if (!payload.book().equals(bookOf(stack))) return;
        GuideRegistry.BOOK_PROGRESS.set(stack, record.forStack());
    }

    /** The book a stack holds — from its guide book item, or otherwise from the stack itself. */
    public static @Nullable Identifier bookOf(net.minecraft.world.item.ItemStack stack) {
        return stack.getItem() instanceof GuideBookItem book
                ? book.book(stack) : net.lannetra.folios.api.GuideBooks.bookOf(stack);
    }

    /** The advancements a player newly earned or lost since the last flush. */
    private record Changes(Set<Identifier> done, Set<Identifier> undone) {}

    private static final Map<UUID, Changes> CHANGED = new HashMap<>();

    private static final int MAX_BOOKS = 256;

    /** Recipe advancements are not synced to the client. */
    private static boolean tracked(Identifier advancement) {
        return !advancement.getPath().startsWith("recipes/");
    }

    /** A granted or revoked advancement lands in the player's batch for the next flush. */
    public static void changed(ServerPlayer player, AdvancementHolder advancement, boolean granted) {
        if (!tracked(advancement.id())) return;
        Changes changes = CHANGED.computeIfAbsent(player.getUUID(),
                uuid -> new Changes(new LinkedHashSet<>(), new LinkedHashSet<>()));
        (granted ? changes.undone() : changes.done()).remove(advancement.id());
        (granted ? changes.done() : changes.undone()).add(advancement.id());
    }

    /** Tells a player every tracked advancement they have already earned. */
    private static void sendAll(ServerPlayer player) {
        if (!Network.canPlayerReceive(player, GuidePayloads.Advancements.TYPE)) return;
        List<Identifier> done = new ArrayList<>();
        for (AdvancementHolder advancement : player.level().getServer().getAdvancements().getAllAdvancements())
            if (tracked(advancement.id())
                    && player.getAdvancements().getOrStartProgress(advancement).isDone())
                done.add(advancement.id());
        Network.sendToPlayer(player, new GuidePayloads.Advancements(true, done, List.of()));
    }

    private static void flush(MinecraftServer server) {
        // Shared readings are resent once a second, so players who come into range see them too.
        if (server.getTickCount() % 20 == 0) {
            for (Map.Entry<UUID, GuidePayloads.ReadingAt> entry : SPREADS.entrySet()) {
                ServerPlayer reader = server.getPlayerList().getPlayer(entry.getKey());
                if (reader != null) share(reader, entry.getValue());
            }
        }
        if (CHANGED.isEmpty()) return;
        for (Map.Entry<UUID, Changes> entry : CHANGED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !Network.canPlayerReceive(player, GuidePayloads.Advancements.TYPE)) continue;
            Changes changes = entry.getValue();
            Network.sendToPlayer(player, new GuidePayloads.Advancements(false,
                    List.copyOf(changes.done()), List.copyOf(changes.undone())));
        }
        CHANGED.clear();
    }

    /** The most recipe displays answered per recipe. */
    private static final int MAX_ANSWERED = 16;

    /** Answers each requested recipe with its displays, or with none when the recipe is unknown. */
    private static void answerRecipes(ServerPlayer player, List<Identifier> recipes) {
        RecipeManager manager = player.level().getServer().getRecipeManager();
        for (Identifier id : recipes) {
            List<RecipeDisplay> displays = manager.byKey(ResourceKey.create(Registries.RECIPE, id))
                    .map(holder -> { Recipe<?> recipe = holder.value(); return recipe.display(); })
                    .orElse(List.of());
            if (displays.size() > MAX_ANSWERED) displays = displays.subList(0, MAX_ANSWERED);
            Network.sendToPlayer(player, new GuidePayloads.Recipe(id, displays));
        }
    }

    /** Answers a structure request: the template's blocks, or an empty answer for a missing one. */
    private static void answerStructures(ServerPlayer player, List<Identifier> structures) {
        StructureTemplateManager manager = player.level().getServer().getStructureManager();
        for (Identifier id : structures) {
            Optional<StructureTemplate> template;
            try {
                template = manager.get(id);
            } catch (Exception malformed) {
                template = Optional.empty();
            }
            Network.sendToPlayer(player, template
                    .<CustomPacketPayload>map(found -> structure(id, found))
                    .orElseGet(() -> new GuidePayloads.Structure(id, 1, List.of(), List.of())));
        }
    }

    /**
     * A template's blocks from its first palette, with every jigsaw replaced by its final state and
     * air, structure voids and structure blocks left out. Block states are deduplicated through the
     * palette; each block is stored as x, y, z and palette index. A template with too many blocks
     * is answered empty.
     */
    private static GuidePayloads.Structure structure(Identifier id, StructureTemplate template) {
        var palettes = ((StructureTemplateAccessor) template).folios$palettes();
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> seen = new HashMap<>();
        List<Integer> blocks = new ArrayList<>();
        if (!palettes.isEmpty()) {
            for (StructureTemplate.StructureBlockInfo info : palettes.getFirst().blocks()) {
                BlockState state = info.state();
                if (state.is(Blocks.JIGSAW)) {
                    state = jigsawLeaves(info);
                }
                if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.STRUCTURE_BLOCK))
                    continue;
                if (blocks.size() >= 131072)
                    return new GuidePayloads.Structure(id, 2, List.of(), List.of());
                int index = seen.computeIfAbsent(state, added -> {
                    palette.add(added);
                    return palette.size() - 1;
                });
                blocks.add(info.pos().getX());
                blocks.add(info.pos().getY());
                blocks.add(info.pos().getZ());
                blocks.add(index);
            }
        }
        return new GuidePayloads.Structure(id, 0, palette, blocks);
    }

    /** The state a jigsaw leaves behind, or air when it names none or an unreadable one. */
    private static BlockState jigsawLeaves(StructureTemplate.StructureBlockInfo jigsaw) {
        String finalState = jigsaw.nbt() != null
                ? jigsaw.nbt().getStringOr("final_state", "minecraft:air") : "minecraft:air";
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                    finalState, false).blockState();
        } catch (Exception malformed) {
            return Blocks.AIR.defaultBlockState();
        }
    }
}
