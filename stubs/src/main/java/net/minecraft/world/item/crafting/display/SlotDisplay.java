// Stand-in for Minecraft's SlotDisplay: what one recipe slot can show, resolved into stacks.
package net.minecraft.world.item.crafting.display;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface SlotDisplay {
    /** A kind byte, then the display's parts; a stack goes as its item id and count. */
    StreamCodec<ByteBuf, SlotDisplay> STREAM_CODEC = StreamCodec.of(SlotDisplay::write, SlotDisplay::read);

    /** The stacks the slot shows in turn. */
    List<ItemStack> resolveForStacks(ContextMap context);

    /** A slot that shows nothing. */
    record Empty() implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of();
        }
    }

    /** A slot that shows one stack. */
    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return stack.isEmpty() ? List.of() : List.of(stack);
        }
    }

    /** A slot that shows every item in a tag. */
    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> stacks = new ArrayList<>();
            // The context is ignored and the built-in registry is read, whereas Minecraft looks
            // the tag up in registries taken from the context.
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) stacks.add(new ItemStack(holder.value()));
            return stacks;
        }
    }

    /** A slot that shows what each of its displays shows, one after another. */
    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> stacks = new ArrayList<>();
            for (SlotDisplay display : contents) stacks.addAll(display.resolveForStacks(context));
            return stacks;
        }
    }

    private static void write(ByteBuf buffer, SlotDisplay display) {
        // Only these four kinds can be sent here; Minecraft has more, such as a single-item slot
        // and an any-fuel slot, and dispatches by registered type rather than a fixed byte.
        switch (display) {
            case Empty empty -> buffer.writeByte(0);
            case ItemStackSlotDisplay item -> {
                buffer.writeByte(1);
                // Only the item id and count are sent, whereas Minecraft sends the whole stack
                // with its components.
                Identifier id = BuiltInRegistries.ITEM.getKey(item.stack().getItem());
                Identifier.STREAM_CODEC.encode(buffer, id != null ? id : Identifier.withDefaultNamespace("air"));
                ByteBufCodecs.VAR_INT.encode(buffer, item.stack().getCount());
            }
            case TagSlotDisplay tag -> {
                buffer.writeByte(2);
                Identifier.STREAM_CODEC.encode(buffer, tag.tag().location());
            }
            case Composite composite -> {
                buffer.writeByte(3);
                ByteBufCodecs.VAR_INT.encode(buffer, composite.contents().size());
                for (SlotDisplay part : composite.contents()) write(buffer, part);
            }
            default -> throw new IllegalArgumentException("Can't send slot display " + display);
        }
    }

    private static SlotDisplay read(ByteBuf buffer) {
        byte kind = buffer.readByte();
        return switch (kind) {
            case 0 -> Empty.INSTANCE;
            case 1 -> {
                Item item = BuiltInRegistries.ITEM.getOptional(Identifier.STREAM_CODEC.decode(buffer)).orElse(Items.AIR);
                int count = ByteBufCodecs.VAR_INT.decode(buffer);
                yield new ItemStackSlotDisplay(new ItemStack(item, count));
            }
            case 2 -> new TagSlotDisplay(TagKey.create(Registries.ITEM, Identifier.STREAM_CODEC.decode(buffer)));
            case 3 -> {
                int size = ByteBufCodecs.VAR_INT.decode(buffer);
                List<SlotDisplay> contents = new ArrayList<>(size);
                for (int i = 0; i < size; i++) contents.add(read(buffer));
                yield new Composite(List.copyOf(contents));
            }
            default -> throw new IllegalArgumentException("Unknown slot display kind " + kind);
        };
    }
}
