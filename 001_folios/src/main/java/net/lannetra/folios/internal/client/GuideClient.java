/*
 * Wires the guide extension into the client. init registers the page codecs, the two built-in open
 * styles, and the codecs for the book's item model, tint source and cover text. It also sets the
 * hook lambdas the core calls, the tick, leave, use and HUD handlers, and a client command.
 * Opening a guide always goes through open: it finds the book in GuideLibrary, may resolve an
 * entry to a location through the book's session, and hands the result to the registered style.
 * The only state kept here is pending, a single deferred open that the command sets and the next
 * end-of-tick runs and clears.
 */
package net.lannetra.folios.internal.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Objects;

import net.lannetra.coolcatcore.api.client.item.HeldItemSwaps;
import net.lannetra.coolcatcore.api.event.v2.client.ClientCommandEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientGuiEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientPlayerEvents;
import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;
import net.lannetra.coolcatcore.api.event.v2.common.InteractionEvents;
import net.lannetra.folios.api.GuideBookItem;
import net.lannetra.folios.api.GuideBooks;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.api.client.GuideStyles;
import net.lannetra.folios.api.client.page.GuidePageTypes;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.GuideHooks;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.handheld.SharedBooks;
import net.lannetra.folios.internal.client.page.BuildPageElement;
import net.lannetra.folios.internal.client.page.EmptyPage;
import net.lannetra.folios.internal.client.page.EntityPageElement;
import net.lannetra.folios.internal.client.page.ImagePageElement;
import net.lannetra.folios.internal.client.page.LinksPageElement;
import net.lannetra.folios.internal.client.page.MultiblockPageElement;
import net.lannetra.folios.internal.client.page.QuestPageElement;
import net.lannetra.folios.internal.client.page.RecipePageElement;
import net.lannetra.folios.internal.client.page.SpotlightPageElement;
import net.lannetra.folios.internal.client.page.SpreadPage;
import net.lannetra.folios.internal.client.page.StructurePageElement;
import net.lannetra.folios.internal.client.page.TextPage;
import net.lannetra.folios.internal.config.FoliosClientConfig;
import net.lannetra.folios.internal.core.Folios;
import net.lannetra.folios.internal.core.GuideRegistry;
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

/**
 * The guide extension's client initializer.
 */
public final class GuideClient {
    /**
     * Holds at most one deferred action; a second command issued before the next tick replaces the
     * first, so only the latest open runs.
     */
    private static @Nullable Runnable pending;
    private GuideClient() {}

    public static void init() {
        // Reading the static CONFIG field makes the JVM initialize FoliosClientConfig here at
        // client start rather than on its first later use.
        FoliosClientConfig.CONFIG.id();

        // Page types and the openers of the built-in styles.
        GuidePageTypes.register(Folios.rl("text"), TextPage.CODEC);
        GuidePageTypes.register(Folios.rl("spotlight"), SpotlightPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("image"), ImagePageElement.CODEC);
        GuidePageTypes.register(Folios.rl("recipe"), RecipePageElement.CODEC);
        GuidePageTypes.register(Folios.rl("entity"), EntityPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("multiblock"), MultiblockPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("structure"), StructurePageElement.CODEC);
        GuidePageTypes.register(Folios.rl("build"), BuildPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("links"), LinksPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("quest"), QuestPageElement.CODEC);
        GuidePageTypes.register(Folios.rl("empty"), EmptyPage.CODEC);
        GuidePageTypes.register(Folios.rl("spread"), SpreadPage.CODEC);

        // Both built-in styles look up the book's session at open time and do nothing when
        // GuideLibrary has none, so such an open is dropped without a message.
        GuideStyles.register(GuideStyles.SCREEN, (book, at, hand) -> {
            var session = GuideLibrary.session(book.id());
            if (session != null) HandheldBook.openScreen(book, session, at, hand);
        });
        GuideStyles.register(GuideStyles.HANDHELD, (book, at, hand) -> {
            var session = GuideLibrary.session(book.id());
            if (session != null) HandheldBook.open(book, session, at, hand);
        });

        // Item model, tint source and cover text types of the book.
        ItemModelsAccessor.folios$idMapper().put(GuideBookItemModel.TYPE, GuideBookItemModel.Unbaked.MAP_CODEC);
        ItemTintSourcesAccessor.folios$idMapper().put(GuideCoverTint.TYPE, GuideCoverTint.MAP_CODEC);
        SpecialModelRenderersAccessor.folios$idMapper().put(GuideCoverText.TYPE, GuideCoverText.Unbaked.MAP_CODEC);

        // Hooks the core calls back into.
        GuideHooks.opener = (book, hand) -> open(book, null, hand);
        HeldItemSwaps.quiet(GuideRegistry.READING);
        // Two stacks of the same guide book count as the same held item.
        HeldItemSwaps.register((shown, next) -> shown.getItem() instanceof GuideBookItem
                && next.is(shown.getItem()) && Objects.equals(GuideBooks.bookOf(shown), GuideBooks.bookOf(next)));
        // A book that GuideLibrary has loaded is named by its title; an unknown id falls back to
        // the core's default name.
        GuideHooks.names = id -> {
            var book = GuideLibrary.book(id);
            return book != null ? book.title() : GuideHooks.defaultName(id);
        };
        // The loaded guide's author, falling back to the default.
        GuideHooks.authors = id -> {
            var author = GuideLibrary.author(id);
            return author != null ? GuideText.inline(author) : GuideHooks.defaultAuthor(id);
        };

        // Runs the pending open first, then advances each client system. The celebration check
        // runs only while a player exists and only when its tickCount is a multiple of 20: at tick
        // 40 it runs, at tick 41 it does not.
        ClientTickEvents.END.register(minecraft -> {
            if (pending != null) { var run = pending; pending = null; run.run(); }
            GuideRecipes.tick();
            GuideStructures.tick();
            BuildGuide.tick(minecraft);
            if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) Celebrations.check();
            HandheldBook.tick();
            SharedBooks.tick();
        });
        // Keeps the local memory in step with our own player's synced progress.
        GuideRegistry.PLAYER_PROGRESS.onChange((holder, old, now) -> {
            // Only the client-side holder owned by the local player updates memory; progress
            // synced for other players seen by this client is ignored.
            if (holder.isClientSide() && holder.owner() == Minecraft.getInstance().player)
                GuideMemory.synced(now);
        });
        // Clears every client-side guide cache and session on leaving, so state from one world or
        // server is not carried into the next.
        ClientPlayerEvents.LEAVE.register(player -> {
            GuideMemory.forget();
            GuideRecipes.clear();
            GuideStructures.clear();
            GuideProgress.reset();
            HandheldBook.drop();
            SharedBooks.clear();
            BuildGuide.stop();
        });
        // Only main-hand uses reach BuildGuide.onUse, because && short-circuits. When onUse claims
        // the click, given the sneak state, FAIL stops normal handling; otherwise PASS lets it
        // continue.
        InteractionEvents.USE_ITEM.register((player, hand) ->
                player.level().isClientSide() && hand == InteractionHand.MAIN_HAND && BuildGuide.onUse(player.isShiftKeyDown())
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        // Same rule as item use, applied to clicks on blocks.
        InteractionEvents.USE_BLOCK.register((player, hand, hit) ->
                player.level().isClientSide() && hand == InteractionHand.MAIN_HAND && BuildGuide.onUse(player.isShiftKeyDown())
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        ClientGuiEvents.RENDER_HUD.register((graphics, delta) -> BuildGuide.hud(graphics));

        // Client command that opens a guide by its id.
        ClientCommandEvents.REGISTER.register((dispatcher, context) -> dispatcher.register(
                (LiteralArgumentBuilder) LiteralArgumentBuilder.literal("folios").then(LiteralArgumentBuilder.literal("guide").then(
                        RequiredArgumentBuilder.argument("book", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        GuideLibrary.books().keySet().stream().map(Identifier::toString), builder))
                                .executes(ctx -> {
                                    // tryParse yields null on a malformed id, so malformed and
                                    // unknown ids get the same error and a result of 0.
                                    var id = Identifier.tryParse(StringArgumentType.getString(ctx, "book"));
                                    if (id == null || GuideLibrary.book(id) == null) {
                                        ClientCommandEvents.sendError(Component.literal("No guide book with that id"));
                                        return 0;
                                    }
                                    // The open is deferred to the next end-of-tick through pending
                                    // instead of running inside command execution.
                                    pending = () -> open(id, null, null);
                                    return 1;
                                })
                ))
        ));
    }

    /**
     * Opens a guide in the style it names, falling back to the screen style.
     */
    public static boolean open(Identifier id, @Nullable String entry, @Nullable InteractionHand hand) {
        // Returns false when the book is unknown (logged), when a given entry does not resolve, or
        // when no style exists even after the fallback. It returns true once a style's open is
        // called, even if that style then finds no session and does nothing.
        var book = GuideLibrary.book(id);
        if (book == null) { Folios.LOGGER.warn("There is no guide book {}", id); return false; }
        GuideBook.Location at = null;
        if (entry != null) {
            var session = GuideLibrary.session(id);
            var target = session != null ? session.resolve(entry) : null;
            // A target without an entry fails the open without logging; session cannot be null on
            // the next line, since a null session leaves target null and returns here.
            if (target == null || target.entry() == null) return false;
            at = session.location(target.entry(), target.page());
        }
        GuideStyles.Style style = GuideStyles.get(book.style());
        if (style == null) {
            Folios.LOGGER.warn("The guide book {} has the style {}, which nothing provides; showing it as a screen", id, book.style());
            style = GuideStyles.get(GuideStyles.SCREEN);
        }
        // Reached only if the SCREEN style is not registered either.
        if (style == null) return false;
        style.open(book, at, hand);
        return true;
    }
}
