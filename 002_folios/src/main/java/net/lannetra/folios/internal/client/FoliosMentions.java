/*
 * Turns [[book|entry|page]] tokens in received chat into styled chips, and writes such tokens for
 * the page being read. decorate is the entry point for incoming messages. copy rebuilds the
 * component tree, splitting literal text around each match and recursing into translatable
 * arguments and siblings. shown checks each token against FoliosLibrary. It returns either an
 * accent-colored chip whose click runs "/folios mention <book> <entry|-> <page>", or a gray
 * scrambled chip. open parses that same three-part argument and re-applies the entry and page
 * checks before calling FoliosClient.open.
 */
package net.lannetra.folios.internal.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Mentions of book pages in chat: a plain [[book:id|entry|page]] token in a
 * message becomes a clickable chip that opens that page.
 * <p>
 * What a token shows is decided client-side, from the reader's own books and
 * unlocks. A mention of a book the reader lacks, or of a page not yet
 * unlocked, renders as a gray, obfuscated chip with a hover explaining why.
 **/
public final class FoliosMentions {
    /** M by default -- mention the page you're on **/
    public static final KeyMapping KEY = new KeyMapping(
            "key.folios.mention", GLFW.GLFW_KEY_M, KeyMapping.Category.MULTIPLAYER);

    /** The token grammar: [[book|entry|page]] **/
    private static final Pattern TOKEN = Pattern.compile(
            "\\[\\[([a-z0-9_.-]+:[a-z0-9_./-]+)\\|([a-z0-9_./-]*)\\|(\\d{1,4})]]");

    private FoliosMentions() {}

    /**
     * The token naming where you are reading -- empty entry for a cover
     **/
    public static String token(Identifier book, FoliosBook.@Nullable Location at) {
        // With a null location the token is [[book||0]]. The grammar accepts this because the
        // entry group may be empty, and shown then treats it as the book's cover.
        return "[[" + book + "|" + (at != null ? at.entry() : "") + "|" + (at != null ? at.page() : 0) + "]]";
    }

    /** Opens chat with the token already typed in it **/
    public static void mention(Identifier book, FoliosBook.@Nullable Location at) {
        // The trailing space leaves the cursor after the token, ready for the rest of the message.
        Minecraft.getInstance().gui.setScreen(new ChatScreen(token(book, at) + " ", false));
    }

    /** Swaps every token in a received message for a chip -- or a scramble **/
    public static Component decorate(Component message) {
        // getString flattens the whole tree, so a message with no "[[" anywhere is returned as the
        // same object without being copied.
        if (!message.getString().contains("[["))
            return message;

        return copy(message);
    }

    private static MutableComponent copy(Component component) {
        ComponentContents contents = component.getContents();
        MutableComponent out;

        // Only literal text is split. The find() check up front sends literals without a token
        // down the last branch, which recreates them unchanged.
        if (contents instanceof PlainTextContents.LiteralContents plain && TOKEN.matcher(plain.text()).find()) {
            out = Component.empty();
            Matcher matcher = TOKEN.matcher(plain.text());
            int at = 0;

            while (matcher.find()) {
                // Text around each match is kept as its own literal, so "see [[a:b|c|2]] now"
                // becomes "see ", a chip, and " now".
                if (matcher.start() > at)
                    out.append(Component.literal(plain.text().substring(at, matcher.start())));

                // The regex can accept text that tryParse still rejects; such a token is kept as
                // its raw text. Group 3 has at most four digits, so parseInt stays within 0..9999.
                Identifier book = Identifier.tryParse(matcher.group(1));
                out.append(book != null ? shown(book, matcher.group(2), Integer.parseInt(matcher.group(3)))
                        : Component.literal(matcher.group()));
                at = matcher.end();
            }

            if (at < plain.text().length())
                out.append(Component.literal(plain.text().substring(at)));
        } else if (contents instanceof TranslatableContents translatable) {
            // The arguments are cloned so the received component's array is left as it was. String
            // arguments are rebuilt only if they contain "[["; other objects are kept as they are.
            Object[] arguments = translatable.getArgs().clone();

            for (int i = 0; i < arguments.length; i++)
                if (arguments[i] instanceof Component nested)
                    arguments[i] = copy(nested);
                else if (arguments[i] instanceof String string && string.contains("[["))
                    arguments[i] = copy(Component.literal(string));

            out = translatable.getFallback() != null
                    ? Component.translatableWithFallback(translatable.getKey(), translatable.getFallback(), arguments)
                    : Component.translatable(translatable.getKey(), arguments);
        } else {
            out = MutableComponent.create(contents);
        }

        // The source node's style is put on the new node. Chips keep their own style, and the
        // container's style applies around them.
        out.setStyle(component.getStyle());

        // Siblings are copied recursively, so tokens at any depth are found.
        for (Component sibling : component.getSiblings())
            out.append(copy(sibling));

        return out;
    }

    private static Component shown(Identifier bookId, String entryId, int page) {
        FoliosBook book = FoliosLibrary.book(bookId);
        if (book == null)
            return scrambled(Component.translatableWithFallback(
                    "folios.mention.no_book", "A page of a book you don't have"));

        // An empty entry id names the cover, so the entry checks below are skipped.
        FoliosEntry entry = entryId.isEmpty() ? null : book.entry(entryId);
        // The entry must exist and be open, the page index must fall within its pages, and that
        // page's lock must be open. A negative page cannot occur because the regex admits digits
        // only.
        if (!entryId.isEmpty() && (entry == null || !entry.isOpen()
                || page >= entry.pages().size() || !entry.pages().get(page).lock().isOpen()))
            return scrambled(Component.translatableWithFallback(
                    "folios.mention.locked", "A page you haven't found yet"));

        MutableComponent name = Component.empty().append(FoliosText.inline(book.name()));
        if (entry != null) {
            name.append(Component.literal(" › ")).append(entry.title());

            FoliosSession session = FoliosLibrary.session(bookId);
            if (session != null) {
                // The number is appended only when pageOf gives more than zero, and it is shown
                // one higher: 4 displays as "p. 5".
                int laid = session.pageOf(new FoliosBook.Location(entryId, page));
                if (laid > 0)
                    name.append(Component.translatableWithFallback("folios.mention.page", ", p. %s", laid + 1));
            }
        }

        Component tooltip = Component.translatableWithFallback("folios.mention.open", "Open it in the book");
        return Component.literal("[").append(name).append("]")
                .withStyle(Style.EMPTY.withColor(book.accent()).withUnderlined(true)
                        .withHoverEvent(new HoverEvent.ShowText(tooltip))
                        .withClickEvent(new ClickEvent.RunCommand("/folios mention " + bookId + " "
                                + (entryId.isEmpty() ? "-" : entryId) + " " + page)));
    }

    private static Component scrambled(Component why) {
        return Component.literal("[")
                .append(Component.literal("Folios hidden page").withStyle(ChatFormatting.OBFUSCATED))
                .append("]")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)
                        .withHoverEvent(new HoverEvent.ShowText(why)));
    }

    /** Opens the named spot, client-local, re-checking the gates -- the command's mirror **/
    public static boolean open(String written) {
        // Exactly three whitespace-separated parts are required, for example "folios:guide intro
        // 2".
        String[] parts = written.strip().split("\\s+");
        if (parts.length != 3)
            return false;

        Identifier bookId = Identifier.tryParse(parts[0]);
        FoliosBook book = bookId != null ? FoliosLibrary.book(bookId) : null;

        if (book == null)
            return false;

        // For the cover, the page part is ignored and never parsed.
        if (parts[1].equals("-"))
            return FoliosClient.open(bookId, (FoliosBook.Location) null);

        FoliosEntry entry = book.entry(parts[1]);
        int page;

        try {
            page = Integer.parseInt(parts[2]);
        } catch (NumberFormatException exception) {
            return false;
        }

        // These are the same gates as in shown, plus a page < 0 check, since typed input such as
        // "-1" parses to a negative number.
        if (entry == null || !entry.isOpen() || page < 0 || page >= entry.pages().size()
                || !entry.pages().get(page).lock().isOpen())
            return false;

        return FoliosClient.open(bookId, new FoliosBook.Location(parts[1], page));
    }
}
