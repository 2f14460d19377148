// Stand-in for Minecraft's BlockStateParser: reads "id[prop=value,...]" as a block state, or "#tag[prop=value,...]" as a tag.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private final HolderLookup<Block> blocks;
    private final StringReader reader;
    private final boolean allowNbt;

    private BlockStateParser(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) {
        this.blocks = blocks;
        this.reader = reader;
        this.allowNbt = allowNbt;
    }

    /** A block state, never a tag. */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        BlockStateParser parser = new BlockStateParser(blocks, new StringReader(text), allowNbt);
        if (parser.reader.canRead() && parser.reader.peek() == '#')
            throw parser.error("Tags aren't allowed here, only actual blocks", 0);
        BlockResult result = parser.block();
        parser.end();
        return result;
    }

    /** A block state, or a tag ("#...") with the properties written after it. */
    public static Either<BlockResult, TagResult> parseForTesting(HolderLookup<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        BlockStateParser parser = new BlockStateParser(blocks, new StringReader(text), allowNbt);
        Either<BlockResult, TagResult> result;
        if (parser.reader.canRead() && parser.reader.peek() == '#') {
            parser.reader.skip();
            result = Either.right(parser.tag());
        } else {
            result = Either.left(parser.block());
        }
        parser.end();
        return result;
    }

    private BlockResult block() throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = id();
        Holder<Block> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> error("Unknown block type '" + id + "'", start));
        BlockState state = holder.value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        for (Map.Entry<String, String> written : properties().entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(written.getKey());
            if (property == null) throw error("Block " + id + " does not have property '" + written.getKey() + "'", start);
            state = with(state, property, written.getKey(), written.getValue(), id, properties, start);
        }
        return new BlockResult(state, properties);
    }

    private <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name, String value, Identifier id,
            Map<Property<?>, Comparable<?>> properties, int start) throws CommandSyntaxException {
        T parsed = property.getValue(value).orElseThrow(
                () -> error("Block " + id + " does not accept '" + value + "' for " + name + " property", start));
        properties.put(property, parsed);
        return state.setValue(property, parsed);
    }

    private TagResult tag() throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = id();
        HolderSet<Block> tag = blocks.get(TagKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> error("Unknown block tag '" + id + "'", start));
        return new TagResult(tag, properties());
    }

    /** The "[key=value,...]" part, if there is one. */
    private Map<String, String> properties() throws CommandSyntaxException {
        Map<String, String> properties = new LinkedHashMap<>();
        if (!reader.canRead() || reader.peek() != '[') return properties;
        reader.skip();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int at = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) throw error("Expected a property name", at);
            if (properties.containsKey(key)) throw error("Property '" + key + "' can only be set once", at);
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') throw error("Expected value for property '" + key + "'", reader.getCursor());
            reader.skip();
            reader.skipWhitespace();
            String value = reader.readString();
            properties.put(key, value);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw error("Expected end of properties", reader.getCursor());
            }
        }
        if (!reader.canRead()) throw error("Expected end of properties", reader.getCursor());
        reader.skip();
        return properties;
    }

    private Identifier id() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && idChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw error("Expected a block id", start);
        try {
            return Identifier.parse(text);
        } catch (IllegalArgumentException e) {
            throw error("Invalid ID: " + e.getMessage(), start);
        }
    }

    private void end() throws CommandSyntaxException {
        if (!reader.canRead()) return;
        if (reader.peek() == '{') {
            // Block entity data is always rejected in this stub, with the flag only choosing the
            // message; Minecraft's parser reads a braced compound tag here when allowNbt is set
            // and keeps it in the result.
            throw error(allowNbt ? "Block entity data isn't supported" : "Block entity data isn't allowed here", reader.getCursor());
        }
        throw error("Unexpected trailing text", reader.getCursor());
    }

    private static boolean idChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == ':' || c == '/';
    }

    private CommandSyntaxException error(String message, int cursor) {
        return new CommandSyntaxException(message, reader.getString(), cursor);
    }

    /**
     * Minecraft's BlockResult also carries the parsed block entity tag, or null; this stub's holds
     * only the state and the properties that were written.
     */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties) {
    }

    /**
     * As with BlockResult, Minecraft's TagResult also holds a block entity tag, which this stub
     * leaves out.
     */
    public record TagResult(HolderSet<Block> tag, Map<String, String> vagueProperties) {
    }
}
