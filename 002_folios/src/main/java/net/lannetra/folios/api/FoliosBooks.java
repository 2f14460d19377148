package net.lannetra.folios.api;

import net.lannetra.folios.internal.FoliosNetwork;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/**
 * Book stacks: the default item is {@link FoliosRegistry#BOOK_ITEM}, and stacks carry the
 * book id in {@link FoliosRegistry#GUIDE_BOOK}.
 */
public final class FoliosBooks {
    private FoliosBooks() {}

    public static ItemStack createStack(Identifier book) {
        return createStack(FoliosRegistry.BOOK_ITEM.get(), book);
    }

    /* Parses the book id from text. */
    public static ItemStack createStack(String book) {
        return createStack(Identifier.parse(book));
    }

    /** @param item The item to put the book id on. */
    public static ItemStack createStack(ItemLike item, Identifier book) {
        ItemStack stack = new ItemStack(item);
        stack.set(FoliosRegistry.GUIDE_BOOK.get(), book);
        return stack;
    }

    /** The book a stack presents, or {@code null} for an empty stack or one without a book. */
    @Nullable
    public static Identifier bookOf(ItemStack stack) {
        if (stack.isEmpty()) return null;
        return stack.getItem() instanceof FoliosBookItem item
                ? item.book(stack) : stack.get(FoliosRegistry.GUIDE_BOOK.get());
    }

    /** Opens the book on the player's client. */
    public static void open(ServerPlayer player, Identifier book) { open(player, book, null); }

    public static void open(ServerPlayer player, Identifier book, @Nullable String entry) {
        FoliosNetwork.open(player, book, entry);
    }
}
