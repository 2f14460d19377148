/*
 * Decodes a page that shows one entity type in a 3D viewport, framed by a panel, with an optional
 * title and text below. lay creates the viewport and its SceneControl once for each layout, and
 * the draw callback reuses them. On the first draw after a client level exists, the callback
 * creates the entity and frames the camera around its bounding box. With no title, the entity's
 * name is drawn under the panel, and 12 extra pixels are reserved for it.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePalette;
import net.lannetra.folios.api.client.page.GuideText;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

public record EntityPageElement(Identifier entity, Optional<String> title, String text, float zoom, float spin, float yaw, int height) implements GuidePage {
    /**
     * zoom is limited to 0.25..4 and defaults to 1; spin defaults to 24 and yaw to 30; height is
     * limited to 40..130 and defaults to 74.
     */
    public static final MapCodec<EntityPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("entity").forGetter(EntityPageElement::entity),
            Codec.STRING.optionalFieldOf("title").forGetter(EntityPageElement::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(EntityPageElement::text),
            Codec.floatRange(0.25F, 4.0F).optionalFieldOf("zoom", 1.0f).forGetter(EntityPageElement::zoom),
            Codec.FLOAT.optionalFieldOf("spin", 24.0f).forGetter(EntityPageElement::spin),
            Codec.FLOAT.optionalFieldOf("yaw", 30.0f).forGetter(EntityPageElement::yaw),
            Codec.intRange(40, 130).optionalFieldOf("height", 74).forGetter(EntityPageElement::height)
    ).apply(instance, EntityPageElement::new));


    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        // 464 is four times the 116-pixel panel width, and the height is scaled by the same factor
        // of four.
        SceneViewport view = layout.viewport(464, height * 4);
        view.refreshRate(30);
        view.ground(0, 1, 0x30808080, 0x55A0A0A0, true);
        SceneControl control = new SceneControl(view, yaw, 12, spin);
        // A one-element array lets the draw callback keep the created entity across frames of this
        // layout.
        Entity[] shown = { null };
        boolean named = title.isEmpty();

        return layout.flow(title.orElse(null), height + (named ? 12 : 0), text, (painter, y) -> {
            GuidePalette palette = painter.palette();
            // Looked up on every draw; an unknown id gives null, so no entity is created and the
            // label falls back to the id text.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entity).orElse(null);
            // The entity is created lazily, once a level exists.
            if (shown[0] == null && type != null && Minecraft.getInstance().level != null) {
                shown[0] = type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
                // If creation returns null, the next draw tries again.
                if (shown[0] != null) {
                    view.entity(shown[0], 0, 0, 0, 0.0f);
                    float width = shown[0].getBbWidth() * 1.45f;
                    float tall = shown[0].getBbHeight() * (116.0f / height);
                    // The camera distance is the larger of the scaled width and the scaled height,
                    // times 1.5, at least 1.9, and divided by zoom. For a 0.6 x 1.8 box at height
                    // 74: tall = 1.8 x 116 / 74 ≈ 2.82, which beats 0.87, so the distance is ≈
                    // 4.23. The camera aims at 52% of the entity's height.
                    view.frame(Math.max(Math.max(width, tall) * 1.5f, 1.9f) / zoom, 0, shown[0].getBbHeight() * 0.52, 0);
                }
            }

            final int left = 10;

            Shapes.panel(painter, left, y, left + 116, y + height);
            // The control sits one pixel inside the panel on every side.
            control.draw(painter, left + 1, y + 1, 114, height - 2);
            if (named) {
                Component name = type != null ? type.getDescription() : Component.literal(entity.toString());
                // 58 is half the panel width, so the name is centred 4 pixels below the panel.
                painter.centeredText(name.copy().withStyle(ChatFormatting.BOLD), left + 58, y + height + 4, palette.heading());
            }
        });
    }

    @Override
    public String searchText() {
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }
}
