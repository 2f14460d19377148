/*
 * A settings-free page that lays out as a single part which draws nothing; its codec reads no
 * fields and always produces a new instance.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;

public record EmptyPage() implements GuidePage {
    public static final MapCodec<EmptyPage> CODEC = MapCodec.unit(EmptyPage::new);

    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        return List.of(painter -> {});
    }
}
