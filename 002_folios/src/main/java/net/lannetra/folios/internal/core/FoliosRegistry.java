/*
 * Declares Folios' data component types, its book item and its attachments as static entries on
 * three registries, then hands them over through register(). Calling register() first initializes
 * this class, which creates every entry before any registry is submitted. A player's progress is a
 * map from guide id to FoliosRecord, kept beside a PlayerQuests value. Both player attachments use
 * SELF sync and are marked copyOnDeath. Each book holds a single FoliosRecord with no sync
 * setting.
 */
package net.lannetra.folios.internal.core;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.lannetra.coolcatcore.api.attachment.Attachment;
import net.lannetra.coolcatcore.api.attachment.AttachmentRegistry;
import net.lannetra.coolcatcore.api.attachment.SyncPolicy;
import net.lannetra.coolcatcore.api.registry.DeferredRegister;
import net.lannetra.coolcatcore.api.registry.RegistryEntry;
import net.lannetra.folios.api.FoliosBookItem;
import net.lannetra.folios.internal.FoliosRecord;
import net.lannetra.folios.internal.quest.PlayerQuests;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public final class FoliosRegistry {
    /**
     * Both deferred registers use the folios namespace, so the name guide_book here and in ITEMS
     * gives two separate ids in two different registries.
     */
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Folios.MOD_ID, Registries.DATA_COMPONENT_TYPE);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Folios.MOD_ID, Registries.ITEM);

    /** Which guide this book carries. */
    public static final RegistryEntry<DataComponentType<Identifier>> GUIDE_BOOK = COMPONENTS.register("guide_book", () ->
            DataComponentType.<Identifier>builder().persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC).build());

    /** Marks the book the player is reading in. */
    public static final RegistryEntry<DataComponentType<Unit>> READING = COMPONENTS.register("guide_reading", () ->
            DataComponentType.<Unit>builder().persistent(Unit.CODEC).networkSynchronized(Unit.STREAM_CODEC).ignoreSwapAnimation().build());

    /**
     * Player progress defaults to an empty Map.of(), quests to PlayerQuests.EMPTY, and book
     * progress to FoliosRecord.EMPTY.
     */
    private static final AttachmentRegistry ATTACHMENTS = AttachmentRegistry.create(Folios.MOD_ID);

    /** The player's reading progress, by guide. */
    public static final Attachment<Map<Identifier, FoliosRecord>> PLAYER_PROGRESS = ATTACHMENTS
            .builder("progress", Codec.unboundedMap(Identifier.CODEC, FoliosRecord.CODEC), Map.of())
            .sync(SyncPolicy.SELF)
            .copyOnDeath()
            .build();

    /** Where the player stands with each quest. See {@link PlayerQuests}. */
    public static final Attachment<PlayerQuests> PLAYER_QUESTS = ATTACHMENTS
            .builder("quests", PlayerQuests.CODEC, PlayerQuests.EMPTY)
            .sync(SyncPolicy.SELF)
            .copyOnDeath()
            .build();

    /** The progress recorded for a particular book. */
    public static final Attachment<FoliosRecord> BOOK_PROGRESS = ATTACHMENTS
            .builder("book_progress", FoliosRecord.CODEC, FoliosRecord.EMPTY)
            .build();

    /**
     * The key passed to setId, folios:guide_book built by rl, has to match the name this entry is
     * registered under.
     */
    public static final RegistryEntry<FoliosBookItem> BOOK_ITEM = ITEMS.register("guide_book", () ->
            new FoliosBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
                    .setId(ResourceKey.create(Registries.ITEM, Folios.rl("guide_book")))));

    private FoliosRegistry() {}

    /**
     * Package-private and called from FoliosConstructor.onConstructMod; it submits components,
     * then items, then attachments.
     */
    static void register() {
        COMPONENTS.register();
        ITEMS.register();
        ATTACHMENTS.register();
    }
}
