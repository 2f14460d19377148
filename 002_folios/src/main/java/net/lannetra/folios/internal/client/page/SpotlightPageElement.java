package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.folios.api.client.page.FoliosAlign;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosStack;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

/**
 * A big item on its own: a textured tile with the item drawn at 2x, placed by the
 * layout's alignment, with the item's name underneath when no title is given.
 *
 * <pre>{@code
 * {
 *   "type": "spotlight",
 *   "item": "minecraft:diamond_sword",
 *   "title": "The Blade",
 *   "text": "The finest sword, at last."
 * }
 * }</pre>
 *
 * <p>{@code link} (default true) reports the item as one of the page's items.</p>
 *
 * @param text the caption flowed with the tile
 */
public record SpotlightPageElement(FoliosStack item, Optional<String> title, String text,
                                   boolean link) implements FoliosPageElement {
    public static final MapCodec<SpotlightPageElement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    FoliosStack.CODEC.fieldOf("item").forGetter(SpotlightPageElement::item),
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(SpotlightPageElement::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(SpotlightPageElement::text),
                    Codec.BOOL.optionalFieldOf("link", true).forGetter(SpotlightPageElement::link)
            ).apply(instance, SpotlightPageElement::new));

    /** The card is a fixed square; only its position and the caption beneath it vary. */
    private static final int CARD = 46;

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        /*
         * Fixed size, just positioned: the layout's alignment places the card.
         * Without a title the item's own name is drawn beneath it.
         */
        boolean named = title.isEmpty();
        FoliosAlign align = layout.alignment();

        return layout.flow(title.orElse(null), CARD + (named ? 12 : 0), text, (painter, y) -> {
            int left = FoliosLayout.place(painter, align, CARD);
            int middle = left + CARD / 2;
            FoliosPalette palette = painter.palette();
            /*
             * The tile texture tinted with the panel colour, then an accent wash
             * inset inside it.
             */
            painter.texture(layout.book().textures().spotlight(), left, y, CARD, CARD,
                    0.0F, 0.0F, 1.0F, 1.0F, palette.panel() | 0xFF000000);
            painter.fill(left + 5, y + 5, left + CARD - 5, y + CARD - 5,
                    FoliosPalette.alpha(palette.accent(), 34));

            ItemStack stack = item.at(painter.time(1.25F));
            painter.push();
            painter.translate(middle - 16.0F, y + CARD / 2F - 16.0F);
            painter.scale(2.0F);
            painter.item(stack, 0, 0);
            painter.pop();

            if (named) {
                painter.centeredText(stack.getHoverName().copy().withStyle(ChatFormatting.BOLD),
                        middle, y + CARD + 4, palette.heading());
            }
        });
    }

    @Override
    public String searchText() {
        return FoliosText.resolve(title.orElse("")) + " " + FoliosText.resolve(text);
    }

    @Override
    public List<FoliosStack> items() {
        return link ? List.of(item) : List.of();
    }
}
