package net.lannetra.folios.api;

import net.lannetra.folios.internal.GuideNetwork;
import net.lannetra.folios.internal.core.GuideRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/** Building guidebook stacks, and reading which book one names.
 *
 * <p>A book stack is an item with a {@link GuideRegistry#GUIDE_BOOK guide_book} component
 * naming the book, by default the {@link GuideRegistry#BOOK_ITEM book item}.
 */
public final class GuideBooks {
    private GuideBooks() {}

    /** A {@link GuideRegistry#BOOK_ITEM guide_book} stack naming {@code book}. */
    public static ItemStack createStack(Identifier book) {
        return createStack(GuideRegistry.BOOK_ITEM.get(), book);
    }

    /** A {@link GuideRegistry#BOOK_ITEM guide_book} stack naming {@code book}, parsing the id. */
    public static ItemStack createStack(String book) {
        return createStack(Identifier.parse(book));
    }

    /** {@code item} stacked with the {@link GuideRegistry#GUIDE_BOOK guide_book} component naming {@code book}. */
    public static ItemStack createStack(ItemLike item, Identifier book) {
        ItemStack stack = new ItemStack(item);
        stack.set(GuideRegistry.GUIDE_BOOK.get(), book);
        return stack;
    }

    /** The book {@code stack} opens, or {@code null} if it names none. */
    public static @Nullable Identifier bookOf(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(GuideRegistry.GUIDE_BOOK.get());
    }

    /** Opens {@code book} for {@code player}. */
    public static void open(ServerPlayer player, Identifier book) {
        open(player, book, null);
    }

    /** Opens {@code book} for {@code player}, at {@code entry}. */
    public static void open(ServerPlayer player, Identifier book, @Nullable String entry) {
        GuideNetwork.open(player, book, entry);
    }
}
