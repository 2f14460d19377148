package net.lannetra.folios.internal.client.page;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.network.chat.Component;

/**
 * A curated list of links to book entries, shown by icon and name in the
 * given order.
 *
 * <p>Entries the reader has not unlocked appear redacted, and clicking one does
 * nothing.
 *
 * @param links the linked entries, in the order they appear
 * @param title optional heading above the list
 * @param text  optional blurb under it
 */
public record LinksPageElement(List<Link> links, Optional<String> title, String text) implements FoliosPageElement {
    public record Link(String entry, String label) {
        /** Either a bare entry id, or an object carrying its id and an optional label. */
        static final Codec<Link> CODEC = Codec.either(
                        Codec.STRING,
                        RecordCodecBuilder.<Link>create(instance -> instance.group(
                                Codec.STRING.fieldOf("entry").forGetter(Link::entry),
                                FoliosText.CODEC.optionalFieldOf("label", "").forGetter(Link::label)
                        ).apply(instance, Link::new))
                )
                .xmap(either -> either.map(id -> new Link(id, ""), link -> link), Either::right);
    }

    public static final MapCodec<LinksPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Link.CODEC.listOf(1, 12).fieldOf("links").forGetter(LinksPageElement::links),
            FoliosText.CODEC.optionalFieldOf("title").forGetter(LinksPageElement::title),
            FoliosText.CODEC.optionalFieldOf("text", "").forGetter(LinksPageElement::text)
    ).apply(instance, LinksPageElement::new));

    /** The vertical space one link occupies. */
    private static final int ROW = 20;

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        // Links to hidden or missing entries drop out of the table entirely.
        List<Link> shown = links.stream()
                .filter(link -> {
                    FoliosEntry entry = layout.book().entry(id(link));
                    return entry != null && entry.isVisible();
                })
                .toList();

        return layout.flow(title.orElse("folios.links"), shown.size() * ROW, text, (painter, y) -> {
            FoliosPalette palette = painter.palette();
            int top = y;
            for (Link link : shown) {
                FoliosEntry entry = layout.book().entry(id(link));
                if (entry == null) continue;

                boolean open = entry.isOpen();
                boolean over = open && painter.link(12, top, painter.contentRight() - 12, ROW - 2, "entry:" + link.entry);

                painter.fill(12, top, painter.contentRight(), top + ROW - 2, over ? FoliosPalette.alpha(palette.accent(), 48) : FoliosPalette.alpha(palette.line(), 64));
                painter.fill(12, top, 14, top + ROW - 2, over ? palette.accent() : palette.line());

                entry.icon().draw(painter, 16, top + 1);
                Component label = link.label.isEmpty() ? entry.title() : FoliosText.inline(link.label);
                if (!open) label = Component.literal("???");
                painter.text(label, 36, top + 5, over ? palette.heading() : open ? palette.text() : palette.muted());

                top += ROW;
            }
        });
    }

    /** The entry id with any anchor after {@code #} removed. */
    private static String id(Link link) {
        int hash = link.entry.indexOf('#');
        return hash < 0 ? link.entry : link.entry.substring(0, hash);
    }

    @Override
    public String searchText() {
        return FoliosText.resolve(title.orElse("")) + " " + FoliosText.resolve(text);
    }
}
