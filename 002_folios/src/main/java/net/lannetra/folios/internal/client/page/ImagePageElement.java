package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.folios.api.client.page.FoliosAlign;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A picture with an optional heading and caption. Pass one image for a
 * plain figure, or several to add a pager strip beneath it. Each image is
 * scaled to fit the column width and the configured height.
 *
 * @param images the pictures to show, in order
 * @param title  optional heading above the picture
 * @param text   optional caption under the picture
 * @param border whether to draw a framed background behind the image
 * @param height the largest height the image is fitted to
 */
public record ImagePageElement(List<Identifier> images, Optional<String> title, String text, boolean border, int height) implements FoliosPageElement {
    public static final MapCodec<ImagePageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.withAlternative(
                    Identifier.CODEC.listOf(1, 32),
                    Identifier.CODEC.xmap(List::of, List::getFirst)
            ).fieldOf("image").forGetter(ImagePageElement::images),
            FoliosText.CODEC.optionalFieldOf("title").forGetter(ImagePageElement::title),
            FoliosText.CODEC.optionalFieldOf("text", "").forGetter(ImagePageElement::text),
            Codec.BOOL.optionalFieldOf("border", true).forGetter(ImagePageElement::border),
            Codec.intRange(16, 140).optionalFieldOf("height", 90).forGetter(ImagePageElement::height)
    ).apply(instance, ImagePageElement::new));

    private static final int ARROWS = 12;

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        int[] index = {0};
        int inner = layout.contentWidth() - (border ? 4 : 0);

        // The figure is as tall as its tallest picture, so the pager sits
        // below every image and the layout stays steady while paging.
        int room = 0;
        for (Identifier image : images) room = Math.max(room, fit(image, inner)[1]);
        int pictures = room + (border ? 4 : 0);
        int figure = pictures + (images.size() > 1 ? ARROWS : 0);

        FoliosAlign align = layout.alignment();
        return layout.flow(title.orElse(null), figure, text, (painter, y) -> {
            FoliosPalette palette = painter.palette();
            int count = images.size();
            Identifier picture = images.get(index[0] % count);
            int[] size = fit(picture, inner);
            int x = FoliosLayout.place(painter, align, size[0]);
            int top = y + (pictures - size[1]) / 2;

            if (border) {
                Shapes.panel(painter, x - 2, top - 2, x + size[0] + 2, top + size[1] + 2);
            }
            painter.texture(picture, x, top, size[0], size[1], 0f, 0f, 1f, 1f, -1);

            if (count > 1) {
                int strip = y + pictures + 3;
                int centre = x + size[0] / 2;
                painter.centeredText(Component.literal((index[0] % count + 1) + " / " + count), centre, strip, palette.muted());

                boolean back = painter.action(centre - 36, strip - 2, 14, 11, null, () -> index[0] = (index[0] + count - 1) % count);
                boolean next = painter.action(centre + 22, strip - 2, 14, 11, null, () -> index[0] = (index[0] + 1) % count);
                painter.text(Component.literal("<"), centre - 31, strip, back ? palette.accent() : palette.muted());
                painter.text(Component.literal(">"), centre + 27, strip, next ? palette.accent() : palette.muted());
            }
        });
    }

    /** Scales a picture to at most the column width and {@link #height}. */
    private int[] fit(Identifier image, int width) {
        int[] natural = ConfigStyle.textureSize(image);
        float scale = Math.min(width / (float) natural[0], this.height / (float) natural[1]);
        return new int[]{Math.max(1, Math.round(natural[0] * scale)), Math.max(1, Math.round(natural[1] * scale))};
    }

    @Override
    public String searchText() {
        return FoliosText.resolve(title.orElse("")) + " " + FoliosText.resolve(text);
    }
}
