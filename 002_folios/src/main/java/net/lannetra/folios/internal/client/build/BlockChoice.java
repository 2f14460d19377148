package net.lannetra.folios.internal.client.build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/**
 * One block a build calls for, as written: either an exact block state or any block in a tag with the given properties. When it is a tag, it rotates through its options.
 */
public final class BlockChoice {
    private final String written;
    private @Nullable BlockState state;
    private @Nullable TagKey<Block> tag;
    private Map<String, String> properties = Map.of();
    private @Nullable List<BlockState> options;
    private boolean failed;

    private BlockChoice(String written, @Nullable BlockState state) {
        this.written = written;
        this.state = state;
        if (state != null) this.options = List.of(state);
    }

    public static BlockChoice of(String written) {
        return new BlockChoice(written.strip(), null);
    }

    public static BlockChoice of(BlockState state) {
        return new BlockChoice(state.toString(), state);
    }

    /**
     * True when the written name is a block tag.
     */
    public boolean isTag() {
        return this.written.startsWith("#");
    }

    /**
     * Resolve the choice into its options, parsing the written name against the block registry once and caching the result.
     */
    public List<BlockState> options() {
        if (this.options != null) return this.options;
        if (this.failed) return List.of();
        try {
            var parsed = BlockStateParser.parseForTesting(BuiltInRegistries.BLOCK, this.written, false);
            var found = new ArrayList<BlockState>();
            parsed.ifLeft(block -> {
                this.state = block.blockState();
                found.add(block.blockState());
            });
            parsed.ifRight(result -> {
                this.properties = result.vagueProperties();
                var set = result.tag();
                if (set instanceof HolderSet.Named<Block> named) this.tag = named.key();
                for (var holder : result.tag()) {
                    found.add(withProperties(holder.value().defaultBlockState(), this.properties));
                }
                found.sort(Comparator.comparing(each -> BuiltInRegistries.BLOCK.getKey(each.getBlock()).toString()));
            });
            // Air is never an option
            found.removeIf(BlockState::isAir);
            if (found.isEmpty() && isTag()) return List.of();
            this.options = List.copyOf(found);
        } catch (Exception e) {
            // An unreadable name counts as nothing; the failure is remembered so it is logged only once
            this.failed = true;
            Folios.LOGGER.warn("A build names a block it can't read, {}: {}", this.written, e.getMessage());
            return List.of();
        }
        return this.options;
    }

    private static BlockState withProperties(BlockState state, Map<String, String> properties) {
        for (var entry : properties.entrySet()) {
            var property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property != null) state = with(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    /**
     * The option on show at the given time, rotating through the options. Null when there are no options.
     */
    public @Nullable BlockState shown(float time) {
        var all = options();
        return all.isEmpty() ? null : all.get(Math.floorMod((int) time, all.size()));
    }

    /**
     * Whether there is more than one option to rotate through.
     */
    public boolean cycles() {
        return options().size() > 1;
    }

    /**
     * Whether a block already in the world matches the block of any of the options.
     */
    public boolean matches(BlockState there) {
        for (var option : options()) if (option.getBlock() == there.getBlock()) return true;
        return false;
    }

    /**
     * The key this choice is grouped under: its block when exact, otherwise the written tag without properties.
     */
    public Object key() {
        options();
        if (this.state != null) return this.state.getBlock();
        return isTag() ? this.written.replaceAll("\\[.*", "") : this.written;
    }

    /**
     * How many items placing this choice takes.
     */
    public int items() {
        var all = options();
        return all.isEmpty() ? 1 : items(all.get(0));
    }

    public static int items(BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) return 0;
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) return 0;
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) return 2;
        return 1;
    }

    /**
     * The item stack of the option on show, with at least one item.
     */
    public net.minecraft.world.item.ItemStack stack(float time, int count) {
        var shown = shown(time);
        return shown == null ? net.minecraft.world.item.ItemStack.EMPTY
                : new net.minecraft.world.item.ItemStack(shown.getBlock().asItem(), Math.max(1, count));
    }

    /**
     * The display name: "Any" and the tag's name for a tag, otherwise the name of the block on show.
     */
    public Component name(float time) {
        options();
        if (this.tag != null) {
            // Fall back to words built from the last part of the tag's path
            var key = "tag.block." + this.tag.location().getNamespace()
                    + "." + this.tag.location().getPath().replace('/', '.');
            var path = this.tag.location().getPath();
            var words = new StringBuilder();
            for (var word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
                if (word.isEmpty()) continue;
                if (!words.isEmpty()) words.append(' ');
                words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return Component.translatableWithFallback("folios.build.any", "Any %s",
                    Component.translatableWithFallback(key, words.toString()));
        }
        var shown = shown(time);
        return shown != null ? shown.getBlock().getName() : Component.literal(this.written);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockChoice choice && this.written.equals(choice.written) && Objects.equals(this.state, choice.state);
    }

    @Override
    public int hashCode() {
        return this.written.hashCode();
    }

    @Override
    public String toString() {
        return this.written;
    }
}
