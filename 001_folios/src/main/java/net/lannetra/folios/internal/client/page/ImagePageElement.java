/*
 * Decodes a page that shows one image or a carousel of up to 32, each fitted inside an optional
 * border, and lays it as a flowing block with a title and text. lay reserves the height of the
 * tallest fitted image, so the block keeps its size while paging. The draw callback centres the
 * current image and, when there is more than one, adds a counter with back and next buttons. The
 * current index lives in an array that the callbacks share for as long as the laid page is kept.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record ImagePageElement(List<Identifier> images, Optional<String> title, String text, boolean border, int height) implements GuidePage {

    public static final MapCodec<ImagePageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.withAlternative(Identifier.CODEC.listOf(1, 32), Identifier.CODEC.xmap(List::of, List::getFirst)).fieldOf("images").forGetter(ImagePageElement::images),
            Codec.STRING.optionalFieldOf("title").forGetter(ImagePageElement::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(ImagePageElement::text),
            Codec.BOOL.optionalFieldOf("border", true).forGetter(ImagePageElement::border),
            Codec.intRange(16, 140).optionalFieldOf("height", 90).forGetter(ImagePageElement::height)
    ).apply(instance, ImagePageElement::new));


    /** Height of the arrow row shown under more than one image. */
    private static final int ARROWS = 12;


    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        int[] shown = { 0 };
        // The border takes 2 pixels on each side, leaving 112 of the 116-pixel column for the
        // picture.
        int inner = 116 - (border ? 4 : 0);
        int room = 0;
        for (Identifier image : images) {
            room = Math.max(room, fit(image, inner)[1]);
        }
        int pictures = room + (border ? 4 : 0);
        // The arrow row is reserved only when there is more than one image.
        int frame = pictures + (images.size() > 1 ? ARROWS : 0);

        return layout.flow(title.orElse(null), frame, text, (painter, y) -> {
            GuidePalette palette = painter.palette();
            int count = images.size();
            // The modulo keeps the index in range even when the count is 1.
            Identifier current = images.get(shown[0] % count);
            int[] size = fit(current, inner);
            // 68 is the centre of the column that runs from 10 to 126.
            int x = 68 - size[0] / 2;
            // Shorter images are centred vertically in the reserved room; with a 94-pixel room and
            // a 60-pixel image, the top is 17 pixels down.
            int top = y + (pictures - size[1]) / 2;

            if (border) {
                Shapes.panel(painter, x - 2, top - 2, x + size[0] + 2, top + size[1] + 2);
            }

            painter.texture(current, x, top, size[0], size[1], 0, 0, 1, 1, 0xFFFFFFFF);
            if (count > 1) {
                int arrowsY = y + pictures + 3;
                int middle = 68;
                painter.centeredText(Component.literal((shown[0] % count + 1) + " / " + count), middle, arrowsY, palette.muted());

                // Adding count - 1 avoids a negative remainder, so going back from index 0 of 3
                // gives 2.
                boolean back = painter.action(middle - 36, arrowsY - 2, 14, ARROWS - 1, null, () -> shown[0] =
                        (shown[0] + count - 1) % count);
                boolean next = painter.action(middle + 22, arrowsY - 2, 14, ARROWS - 1, null, () -> shown[0] =
                        (shown[0] + 1) % count);
                // Each arrow is drawn in the accent colour when its action call returns true, and
                // muted otherwise.
                painter.text(Component.literal("<"), middle - 31, arrowsY, back ? palette.accent() : palette.muted());
                painter.text(Component.literal(">"), middle + 27, arrowsY, next ? palette.accent() : palette.muted());
            }
        });
    }

    /** As large as fits in {@code width} x {@link #height}, keeping the aspect ratio. */
    private int[] fit(Identifier image, int width) {
        int[] size = ConfigStyle.textureSize(image);
        // The smaller of the two ratios wins; a 256 x 128 texture in 112 x 90 scales by
        // min(0.4375, 0.703), giving 112 x 56.
        float scale = Math.min((float) width / size[0], (float) height / size[1]);

        // Each side is rounded and kept at least 1 pixel.
        return new int[] { Math.max(1, Math.round(size[0] * scale)), Math.max(1, Math.round(size[1] * scale)) };
    }

    @Override
    public String searchText() {
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }
}
