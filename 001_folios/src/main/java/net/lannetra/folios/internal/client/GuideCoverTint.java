/*
 * Item tint source that colours a guide book's model from the book bound to the stack. The "part"
 * field picks the accent colour or the cover colour, and fixed colours stand in when there is no
 * loaded book.
 */
package net.lannetra.folios.internal.client;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.lannetra.folios.api.GuideBooks;
import net.lannetra.folios.api.client.GuideBook;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public record GuideCoverTint(boolean accent) implements ItemTintSource {
    public static final Identifier TYPE = Folios.rl("guide_cover");

    /**
     * Only the exact string "accent" selects the accent. Any other value, including an unknown
     * one, decodes as the cover and encodes back as "cover".
     */
    public static final MapCodec<GuideCoverTint> MAP_CODEC = Codec.STRING.optionalFieldOf("part", "cover")
            .xmap(part -> new GuideCoverTint(part.equals("accent")), tint -> tint.accent ? "accent" : "cover");

    private static final int FALLBACK = 0xFF3A2E58;
    private static final int FALLBACK_ACCENT = 0xFF8B6CFF;

    @Override
    public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner) {
        Identifier id = GuideBooks.bookOf(stack);
        GuideBook book = id != null ? GuideLibrary.book(id) : null;
        // Used when the stack has no book or GuideLibrary has not loaded it.
        if (book == null) return accent ? FALLBACK_ACCENT : FALLBACK;
        // The book's colour is treated as RGB, and its alpha is forced opaque.
        return 0xFF000000 | (accent ? book.accent() : book.cover());
    }

    @Override
    public MapCodec<GuideCoverTint> type() {
        return MAP_CODEC;
    }
}
