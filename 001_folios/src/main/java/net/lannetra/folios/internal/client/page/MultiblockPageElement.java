/*
 * Shows a block structure, given as layers of character rows plus a symbol-to-block mapping, as a
 * guide page with a rotatable scene. `lay` builds a `Body` through `body` and hands its height and
 * painter to the layout's `flow` together with the title and text. `body` turns the pattern into a
 * position map with `blocks` and sets up the viewport, its controls, the requirement list and a
 * "show in the world" action. The painter it returns draws a panel and delegates to the static
 * `sceneWindow`. While the requirement popup is open, `sceneWindow` paints only that popup.
 */
package net.lannetra.folios.internal.client.page;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuidePainter;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public record MultiblockPageElement(List<List<String>> pattern, Map<String, String> mapping,
                                    Optional<String> title, String text, int height) implements GuidePage {

    public static final MapCodec<MultiblockPageElement> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Codec.STRING.listOf().listOf().fieldOf("pattern").forGetter(MultiblockPageElement::pattern),
        Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("mapping").forGetter(MultiblockPageElement::mapping),
        Codec.STRING.optionalFieldOf("title").forGetter(MultiblockPageElement::title),
        Codec.STRING.optionalFieldOf("text", "").forGetter(MultiblockPageElement::text),
        Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(MultiblockPageElement::height)
    ).apply(inst, MultiblockPageElement::new));

    @Override
    public List<Laid> lay(GuideLayout layout) {
        Body body = body(layout);
        return layout.flow(title.orElse(null), body.height(), text, body.part());
    }

    /**
     * The block map parsed from a pattern and mapping: a position keyed
     * to its block, unmapped cells dropped.
     */
    public static Map<BlockPos, BlockChoice> blocks(List<List<String>> pattern, Map<String, String> mapping) {
        Map<Character, BlockChoice> symbols = new HashMap<>();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            // An empty key is skipped because `charAt(0)` would throw on it. Only the first
            // character of a key is used, so keys sharing a first character overwrite each other
            // in the map's iteration order.
            if (entry.getKey().isEmpty()) continue;
            symbols.put(entry.getKey().charAt(0), BlockChoice.of(entry.getValue()));
        }
        // The insertion order is kept: layers from top to bottom, then rows by z, then cells by x.
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();
        for (int layerIndex = 0; layerIndex < pattern.size(); layerIndex++) {
            List<String> plane = pattern.get(layerIndex);
            // With three layers, layer 0 gets y 2 and layer 2 gets y 0, so the lowest layer sits
            // on y 0.
            int y = pattern.size() - 1 - layerIndex; // the first layer is the top
            for (int z = 0; z < plane.size(); z++) {
                String row = plane.get(z);
                for (int x = 0; x < row.length(); x++) {
                    // A character absent from the mapping yields null and leaves its cell empty,
                    // like a mapping whose choice has no options and is not a tag.
                    BlockChoice choice = symbols.get(row.charAt(x));
                    // an entry that resolves to nothing is left empty
                    if (choice == null || (choice.options().isEmpty() && !choice.isTag())) continue;
                    blocks.put(new BlockPos(x, y, z), choice);
                }
            }
        }
        return blocks;
    }

    Body body(GuideLayout layout) {
        Map<BlockPos, BlockChoice> blocks = blocks(pattern, mapping);

        // The viewport is 464 wide and four times the page height tall; the painted window below
        // is 114 by height minus 2.
        SceneViewport view = layout.viewport(464, height * 4);
        view.refreshRate(30);
        BuildScene scene = new BuildScene(view);
        scene.show(blocks);
        view.ground(0, 1, 0x30808080, 0x55A0A0A0, false);
        SceneControl control = new SceneControl(view, 35, 28, 18);

        Component buildName = title.isPresent()
            ? GuideText.inline(title.get())
            : Component.translatableWithFallback("folios.build", "Build");
        SceneControl.Extra build = new SceneControl.Extra(
            Component.translatableWithFallback("folios.build.show", "Show in the world"),
            () -> {
                // The build guide is started with the same position map the scene shows. The open
                // screen is closed afterwards, if there is one.
                BuildGuide.start(buildName, blocks);
                Minecraft mc = Minecraft.getInstance();
                if (mc.screen != null) mc.screen.onClose();
            });
        Requirements needs = new Requirements(blocks.values());

        // The panel spans x 10 to 126, which is 116 pixels wide. The window is inset by one pixel
        // on every side, which gives its width of 114 and height of height minus 2.
        return new Body(height, (painter, bodyTop) -> {
            int x = 10;
            Shapes.panel(painter, x, bodyTop, 126, bodyTop + height);
            sceneWindow(painter, scene, control, needs, x + 1, bodyTop + 1,
                114, height - 2, Shapes.Icon.EYE, build);
        });
    }

    /**
     * The shared scene window: the viewport, the control glyphes painted over
     * it, and the requirement list's clasp and popup when there is one to show.
     */
    static void sceneWindow(GuidePainter painter, BuildScene scene, SceneControl control,
                            @Nullable Requirements needs, int x, int y, int width, int height,
                            Shapes.@Nullable Icon extra, SceneControl.@Nullable Extra action) {
        // An open, non-empty requirement list replaces the whole window. For that frame the scene
        // is not updated and the controls are not drawn.
        if (needs != null && !needs.isEmpty() && needs.isOpen()) {
            needs.popup(painter, x, y, width, height);
            return;
        }
        scene.update(painter.time());
        control.draw(painter, x, y, width, height, extra, action);
        // The clasp sits in the lower left corner, 2 pixels in and 13 pixels above the window's
        // bottom edge.
        if (needs != null && !needs.isEmpty()) needs.clasp(painter, x + 2, y + height - 11 - 2);
    }

    @Override
    public String searchText() {
        return GuideText.resolve(title.orElse("")) + " " + GuideText.resolve(text);
    }

}
