/*
 * Decodes a guide page that shows one or more block builds and passes them to Showcase for layout,
 * with an optional title and text. The codec merges a single "build" into the "builds" list and
 * rejects a page that has neither. Each time the page is laid, items looks up each build's JSON
 * through GuideLibrary. It then turns the build into either its blocks, produced by read, or a
 * translated apology. One missing or broken build therefore shows its own message and leaves the
 * others intact.
 */
package net.lannetra.folios.internal.client.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.api.client.page.GuideLayout;
import net.lannetra.folios.api.client.page.GuidePage;
import net.lannetra.folios.api.client.page.GuideText;
import net.lannetra.folios.internal.client.GuideLibrary;
import net.lannetra.folios.internal.client.build.BlockChoice;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record BuildPageElement(List<Showcase.Shown> builds, Optional<String> title, String text, int height, Showcase.Selector selector) implements GuidePage {

    /**
     * The "build" getter always yields empty, so encoding writes every build under "builds";
     * decoding {"build": a, "builds": [b, c]} gives [a, b, c], since the single build is added
     * first; height is limited to 40..130 and defaults to 78.
     */
    public static final MapCodec<BuildPageElement> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Showcase.Shown.CODEC.listOf().optionalFieldOf("builds", List.of()).forGetter(BuildPageElement::builds),
            Showcase.Shown.CODEC.optionalFieldOf("build").forGetter(page -> Optional.<Showcase.Shown>empty()),
            Codec.STRING.optionalFieldOf("title").forGetter(BuildPageElement::title),
            Codec.STRING.optionalFieldOf("text", "").forGetter(BuildPageElement::text),
            Codec.intRange(40, 130).optionalFieldOf("height", 78).forGetter(BuildPageElement::height),
            Showcase.Selector.CODEC.optionalFieldOf("selector", Showcase.Selector.ARROWS).forGetter(BuildPageElement::selector)
    ).apply(instance, (many, one, title, text, height, selector) -> {
        List<Showcase.Shown> all = new ArrayList<>();
        one.ifPresent(all::add);
        all.addAll(many);
        return new BuildPageElement(List.copyOf(all), title, text, height, selector);
    })).validate(page -> page.builds.isEmpty()
            ? DataResult.error(() -> "a build page needs \"build\" or \"builds\"")
            : DataResult.success(page));

    /** The most blocks a single box of a build may fill. */
    private static final int MOST_BLOCKS = 256 * 256;


    @Override
    public List<GuidePage.Laid> lay(GuideLayout layout) {
        // Builds are resolved again on every call, so each layout reads the current library
        // contents.
        return Showcase.lay(layout, title, text, height, selector, items(layout));
    }

    /** The showcase body of this page. */
    Body body(GuideLayout layout) {
        return Showcase.body(layout, height, selector, items(layout));
    }

    /** The resolved rows: a row that can't be read turns into its own apology, missing does not sink the rest. */
    private List<Showcase.Item> items(GuideLayout layout) {
        Identifier book = layout.book().id();
        List<Showcase.Item> items = new ArrayList<>();
        for (Showcase.Shown shown : builds) {
            // An id containing ":" is parsed as a full identifier and gives null if it is
            // malformed; any other id is taken relative to the book, so book "ns:guide" with id
            // "tower" becomes "ns:guide/builds/tower".
            Identifier id = shown.id().contains(":")
                    ? Identifier.tryParse(shown.id())
                    : book.withPath(book.getPath() + "/builds/" + shown.id());
            // A malformed id ends up on the same "missing" path as a build the library does not
            // have.
            JsonObject json = id == null ? null : GuideLibrary.build(id);
            // An explicit name wins; otherwise the build JSON's "name" is used; otherwise the name
            // stays null.
            Component name = shown.name()
                    .<Component>map(GuideText::inline)
                    .orElse(json != null && json.has("name")
                            ? GuideText.inline(json.get("name").getAsString()) : null);
            Showcase.State state;
            if (json == null) {
                state = Showcase.State.saying(Component.translatableWithFallback(
                        "folios.build.missing", "No build %s", shown.id()));
            } else {
                // Any exception thrown while reading becomes a logged error and an "unreadable"
                // message instead of breaking the page: a wrong JSON type, a position without
                // three numbers, or a box over MOST_BLOCKS.
                try {
                    state = Showcase.State.of(read(json));
                } catch (Exception e) {
                    Folios.LOGGER.error("Couldn't read the build {} of the guide {}: {}", id, book, e.getMessage());
                    state = Showcase.State.saying(Component.translatableWithFallback(
                            "folios.build.unreadable", "The build %s couldn't be read", shown.id()));
                }
            }
            // Copied into an effectively final local so the supplier can capture it; the supplier
            // returns the same state on every call.
            Showcase.State known = state;
            items.add(new Showcase.Item(name, () -> known));
        }
        return items;
    }

    /**
     * Reads a build. {@code pattern} and {@code mapping} are laid first and
     * {@code blocks} boxes are laid on top, in order; a box of an empty block clears.
     * The result is moved so that its lowest corner is at the origin.
     */
    static Map<BlockPos, BlockChoice> read(JsonObject json) {
        // Insertion order is kept so that iteration and the final shift keep the order in which
        // blocks were laid.
        Map<BlockPos, BlockChoice> blocks = new LinkedHashMap<>();

        // "pattern" is a list of layers, each a list of row strings; without "mapping" an empty
        // mapping is passed.
        if (json.has("pattern")) {
            List<List<String>> pattern = new ArrayList<>();
            for (JsonElement layer : json.getAsJsonArray("pattern")) {
                List<String> rows = new ArrayList<>();
                for (JsonElement row : layer.getAsJsonArray()) rows.add(row.getAsString());
                pattern.add(rows);
            }
            Map<String, String> mapping = new LinkedHashMap<>();
            if (json.has("mapping")) {
                json.getAsJsonObject("mapping").entrySet()
                        .forEach(entry -> mapping.put(entry.getKey(), entry.getValue().getAsString()));
            }
            blocks.putAll(MultiblockPageElement.blocks(pattern, mapping));
        }

        if (json.has("blocks")) {
            for (JsonElement element : json.getAsJsonArray("blocks")) {
                JsonObject placed = element.getAsJsonObject();
                BlockChoice block = BlockChoice.of(placed.get("block").getAsString());
                // A block that is neither a tag nor has any options is the empty block, and its
                // box erases what lies beneath it.
                boolean clears = !block.isTag() && block.options().isEmpty();

                // "pos" takes precedence over "from"; without "to", the box is that single
                // position.
                BlockPos from = pos(placed.has("pos") ? placed.get("pos") : placed.get("from"));
                BlockPos to = placed.has("to") ? pos(placed.get("to")) : from;
                // Normalising the two corners lets "from" and "to" be given in either order.
                BlockPos low = BlockPos.min(from, to);
                BlockPos high = BlockPos.max(from, to);

                // Only the first factor is cast, but the multiplication then runs in long, so a
                // huge box can't overflow; for example, [0,0,0] to [15,15,15] is 4096 blocks,
                // while 257 x 256 x 1 = 65792 exceeds 65536 and throws.
                long volume = (long) (high.getX() - low.getX() + 1)
                        * (high.getY() - low.getY() + 1) * (high.getZ() - low.getZ() + 1);
                if (volume > MOST_BLOCKS)
                    throw new IllegalArgumentException(
                            "a box of " + volume + " blocks is more than " + MOST_BLOCKS);

                // A hollow box keeps only the positions that lie on at least one of its six faces.
                boolean hollow = placed.has("hollow") && placed.get("hollow").getAsBoolean();
                for (BlockPos pos : BlockPos.betweenClosed(low, high)) {
                    boolean shell = pos.getX() == low.getX() || pos.getX() == high.getX()
                            || pos.getY() == low.getY() || pos.getY() == high.getY()
                            || pos.getZ() == low.getZ() || pos.getZ() == high.getZ();
                    if (hollow && !shell) continue;

                    // betweenClosed hands out one reused mutable position, so an immutable copy is
                    // required before it is stored as a key.
                    BlockPos at = pos.immutable();
                    // Removing first also makes a re-placed position move to the end of the
                    // insertion order.
                    blocks.remove(at); // the later layer wins
                    if (!clears) blocks.put(at, block);
                }
            }
        }

        if (blocks.isEmpty()) return blocks;
        // Finds the lowest corner across all axes separately, which need not be an actual block.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (BlockPos pos : blocks.keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
        }

        // A build that already starts at the origin is returned without being copied.
        if (minX == 0 && minY == 0 && minZ == 0) return blocks;

        Map<BlockPos, BlockChoice> moved = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockChoice> block : blocks.entrySet()) {
            // For example, with a minimum of (-2, 5, 0), a block at (3, 6, 1) moves to (5, 1, 1).
            moved.put(block.getKey().offset(-minX, -minY, -minZ), block.getValue());
        }

        return moved;
    }

    private static BlockPos pos(JsonElement json) {
        JsonArray xyz = json.getAsJsonArray();
        // Any array length other than three is rejected before the coordinates are read.
        if (xyz.size() != 3) throw new IllegalArgumentException("a position is three numbers, [x, y, z]");

        return new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }

    @Override
    public String searchText() {
        // Joins the resolved title, the text and each build's explicit name with spaces; names
        // that come only from the build JSON are not searchable.
        StringBuilder words = new StringBuilder(GuideText.resolve(title.orElse("")))
                .append(' ').append(GuideText.resolve(text));

        builds.forEach(shown -> shown.name().ifPresent(name -> words.append(' ').append(GuideText.resolve(name))));

        return words.toString();
    }
}
