package net.lannetra.folios.internal.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Objects;

import net.lannetra.coolcatcore.api.client.item.HeldItemSwaps;
import net.lannetra.coolcatcore.api.client.registry.KeyMappingRegistry;
import net.lannetra.coolcatcore.api.event.v2.client.ClientChatEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientGuiEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientRenderEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.event.v2.common.InteractionEvents;
import net.lannetra.folios.api.FoliosBookItem;
import net.lannetra.folios.api.FoliosBooks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosStyles;
import net.lannetra.folios.api.client.page.FoliosPageElements;
import net.lannetra.folios.internal.FoliosHooks;
import net.lannetra.folios.internal.FoliosSourceData;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.lannetra.folios.internal.client.page.BuildPageElement;
import net.lannetra.folios.internal.client.page.EmptyPage;
import net.lannetra.folios.internal.client.page.EntityPageElement;
import net.lannetra.folios.internal.client.page.ImagePageElement;
import net.lannetra.folios.internal.client.page.LinksPageElement;
import net.lannetra.folios.internal.client.page.MultiblockPageElement;
import net.lannetra.folios.internal.client.page.PreviewEntities;
import net.lannetra.folios.internal.client.page.QuestPageElement;
import net.lannetra.folios.internal.client.page.RecipePageElement;
import net.lannetra.folios.internal.client.page.ScenePopups;
import net.lannetra.folios.internal.client.page.SpotlightPageElement;
import net.lannetra.folios.internal.client.page.SpreadPage;
import net.lannetra.folios.internal.client.page.StructurePageElement;
import net.lannetra.folios.internal.client.page.TextPage;
import net.lannetra.folios.internal.config.FoliosClientConfig;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.lannetra.folios.internal.mixin.client.ItemModelsAccessor;
import net.lannetra.folios.internal.mixin.client.ItemTintSourcesAccessor;
import net.lannetra.folios.internal.mixin.client.SpecialModelRenderersAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

import org.jspecify.annotations.Nullable;

public final class FoliosClient {

    /** Work deferred from a client command, run on the next client tick. */
    private static @Nullable Runnable pending;

    private FoliosClient() {}

    /**
     * Sets up the client side: page element types, book styles, the item model hooks,
     * tick and player handlers, key mappings and the client command.
     */
    public static void init() {
        // Forces the client config to load at startup.
        FoliosClientConfig.CONFIG.id();

        FoliosPageElements.register(Folios.rl("text"), TextPage.CODEC);
        FoliosPageElements.register(Folios.rl("spotlight"), SpotlightPageElement.CODEC);
        FoliosPageElements.register(Folios.rl("image"), ImagePageElement.CODEC);
        FoliosPageElements.register(Folios.rl("recipe"), RecipePageElement.CODEC);
        FoliosPageElements.register(Folios.rl("entity"), EntityPageElement.CODEC);
        FoliosPageElements.register(Folios.rl("multiblock"), MultiblockPageElement.CODEC);
        FoliosPageElements.register(Folios.rl("structure"), StructurePageElement.CODEC);
        FoliosPageElements.register(Folios.rl("build"), BuildPageElement.CODEC);
        FoliosPageElements.register(Folios.rl("links"), LinksPageElement.CODEC);

        ScenePopups.register();

        FoliosPageElements.register(Folios.rl("quest"), QuestPageElement.CODEC);
        FoliosPageElements.register(Folios.rl("empty"), EmptyPage.CODEC);
        FoliosPageElements.register(Folios.rl("spread"), SpreadPage.CODEC);

        FoliosStyles.register(FoliosStyles.SCREEN, (book, at, hand) -> {
            FoliosSession session = FoliosLibrary.session(book.id());
            if (session != null) HandheldBook.openScreen(book, session, at, hand);
        });

        FoliosStyles.register(FoliosStyles.HANDHELD, (book, at, hand) -> {
            FoliosSession session = FoliosLibrary.session(book.id());
            if (session != null) HandheldBook.open(book, session, at, hand);
        });

        // The item model, tint source and special renderer types used by guide book items.
        ItemModelsAccessor.folios$idMapper().put(FoliosBookItemModel.TYPE, FoliosBookItemModel.Unbaked.MAP_CODEC);
        ItemTintSourcesAccessor.folios$idMapper().put(FoliosCoverTint.TYPE, FoliosCoverTint.MAP_CODEC);
        SpecialModelRenderersAccessor.folios$idMapper().put(FoliosCoverText.TYPE, FoliosCoverText.Unbaked.MAP_CODEC);

        FoliosHooks.opener = (book, hand) -> open(book, null, hand);
        HeldItemSwaps.quiet(FoliosRegistry.READING);
        // Two of our books count as the same held item if they are the same item for the same book.
        HeldItemSwaps.register((shown, next) ->
                shown.getItem() instanceof FoliosBookItem && next.is(shown.getItem()) && Objects.equals(FoliosBooks.bookOf(shown), FoliosBooks.bookOf(next)));

        FoliosHooks.names = id -> {
            FoliosBook book = FoliosLibrary.book(id);
            return book != null ? book.title() : FoliosHooks.defaultName(id);
        };
        FoliosHooks.credits = FoliosLibrary::credit;

        ClientTickEvents.END.register(ObtainedItems::tick);
        // Per-tick client work: deferred commands, recipe and structure syncing, previews,
        // the build guide, quests and shared books.
        ClientTickEvents.END.register(minecraft -> {
            if (pending != null) {
                Runnable run = pending;
                pending = null;
                run.run();
            }
            FoliosRecipes.tick();
            FoliosStructures.tick();
            // Advances the clock every tick so time spent paused is accounted for.
            FoliosClock.millis();
            if (!FoliosClock.paused()) PreviewEntities.tick();
            BuildGuide.tick(minecraft);
            // Once a second is often enough.
            if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) Celebrations.check();
            if (!FoliosClock.paused()) HandheldBook.tick();
            ClientQuests.tick(minecraft);
            SharedBooks.tick();
        });

        // Mirrors the local player's synced progress into the client.
        FoliosRegistry.PLAYER_PROGRESS.onChange((holder, old, now) -> {
            if (holder.isClientSide() && holder.owner() == Minecraft.getInstance().player)
                FoliosMemory.synced(now);
        });

        // Passes the local player's synced quests on to the client quest state.
        FoliosRegistry.PLAYER_QUESTS.onChange((holder, old, now) -> {
            if (holder.isClientSide() && holder.owner() == Minecraft.getInstance().player)
                ClientQuests.synced(old, now);
        });
        // Leaving a world clears all per-world client state.
        ClientPlayerEvents.LEAVE.register(player -> {
            FoliosMemory.forget();
            FoliosRecipes.clear();
            FoliosStructures.clear();
            FoliosProgress.reset();
            FoliosSourceData.forget();
            ClientQuests.forget();
            HandheldBook.drop();
            SharedBooks.clear();
            BuildGuide.stop();
        });

        // A main-hand use on the client is offered to the build guide first; if it takes it,
        // the use fails.
        InteractionEvents.USE_ITEM.register((player, hand) -> player.level().isClientSide()
                && hand == InteractionHand.MAIN_HAND && BuildGuide.onUse(player.isShiftKeyDown()) ? InteractionResult.FAIL : InteractionResult.PASS);
        InteractionEvents.USE_BLOCK.register((player, hand, hit) -> player.level().isClientSide()
                && hand == InteractionHand.MAIN_HAND && BuildGuide.onUse(player.isShiftKeyDown()) ? InteractionResult.FAIL : InteractionResult.PASS);
        ClientGuiEvents.RENDER_HUD.register((graphics, delta) -> BuildGuide.hud(graphics));
        ClientRenderEvents.AFTER_LEVEL.register(BuildGuide::render);
        // Mention tokens in received chat show as chips.
        ClientChatEvents.RECEIVE.register(FoliosMentions::decorate);

        KeyMappingRegistry.register(FoliosMentions.KEY);
        KeyMappingRegistry.register(BookLookup.KEY);
        ClientTickEvents.END.register(BookLookup::tick);

        // Client commands: /folios mention <page> and /folios guide <book>.
        ClientCommandEvents.REGISTER.register((dispatcher, context) -> dispatcher.register((LiteralArgumentBuilder) LiteralArgumentBuilder.literal("folios")
                .then(LiteralArgumentBuilder.literal("mention")
                        .then(RequiredArgumentBuilder.argument("page", StringArgumentType.greedyString())
                                // Deferred to the next tick; see pending.
                                .executes(ctx -> {
                                    String page = StringArgumentType.getString(ctx, "page");
                                    pending = () -> {
                                        if (!FoliosMentions.open(page))
                                            ClientCommandEvents.sendError(Component
                                                    .translatableWithFallback("folios.mention.closed", "You can't open that page"));
                                    };
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.literal("guide")
                        // The id contains a colon, so it is read as greedy text.
                        .then(RequiredArgumentBuilder.argument("book", StringArgumentType.greedyString())
                                // Suggests the ids of all known books.
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        FoliosLibrary.books().keySet().stream().map(Identifier::toString), builder))
                                .executes(ctx -> {
                                    Identifier id = Identifier.tryParse(StringArgumentType.getString(ctx, "book"));
                                    if (id == null || FoliosLibrary.book(id) == null) {
                                        ClientCommandEvents.sendError(Component.literal("No guide book with that id"));
                                        return 0;
                                    }
                                    // Opened on the next client tick rather than from inside the command.
                                    pending = () -> open(id, null, null);
                                    return 1;
                                })))));
    }

    /**
     * Opens a guide book, optionally at a named entry.
     *
     * @param id the book to open
     * @param entry the entry to open at, or null for the book's default place
     * @param hand the hand holding the book, if any
     * @return false if the book is unknown or the entry cannot be resolved
     */
    public static boolean open(Identifier id, @Nullable String entry, @Nullable InteractionHand hand) {
        FoliosBook book = FoliosLibrary.book(id);
        if (book == null) {
            Folios.LOGGER.warn("There is no guide book {}", id);
            return false;
        }
        FoliosBook.Location at = null;
        if (entry != null) {
            FoliosSession session = FoliosLibrary.session(id);
            FoliosSession.Target target = session != null ? session.resolve(entry) : null;
            if (target == null || target.entry() == null) return false;
            at = session.location(target.entry(), target.page());
        }
        return open(book, at, hand);
    }

    /**
     * Opens a guide book at a given place.
     *
     * @param book the kind of guide to open
     * @param at the place inside it
     */
    public static boolean open(Identifier book, FoliosBook.@Nullable Location at) {
        FoliosBook held = FoliosLibrary.book(book);
        return held != null && open(held, at, null);
    }

    /**
     * Opens a guide book with the style it names, falling back to the screen style when
     * nothing provides that style.
     */
    private static boolean open(FoliosBook book, FoliosBook.@Nullable Location at, @Nullable InteractionHand hand) {
        Identifier id = book.id();
        FoliosStyles.Style style = FoliosStyles.get(book.style());
        if (style == null) {
            Folios.LOGGER.warn("The guide book {} has the style {}, which nothing provides; showing it as a screen", id, book.style());
            style = FoliosStyles.get(FoliosStyles.SCREEN);
        }
        if (style == null) return false;
        style.open(book, at, hand);
        return true;
    }
}
