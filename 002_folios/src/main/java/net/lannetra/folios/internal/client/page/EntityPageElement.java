/*
 * Shows one registered entity type turning in a scene viewport, with an optional title and text
 * flowed around it. The viewport and its SceneControl are made when the page is laid out. The
 * entity itself is created on the first frame drawn while a client level exists, then tracked with
 * PreviewEntities, given a fresh negative id and framed from its bounding box. When no title is
 * given, the type's name is drawn in bold under the panel.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.api.client.page.FoliosText;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/** An entity turning in a scene, framed by the mob's size. */
public record EntityPageElement(Identifier entity, Optional<String> title,
                                String text, float zoom, float spin, float yaw, int height) implements FoliosPageElement {
    /**
     * Zoom is limited to 0.25 to 4 and height to 40 to 130; spin and yaw default to 24 and 45 and
     * go to SceneControl as given.
     */
    public static final MapCodec<EntityPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Identifier.CODEC.fieldOf("entity").forGetter(EntityPageElement::entity),
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(EntityPageElement::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(EntityPageElement::text),
                    Codec.floatRange(0.25F, 4.0F).optionalFieldOf("zoom", 1.0F).forGetter(EntityPageElement::zoom),
                    Codec.FLOAT.optionalFieldOf("spin", 24.0F).forGetter(EntityPageElement::spin),
                    Codec.FLOAT.optionalFieldOf("yaw", 45.0F).forGetter(EntityPageElement::yaw),
                    Codec.intRange(40, 130).optionalFieldOf("height", 74).forGetter(EntityPageElement::height)
            ).apply(instance, EntityPageElement::new));

    /** Ids for the shown entities, counting down from -1. */
    static final AtomicInteger SHOWN_IDS = new AtomicInteger();

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        int contentWidth = layout.contentWidth(), height = layout.scaled(this.height);
        // The viewport is asked for four times the panel's size on each axis.
        SceneViewport view = layout.viewport(contentWidth * 4, height * 4);
        view.refreshRate(240);
        view.ground(0.0, 1, 0x30808080, 0x55A0A0A0, true);
        SceneControl control = new SceneControl(view, this.yaw, 30.0F, this.spin);
        // A one-slot array lets the drawing lambda keep the created entity across frames, since
        // captured locals cannot be reassigned.
        Entity[] shown = {null};
        // True when there is no title; then 12 extra pixels are reserved below the panel for the
        // type's name.
        boolean named = this.title.isEmpty();
        return layout.flow(this.title.orElse(null), height + (named ? 12 : 0), this.text, (painter, y) -> {
            FoliosPalette palette = painter.palette();
            // The type is looked up on every frame; an unknown id leaves it null, so nothing is
            // spawned and the raw id is shown as the name.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(this.entity).orElse(null);
            // Made on the first frame it is drawn rather than with the page.
            if (shown[0] == null && type != null && Minecraft.getInstance().level != null) {
                shown[0] = type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
                if (shown[0] != null) {
                    shown[0].setId(SHOWN_IDS.decrementAndGet());
                    PreviewEntities.track(shown[0]);
                    view.entity(shown[0], 0.0, 0.0, 0.0, 0.0F);
                    // Framing takes the larger of the padded width and the height scaled by the
                    // panel's aspect. A 0.6 by 1.8 box in a 116 by 74 panel gives 0.87 and about
                    // 2.82, so the first argument is about 4.94 divided by zoom, never below 2.2
                    // before dividing, and the second is 0.936.
                    float width = shown[0].getBbWidth() * 1.45F;
                    float tall = shown[0].getBbHeight() * ((float) contentWidth / height);
                    view.frame(Math.max(Math.max(width, tall) * 1.75F, 2.2F) / this.zoom, 0.0,
                            shown[0].getBbHeight() * 0.52, 0.0);
                }
            }
            int left = 12;
            // The panel sits 12 pixels from the left and spans the content width; the scene is
            // drawn one pixel inside it.
            Shapes.panel(painter, left, y, left + contentWidth, y + height);
            control.draw(painter, left + 1, y + 1, contentWidth - 2, height - 2);
            if (named) {
                Component name = type != null ? type.getDescription() : Component.literal(this.entity.toString());
                painter.centeredText(name.copy().withStyle(ChatFormatting.BOLD),
                        painter.pageWidth() / 2, y + height + 4, palette.heading());
            }
        });
    }

    @Override
    public String searchText() {
        return FoliosText.resolve(this.title.orElse("")) + " " + FoliosText.resolve(this.text);
    }
}
