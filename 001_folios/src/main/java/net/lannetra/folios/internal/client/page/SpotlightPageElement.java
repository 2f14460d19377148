package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideStack;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

/**
 * A big card: an item in a framed slot over a tinted wash, with a line of story under it.
 *
 * <p><b>Theme:</b> the card reads its colours from the palette; its layout stays the same whatever the theme
 * defines.
 *
 * <p><b>Cross-page search:</b> the item is a searchable reference. A spotlight shows one stack, so it
 * advertises that one.
 *
 * @param item  the stack the card is about; also the searchable reference
 * @param title heading of the page; when absent, the item's name is drawn in bold under the card
 * @param text  the story under that
 * @param link  whether {@link #items()} advertises the item for search
 */
public record SpotlightPageElement(GuideStack item, Optional<String> title, String text, boolean link)
        implements GuidePage {

    public static final MapCodec<SpotlightPageElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            GuideStack.CODEC.fieldOf("item").forGetter(SpotlightPageElement::item),
            Codec.STRING.optionalFieldOf("title").forGetter(SpotlightPageElement::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(SpotlightPageElement::text),
            Codec.BOOL.optionalFieldOf("link", true).forGetter(SpotlightPageElement::link)
    ).apply(i, SpotlightPageElement::new));

    /** The card frame's size, in guide pixels. */
    private static final int CARD = 46;

    @Override
    public List<Laid> lay(GuideLayout layout) {
        boolean hasName = title.isEmpty();
        return layout.flow(title.orElse(null), CARD + (hasName ? 12 : 0), text, (p, top) -> {
            int cx = 68;
            Shapes.panel(p, cx - CARD / 2, top, cx + CARD / 2, top + CARD);

            GuidePalette palette = p.palette();
            p.fill(cx - CARD / 2 + 5, top + 5, cx + CARD / 2 - 5, top + CARD - 5,
                    GuidePalette.alpha(palette.accent(), 34));

            ItemStack stack = item.at(p.time());
            p.push();
            p.translate(cx - 16, top + CARD / 2f - 16);
            p.scale(2f);
            p.item(stack, 0, 0);
            p.pop();

            if (hasName) {
                p.centeredText(stack.getHoverName().copy().withStyle(ChatFormatting.BOLD), cx, top + CARD + 4, palette.heading());
            }
        });
    }

    @Override public String searchText() {
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }

    @Override public List<GuideStack> items() {
        return link ? List.of(item) : List.of();
    }
}
