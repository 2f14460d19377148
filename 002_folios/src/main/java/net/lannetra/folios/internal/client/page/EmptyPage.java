/*
 * A page element with no fields, decoded from any map, whose layout is a single laid part that
 * draws nothing.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;

/** A page with nothing on it. */
public record EmptyPage() implements FoliosPageElement {
    public static final MapCodec<EmptyPage> CODEC = MapCodec.unit(EmptyPage::new);

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        return List.of(painter -> {
        });
    }
}
