/*
 * Decodes a page listing 1 to 12 links to other guide entries and lays them out as rows under a
 * title, which defaults to "folios.links". Links whose entry is missing or not visible are dropped
 * when the page is laid out, and the remaining count fixes the reserved height. Visible entries
 * that aren't open yet are drawn muted, without a link. Lookups use the entry id before any "#",
 * while the link target keeps the full text.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.GuideEntry;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.network.chat.Component;

public record LinksPageElement(List<LinksPageElement.Link> links, Optional<String> title, String text) implements GuidePage {
    public record Link(String entry, String label) {
        /**
         * A plain string becomes a link with an empty label; encoding always writes the object
         * form.
         */
        static final Codec<Link> CODEC = Codec.either(Codec.STRING,
                RecordCodecBuilder.<Link>create(instance -> instance.group(
                        Codec.STRING.fieldOf("entry").forGetter(Link::entry),
                        Codec.STRING.optionalFieldOf("label", "").forGetter(Link::label)
                ).apply(instance, Link::new))
        ).xmap(either -> either.map(id -> new Link(id, ""), link -> link), Either::right);
    }

    public static final MapCodec<LinksPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Link.CODEC.listOf(1, 12).fieldOf("links").forGetter(LinksPageElement::links),
            Codec.STRING.optionalFieldOf("title").forGetter(LinksPageElement::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(LinksPageElement::text)
    ).apply(instance, LinksPageElement::new));


    /**
     * Each row is 20 pixels: 18 drawn and a 2-pixel gap.
     */
    private static final int ROW = 20;


    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        List<Link> shown = links.stream().filter(link -> {
            GuideEntry entry = layout.book().entry(id(link));
            return entry != null && entry.isVisible();
        }).toList();

        return layout.flow(title.orElse("folios.links"), shown.size() * ROW, text, (painter, y) -> {
            GuidePalette palette = painter.palette();
            int top = y;
            for (Link link : shown) {
                // Looked up again on every draw; a row whose entry is gone is skipped without
                // advancing top, so the rows below close the gap.
                GuideEntry entry = layout.book().entry(id(link));
                if (entry == null) continue;
                boolean open = entry.isOpen();
                // Only open entries register a link, and its result switches the row into the
                // accent highlight.
                boolean over = open && painter.link(10, top, 116, ROW - 2, "entry:" + link.entry);

                painter.fill(10, top, 126, top + ROW - 2, over ? GuidePalette.alpha(palette.accent(), 0x30)
                        : GuidePalette.alpha(palette.line(), 0x40));

                painter.fill(10, top, 12, top + ROW - 2, over ? palette.accent() : palette.line());
                entry.icon().draw(painter, 14, top + 1);

                // An entry that isn't open yet keeps its name hidden.
                Component label = link.label.isEmpty() ? entry.title() : GuideText.inline(link.label);
                if (!open) label = Component.literal("???");
                painter.text(label, 34, top + 5, over ? palette.heading() : open ? palette.text() : palette.muted());
                top += ROW;
            }
        });
    }

    private static String id(Link link) {
        // Drops any "#" suffix, so "tools#axe" is looked up as "tools".
        int hash = link.entry.indexOf('#');
        return hash < 0 ? link.entry : link.entry.substring(0, hash);
    }

    @Override
    public String searchText() {
        // Only the title and text are searchable; link labels are not included.
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }
}
