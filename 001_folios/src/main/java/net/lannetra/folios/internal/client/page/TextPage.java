package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.GuideObjective;
import net.lannetra.folios.api.client.page.GuideIcon;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePageTypes;
import net.lannetra.folios.api.client.page.GuideStack;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.util.ExtraCodecs;

/// A page of text, with other pages laid inside it as [elements][GuidePageTypes].
///
/// Each element is captured as the flows it would lay out as a page of its own, and those are set
/// into this page's one column together with the text.
public record TextPage(
    Optional<String> title,
    String text,
    List<GuidePage> elements
) implements GuidePage {
    private static final Codec<GuidePage> ELEMENT = ExtraCodecs.JSON
        .comapFlatMap(TextPage::element, page -> new JsonObject());

    public static final MapCodec<TextPage> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Codec.STRING.optionalFieldOf("title").forGetter(TextPage::title),
        Codec.STRING.optionalFieldOf("text", "").forGetter(TextPage::text),
        ELEMENT.listOf(0, 64).optionalFieldOf("elements", List.of()).forGetter(TextPage::elements)
    ).apply(inst, TextPage::new));

    /// Space between two pieces in the column.
    private static final int GAP = 6;

    /// One element, as the type it names says — or, on its own, words.
    ///
    /// A bare string is read as a text element; an object with no type is one too.
    private static DataResult<GuidePage> element(JsonElement source) {
        final JsonObject json;
        if (source.isJsonPrimitive()) {
            json = new JsonObject();
            json.addProperty("text", source.getAsString());
        } else if (source.isJsonObject()) {
            json = source.getAsJsonObject();
        } else {
            return DataResult.error(() -> "an element is an object with a type, or a string of text");
        }

        var id = GuidePageTypes.id(json.has("type") ? json.get("type").getAsString() : "text");
        var codec = GuidePageTypes.get(id);
        if (codec == null) {
            return DataResult.error(() -> "no element type " + id);
        }
        return codec.codec().parse(JsonOps.INSTANCE, json).flatMap(page -> {
            if (page.spread()) {
                return DataResult.error(() -> "a spread is a page of its own, not an element");
            }
            // Only one level deep: an element can't hold elements of its own.
            if (page instanceof TextPage text && !text.elements.isEmpty()) {
                return DataResult.error(() -> "an element can't have elements of its own");
            }
            return DataResult.success(page);
        });
    }

    @Override
    public List<Laid> lay(GuideLayout layout) {
        if (elements.isEmpty()) {
            return layout.flow(title.orElse(null), 0, text, null);
        }

        // The words are not wrapped yet: where they fall depends on the pieces around them, so
        // everything is collected first and set into pages afterwards.
        var pieces = new ArrayList<Piece>();
        if (!text.isEmpty()) pieces.add(new Words(layout.text(text)));

        // The title icon is switched off while the elements are captured, and restored after.
        var icon = layout.titleIcon();
        layout.titleIcon(GuideIcon.NONE);
        for (var element : elements) {
            var pages = layout.capture(element);
            if (pages.isEmpty())
                Folios.LOGGER.warn("A page's element ({}) lays itself out in a way an element can't be",
                    element.getClass().getSimpleName());
            for (var captured : pages) {
                if (captured.title() != null && !captured.title().isEmpty()) {
                    final String caption = captured.title();
                    pieces.add(new Fixed(18,
                        (painter, y) -> GuideLayout.title(painter, GuideText.inline(caption), y)));
                }
                if (captured.part() != null && captured.reserved() > 0) {
                    pieces.add(new Fixed(captured.reserved(), captured.part()));
                }
                if (captured.text() != null && !captured.text().isEmpty()) {
                    pieces.add(new Words(layout.text(captured.text())));
                }
            }
        }
        layout.titleIcon(icon);
        return set(title, icon, pieces);
    }

    private sealed interface Piece permits Fixed, Words {
    }

    private record Fixed(int height, GuidePage.Part part) implements Piece {
    }

    private record Words(GuideText text) implements Piece {
    }

    /// A part, and the height it is drawn at on its page.
    private record Placed(int y, GuidePage.Part part) {
    }

    /// Sets the pieces into one column, a page at a time, starting a new page where a piece
    /// doesn't fit.
    private static List<Laid> set(Optional<String> title, GuideIcon icon, List<Piece> pieces) {
        var pages = new ArrayList<List<Placed>>();
        var page = new ArrayList<Placed>();
        pages.add(page);

        int top = 12, y;
        if (title.isPresent() && !title.get().isEmpty()) {
            final String text = title.get();
            page.add(new Placed(top, (painter, at) -> GuideLayout.title(painter, GuideText.inline(text), at, icon)));
            y = top + 18;
        } else {
            y = top;
        }

        int full = 147;
        var first = true;
        for (var piece : pieces) {
            final int gap = first ? y : y + GAP;
            switch (piece) {
                case Fixed fixed -> {
                    // Dropped to the next page when it would fall past the bottom of this one.
                    if (!first && gap + fixed.height() > 159) {
                        page = new ArrayList<>();
                        pages.add(page);
                        y = top;
                    } else {
                        y = gap;
                    }
                    page.add(new Placed(y, fixed.part()));
                    y += fixed.height();
                }

                case Words words -> {
                    // Wrapped against the room left on this page; the rest spills onto new pages.
                    var lines = words.text().split(Math.max(0, 159 - gap), full);
                    int lineY = gap;
                    for (int i = 0; i < lines.size(); i++) {
                        final var line = lines.get(i);
                        if (i > 0) {
                            page = new ArrayList<>();
                            pages.add(page);
                            lineY = top;
                        }
                        if (!line.isEmpty()) {
                            page.add(new Placed(lineY, (painter, at) -> line.draw(painter, 10, at)));
                            y = lineY + line.height();
                        }
                    }
                }
            }
            first = false;
        }

        // Empty pages are left out, but the first page is always kept.
        var laid = new ArrayList<Laid>();
        for (var placed : pages) {
            if (placed.isEmpty() && !laid.isEmpty()) continue;
            laid.add(painter -> {
                for (var piece : placed) piece.part().draw(painter, piece.y());
            });
        }
        return laid;
    }

    @Override
    public String searchText() {
        var out = new StringBuilder(GuideText.resolve(title.orElse(""))).append(' ').append(GuideText.resolve(text));
        for (var element : elements) out.append(' ').append(element.searchText());
        return out.toString();
    }

    @Override
    public List<GuideStack> items() {
        var all = new ArrayList<GuideStack>();
        for (var element : elements) all.addAll(element.items());
        return all;
    }

    @Override
    public List<GuideObjective> objectives() {
        var all = new ArrayList<GuideObjective>();
        for (var element : elements) all.addAll(element.objectives());
        return all;
    }
}
