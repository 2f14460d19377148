/*
 * Describes a guide page that shows one or more structures, read from a single "structure" entry,
 * a "structures" list, or both. Decoding merges these into one list and rejects a page that ends
 * up with none. Each entry becomes a Showcase item whose supplier asks GuideStructures for the
 * blocks each time it is called, so what is shown follows loading progress. The lay and body
 * methods both pass those items to Showcase together with the page's height and selector.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.GuideStructures;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/// A page showing one structure, or several to flip between. Written as `structure` for one,
/// `structures` for many.
///
/// @see Showcase
public record StructurePageElement(List<Showcase.Shown> structures, Optional<String> title, String text,
                                   int height, Showcase.Selector selector) implements GuidePage {

    /**
     * Encoding never writes "structure", because its getter returns empty, so a page read with a
     * single structure is written back under "structures". Height must be 40 to 130 and defaults
     * to 78.
     */
    public static final MapCodec<StructurePageElement> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Showcase.Shown.CODEC.listOf().optionalFieldOf("structures", List.of()).forGetter(StructurePageElement::structures),
        Showcase.Shown.CODEC.optionalFieldOf("structure").forGetter(element -> Optional.empty()),
        Codec.STRING.optionalFieldOf("title").forGetter(StructurePageElement::title),
        Codec.STRING.optionalFieldOf("text", "").forGetter(StructurePageElement::text),
        Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(StructurePageElement::height),
        Showcase.Selector.CODEC.optionalFieldOf("selector", Showcase.Selector.ARROWS).forGetter(StructurePageElement::selector)
    ).apply(inst, (many, one, title, text, height, selector) -> {
        // The single entry goes first, so "structure": a with "structures": [b, c] yields [a, b,
        // c].
        var all = new ArrayList<Showcase.Shown>();
        one.ifPresent(all::add);
        all.addAll(many);
        return new StructurePageElement(List.copyOf(all), title, text, height, selector);
    })).validate(element -> element.structures.isEmpty()
        ? DataResult.error(() -> "a structure page needs \"structure\" or \"structures\"")
        : DataResult.success(element));

    @Override
    public List<Laid> lay(GuideLayout layout) {
        return Showcase.lay(layout, title, text, height, selector, items(layout));
    }

    /**
     * Uses the same items as lay, but passes no title or text.
     */
    Body body(GuideLayout layout) {
        return Showcase.body(layout, height, selector, items(layout));
    }

    private List<Showcase.Item> items(GuideLayout layout) {
        var items = new ArrayList<Showcase.Item>();
        for (var shown : structures) {
            final Component name = shown.name().map(GuideText::inline).orElse(null);
            var id = Identifier.tryParse(shown.id());
            // When tryParse cannot parse the id it returns null. Such an entry never queries
            // GuideStructures and always shows the missing message with the raw string.
            if (id == null) {
                var state = Showcase.State.saying(Component.translatableWithFallback(
                    "folios.structure.missing", "No structure %s", shown.id()));
                items.add(new Showcase.Item(name, () -> state));
                continue;
            }
            // One `State` per outcome, built once here rather than on every call.
            final var loading = Showcase.State.saying(Component.translatableWithFallback(
                "folios.structure.loading", "Loading the structure…"));
            final var missing = Showcase.State.saying(Component.translatableWithFallback(
                "folios.structure.missing", "No structure %s", id.toString()));
            final var tooLarge = Showcase.State.saying(Component.translatableWithFallback(
                "folios.structure.too_large", "%s is too large to show", id.toString()));
            // Because the lookup runs on every call, a structure that is still loading (get
            // returns null) shows its blocks once it is ready. Status 0 yields the blocks, 2
            // yields the too-large message, and any other value yields the missing one.
            items.add(new Showcase.Item(name, () -> {
                var known = GuideStructures.get(id);
                if (known == null) return loading;
                return switch (known.status()) {
                    case 0 -> Showcase.State.of(known.blocks());
                    case 2 -> tooLarge;
                    default -> missing;
                };
            }));
        }
        return items;
    }

    @Override
    public String searchText() {
        // The title, the text and each structure name that is present are each resolved through
        // GuideText, then joined with single spaces.
        var out = new StringBuilder(GuideText.resolve(title.orElse("")))
            .append(' ').append(GuideText.resolve(text));
        structures.forEach(shown -> shown.name().ifPresent(name -> out.append(' ').append(GuideText.resolve(name))));
        return out.toString();
    }
}
