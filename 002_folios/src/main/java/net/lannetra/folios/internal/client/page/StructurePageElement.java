/*
 * A page element that shows one or more structures by id, with optional title and text, read from
 * data through CODEC. Each structure entry becomes a Showcase item whose state supplier looks up
 * the structure in FoliosStructures on every call. Both layout and body are built by Showcase from
 * those items. searchText joins the title, the text and the structure labels for searching.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.FoliosPayloads;
import net.lannetra.folios.internal.client.FoliosStructures;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A page element showing one or more structures, with an optional
 * title and text, switched between by a selector.
 */
public record StructurePageElement(
        List<Showcase.Shown> structures, Optional<String> title, String text, int height, Showcase.Selector selector)
        implements FoliosPageElement {

    /**
     * The height must lie in 40 to 130 or decoding fails, and it defaults to 78 when absent; text
     * defaults to an empty string and selector to ARROWS.
     */
    public static final MapCodec<StructurePageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Showcase.Shown.CODEC.fieldOf("structure").forGetter(StructurePageElement::structures),
            FoliosText.CODEC.optionalFieldOf("title").forGetter(StructurePageElement::title),
            FoliosText.CODEC.optionalFieldOf("text", "").forGetter(StructurePageElement::text),
            Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(StructurePageElement::height),
            Showcase.Selector.CODEC.optionalFieldOf("selector", Showcase.Selector.ARROWS).forGetter(StructurePageElement::selector)
    ).apply(instance, StructurePageElement::new));

    @Override
    public List<FoliosPageElement.Laid> lay(FoliosLayout layout) {
        // The items are rebuilt on every call to lay or body, so the record itself holds no lookup
        // state.
        return Showcase.lay(layout, title, text, height, selector, items(layout));
    }

    Body body(FoliosLayout layout) {
        return Showcase.body(layout, height, selector, items(layout));
    }

    /**
     * Builds one item per entry in structures, in order; an entry without a label gets a null
     * name.
     */
    private List<Showcase.Item> items(FoliosLayout layout) {
        List<Showcase.Item> items = new ArrayList<>();
        for (Showcase.Shown shown : structures) {
            Component name = shown.label().map(FoliosText::inline).orElse(null);
            Identifier id = Identifier.tryParse(shown.id());
            // tryParse gives null for a malformed id, so that entry gets a fixed state naming the
            // raw string and is never looked up.
            if (id == null) {
                Showcase.State bad = Showcase.State.saying(Component.translatableWithFallback("folios.structure.missing", "No structure %s", shown.id()));
                items.add(new Showcase.Item(name, () -> bad));
                continue;
            }
            // These messages are built once per entry, outside the supplier, so repeated calls
            // return the same State objects.
            Showcase.State loading = Showcase.State.saying(Component.translatableWithFallback("folios.structure.loading", "Loading the structure…"));
            Showcase.State missing = Showcase.State.saying(Component.translatableWithFallback("folios.structure.missing", "No structure %s", id.toString()));
            Showcase.State large = Showcase.State.saying(Component.translatableWithFallback("folios.structure.too_large", "%s is too large to show", id.toString()));
            items.add(new Showcase.Item(name, () -> {
                // This runs on each call, so the item's state follows whatever FoliosStructures
                // holds at that moment.
                FoliosStructures.Known known = FoliosStructures.get(id);
                // No entry yet is shown as loading rather than missing.
                if (known == null) return loading;
                // status 0 is ready, 2 is too large, anything else missing
                return switch (known.status()) {
                    case FoliosPayloads.Structure.FOUND -> Showcase.State.of(known.blocks());
                    case FoliosPayloads.Structure.TOO_LARGE -> large;
                    default -> missing;
                };
            }));
        }
        return items;
    }

    @Override
    public String searchText() {
        // With no title and text "Oak", this gives " Oak", since the space is always added.
        StringBuilder words = new StringBuilder(FoliosText.resolve(this.title.orElse(""))).append(' ').append(FoliosText.resolve(this.text));
        // Each label is added after a space; entries without a label add nothing.
        structures.forEach(shown -> shown.label().ifPresent(name -> words.append(' ').append(FoliosText.resolve(name))));
        return words.toString();
    }

}
