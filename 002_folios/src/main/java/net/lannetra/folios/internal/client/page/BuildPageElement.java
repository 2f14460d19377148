/*
 * Turns build entries into carousel items: each entry names a build file, fetched from
 * FoliosLibrary and read into a map from block position to block choice. The map starts from an
 * optional pattern with mapping. A list of single blocks or boxes is then applied in order on top,
 * and the result is shifted so its smallest coordinates are zero. Each item's state holds either
 * those blocks or a message saying the build is missing or could not be read. Both lay and body
 * rebuild the items on every call and hand them to Showcase with the height and selector.
 */
package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosText;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A spin of built structures, shown through the shared carousel in {@link Showcase}.
 */
public record BuildPageElement(List<Showcase.Shown> builds, Optional<String> title, String text, int height,
          Showcase.Selector selector) implements FoliosPageElement {
    /**
     * The "text" field defaults to an empty string and "height" to 78, accepted only from 40 to
     * 130; an absent "selector" means ARROWS.
     */
    public static final MapCodec<BuildPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Showcase.Shown.CODEC.fieldOf("build").forGetter(BuildPageElement::builds),
                    FoliosText.CODEC.optionalFieldOf("title").forGetter(BuildPageElement::title),
                    FoliosText.CODEC.optionalFieldOf("text", "").forGetter(BuildPageElement::text),
                    Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(BuildPageElement::height),
                    Showcase.Selector.CODEC.optionalFieldOf("selector", Showcase.Selector.ARROWS).forGetter(BuildPageElement::selector)
            ).apply(instance, BuildPageElement::new));

    /** The most blocks a single box of a build may cover. */
    private static final int MOST_BLOCKS = 65536;

    @Override
    public List<Laid> lay(FoliosLayout layout) {
        // Every call resolves the builds again through items, so FoliosLibrary.build is called
        // anew for each layout.
        return Showcase.lay(layout, this.title, this.text, this.height, this.selector, this.items(layout));
    }

    /** The carousel alone, for the page that takes it as its whole body. */
    Body body(FoliosLayout layout) {
        return Showcase.body(layout, this.height, this.selector, this.items(layout));
    }

    /** The shelf of builds, resolved against the book for a compact one given by name. */
    private List<Showcase.Item> items(FoliosLayout layout) {
        Identifier book = layout.book().id();
        List<Showcase.Item> items = new ArrayList<>();
        for (Showcase.Shown shown : this.builds) {
            // Ids with a colon are parsed whole; others are relative to the book, so book
            // "mod:guide" with id "tower" looks up "mod:guide/builds/tower".
            Identifier id = shown.id().contains(":")
                    ? Identifier.tryParse(shown.id())
                    : book.withPath(book.getPath() + "/builds/" + shown.id());
            // An id that fails to parse gives null here, so it gets the same missing message as a
            // build the library lacks.
            JsonObject json = id == null ? null : FoliosLibrary.build(id);
            // A label on the entry wins over the file's "name"; with neither, or with no file, the
            // name stays null.
            Component name = shown.label().map(FoliosText::inline).orElse(
                    json != null && json.has("name") ? FoliosText.inline(json.get("name").getAsString()) : null);
            Showcase.State state = json == null
                    ? Showcase.State.saying(Component.translatableWithFallback("folios.build.missing", "No build %s", shown.id()))
                    : readable(json, shown.id(), id, book);
            // The state is computed now, once per call of items; the supplier only hands back that
            // ready value.
            items.add(new Showcase.Item(name, () -> state));
        }
        return items;
    }

    private static Showcase.State readable(JsonObject json, String id, Identifier path, Identifier book) {
        try {
            return Showcase.State.of(read(json));
        } catch (Exception error) {
            Folios.LOGGER.error("Couldn't read the build {} of the guide {}: {}", path, book, error.getMessage());
            return Showcase.State.saying(Component.translatableWithFallback("folios.build.unreadable", "The build %s couldn't be read", id));
        }
    }

    /**
     * A build file in the same {@code pattern} + {@code mapping} form the multiblock element
     * reads, plus a plain block list, the whole moved so its lowest corner sits at the origin.
     */
    static Map<BlockPos, BlockChoice> read(JsonObject json) {
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();
        // Pattern blocks go in first, so entries in "blocks" can overwrite or clear them.
        if (json.has("pattern")) {
            List<List<String>> pattern = new ArrayList<>();
            for (JsonElement layer : json.getAsJsonArray("pattern")) {
                List<String> rows = new ArrayList<>();
                for (JsonElement row : layer.getAsJsonArray()) {
                    rows.add(row.getAsString());
                }
                pattern.add(rows);
            }
            Map<String, String> mapping = new LinkedHashMap<>();
            if (json.has("mapping")) {
                json.getAsJsonObject("mapping").entrySet().forEach(entry -> mapping.put(entry.getKey(), entry.getValue().getAsString()));
            }
            blocks.putAll(MultiblockPageElement.blocks(pattern, mapping));
        }
        if (json.has("blocks")) {
            for (JsonElement element : json.getAsJsonArray("blocks")) {
                JsonObject placed = element.getAsJsonObject();
                BlockChoice block = BlockChoice.of(placed.get("block").getAsString());
                // A block with no options clears the positions instead of filling them.
                boolean clears = !block.isTag() && block.options().isEmpty();
                // "pos" takes precedence over "from"; with neither, pos receives null and the read
                // throws. Without "to" the box is the single block at from.
                BlockPos from = pos(placed.has("pos") ? placed.get("pos") : placed.get("from"));
                BlockPos to = placed.has("to") ? pos(placed.get("to")) : from;
                // Corners may come in any order; min and max sort each axis, so [3,0,0] to [1,2,0]
                // becomes the box [1,0,0] to [3,2,0].
                BlockPos low = BlockPos.min(from, to);
                BlockPos high = BlockPos.max(from, to);
                // Computed in long so a huge box cannot overflow int before the check; 16 by 16 by
                // 256 is exactly 65536 and passes, while one block more fails.
                long volume = (long) (high.getX() - low.getX() + 1) * (high.getY() - low.getY() + 1) * (high.getZ() - low.getZ() + 1);
                if (volume > MOST_BLOCKS) {
                    throw new IllegalArgumentException("a box of " + volume + " blocks is more than " + MOST_BLOCKS);
                }
                boolean hollow = placed.has("hollow") && placed.get("hollow").getAsBoolean();
                for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
                    // A position is on the shell when it lies on any face; in a hollow 3 by 3 by 3
                    // box only the centre is skipped, leaving 26 blocks.
                    boolean shell = pos.getX() == low.getX() || pos.getX() == high.getX()
                            || pos.getY() == low.getY() || pos.getY() == high.getY()
                            || pos.getZ() == low.getZ() || pos.getZ() == high.getZ();
                    if (hollow && !shell) {
                        continue;
                    }
                    // betweenClosed reuses one mutable position while iterating, so a fixed copy
                    // is needed before it becomes a map key.
                    BlockPos at = pos.immutable();
                    // Removing before putting makes a later entry replace an earlier one at the
                    // same place and moves that key to the end of the insertion order.
                    blocks.remove(at);
                    if (!clears) {
                        blocks.put(at, block);
                    }
                }
            }
        }
        if (blocks.isEmpty()) {
            return blocks;
        }
        // Moves everything so the lowest corner sits at the origin.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (BlockPos pos : blocks.keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
        }
        // Already at the origin, so the map is returned without copying.
        if (minX == 0 && minY == 0 && minZ == 0) {
            return blocks;
        }
        Map<BlockPos, BlockChoice> moved = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockChoice> block : blocks.entrySet()) {
            moved.put(block.getKey().offset(-minX, -minY, -minZ), block.getValue());
        }
        return moved;
    }

    private static BlockPos pos(JsonElement json) {
        JsonArray xyz = json.getAsJsonArray();
        // Anything other than exactly three entries is rejected; a value that is not an array
        // throws from getAsJsonArray.
        if (xyz.size() != 3) {
            throw new IllegalArgumentException("a position is three numbers, [x, y, z]");
        }
        return new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }

    @Override
    public String searchText() {
        // Joins the resolved title, the text and every entry label, each separated by a single
        // space.
        StringBuilder words = new StringBuilder(FoliosText.resolve(this.title.orElse(""))).append(' ').append(FoliosText.resolve(this.text));
        this.builds.forEach(shown -> shown.label().ifPresent(name -> words.append(' ').append(FoliosText.resolve(name))));
        return words.toString();
    }
}
