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
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.client.build.BuildGuide;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A multiblock shown as a turnable scene.
 *
 * {@code pattern} is a top-first sequence of layers; each layer a list of
 * strings, each character standing for whatever {@code mapping} gives it, and
 * characters without a mapping staying empty. The axes follow the game:
 * {@code x} east, {@code z} south, {@code y} up.
 */
public record MultiblockPageElement(List<List<String>> pattern, Map<String, String> mapping,
                                    Optional<String> title, String text, int height) implements FoliosPageElement {
    /**
     * Height is limited to 40 through 130 and defaults to 78 before scaling. Missing text becomes
     * empty.
     */
    public static final MapCodec<MultiblockPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.listOf().listOf().fieldOf("pattern").forGetter(MultiblockPageElement::pattern),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("mapping").forGetter(MultiblockPageElement::mapping),
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(MultiblockPageElement::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(MultiblockPageElement::text),
                    Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(MultiblockPageElement::height)
            ).apply(instance, MultiblockPageElement::new));

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        Body body = body(layout);
        return layout.flow(this.title.orElse(null), body.height(), this.text, body.part());
    }

    /**
     * Expand {@code pattern} plus {@code mapping} into positioned block choices,
     * top layer first, each in reading order. Shared by the page's own picture
     * and the "show in the world" guide, so the two always describe the same
     * build.
     */
    public static Map<BlockPos, BlockChoice> blocks(List<List<String>> pattern, Map<String, String> mapping) {
        Map<Character, BlockChoice> choices = new HashMap<>();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            // Only the first character of each key is used, and empty keys are skipped. Keys
            // sharing a first character overwrite one another, so which one wins depends on the
            // mapping's iteration order.
            if (!entry.getKey().isEmpty()) {
                choices.put(entry.getKey().charAt(0), BlockChoice.of(entry.getValue()));
            }
        }
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();
        for (int layer = 0; layer < pattern.size(); layer++) {
            List<String> rows = pattern.get(layer);
            // For example, with three layers, layer 0 lands at y 2 and the last layer at y 0.
            int y = pattern.size() - 1 - layer; // authored top-first; y falls with each layer
            for (int z = 0; z < rows.size(); z++) {
                String row = rows.get(z);
                for (int x = 0; x < row.length(); x++) {
                    BlockChoice choice = choices.get(row.charAt(x));
                    // A choice with no options that is not a tag leaves its cell empty, just as an
                    // unmapped character does.
                    if (choice != null && (!choice.options().isEmpty() || choice.isTag())) {
                        blocks.put(new BlockPos(x, y, z), choice);
                    }
                }
            }
        }
        return blocks;
    }

    /** The turnable scene, laid at the width the page gives. */
    Body body(FoliosLayout layout) {
        // Computed once and captured by both the scene and the guide action, so clicking "show"
        // places exactly the positions drawn.
        Map<BlockPos, BlockChoice> blocks = blocks(this.pattern, this.mapping);
        int contentWidth = layout.contentWidth();
        int height = layout.scaled(this.height);
        // The viewport is four times the laid size; for example, 100 by 78 becomes 400 by 312.
        SceneViewport view = layout.viewport(contentWidth * 4, height * 4);
        view.refreshRate(240);
        BuildScene scene = new BuildScene(view);
        scene.show(blocks);
        view.ground(0, 1, 0x30808080, 0x55A0A0A0, false);
        SceneControl control = new SceneControl(view, 35.0F, 28.0F, 18.0F);

        // The build in the world is the same authored shape, just read as BlockChoice.
        Component buildName = this.title.isPresent()
                ? FoliosText.inline(this.title.get())
                : Component.translatableWithFallback("folios.build", "Build");
        SceneControl.Extra build = new SceneControl.Extra(
                Component.translatableWithFallback("folios.build.show", "Show in the world"),
                () -> {
                    BuildGuide.start(buildName, blocks);
                    var minecraft = Minecraft.getInstance();
                    if (minecraft.gui.screen() != null) minecraft.gui.screen().onClose();
                });

        // Built once per layout and reused by every draw, so its open or closed state carries
        // across frames.
        Requirements needs = new Requirements(blocks.values());
        return new Body(height, (painter, y) -> {
            int left = 12;
            Shapes.panel(painter, left, y, left + contentWidth, y + height);
            // The window sits one unit inside the panel on every side, so it loses two from each
            // dimension.
            sceneWindow(painter, scene, control, needs,
                    left + 1, y + 1, contentWidth - 2, height - 2, Shapes.Icon.EYE, build);
        });
    }

    static void sceneWindow(FoliosPainter painter, BuildScene scene, SceneControl control,
                            @Nullable Requirements needs,
                            int x, int y, int width, int height,
                            Shapes.@Nullable Icon extra, SceneControl.@Nullable Extra action) {
        // While the board is open, the scene is neither advanced nor drawn.
        if (needs != null && !needs.isEmpty() && needs.isOpen()) {
            // An open requirements board covers the scene entirely.
            needs.popup(painter, x, y, width, height);
            return;
        }
        scene.update(painter.time());
        control.draw(painter, x, y, width, height, extra, action);
        if (needs != null && !needs.isEmpty()) {
            needs.clasp(painter, x + 2, y + height - Requirements.HEADING - 2); // bottom-left corner
        }
    }

    @Override
    public String searchText() {
        // An absent title still contributes the separating space.
        return FoliosText.resolve(this.title.orElse("")) + " " + FoliosText.resolve(this.text);
    }
}
