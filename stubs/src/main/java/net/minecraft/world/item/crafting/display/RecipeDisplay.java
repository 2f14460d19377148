// Stand-in for Minecraft's RecipeDisplay: what a recipe shows in a recipe book.
package net.minecraft.world.item.crafting.display;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public interface RecipeDisplay {
    /** A kind byte, then the display's fields in order. */
    StreamCodec<ByteBuf, RecipeDisplay> STREAM_CODEC = StreamCodec.of(RecipeDisplay::write, RecipeDisplay::read);

    /** What the recipe makes. */
    SlotDisplay result();

    /** Where the recipe is made. */
    SlotDisplay craftingStation();

    private static void write(ByteBuf buffer, RecipeDisplay display) {
        StreamCodec<ByteBuf, SlotDisplay> slot = SlotDisplay.STREAM_CODEC;
        // Kinds are told apart by a fixed byte and a type switch here, whereas Minecraft writes
        // the display's registered type and dispatches to that type's own codec.
        switch (display) {
            case ShapedCraftingRecipeDisplay shaped -> {
                buffer.writeByte(0);
                ByteBufCodecs.VAR_INT.encode(buffer, shaped.width());
                ByteBufCodecs.VAR_INT.encode(buffer, shaped.height());
                writeList(buffer, shaped.ingredients());
            }
            case ShapelessCraftingRecipeDisplay shapeless -> {
                buffer.writeByte(1);
                writeList(buffer, shapeless.ingredients());
            }
            case FurnaceRecipeDisplay furnace -> {
                buffer.writeByte(2);
                slot.encode(buffer, furnace.ingredient());
                slot.encode(buffer, furnace.fuel());
                ByteBufCodecs.VAR_INT.encode(buffer, furnace.duration());
            }
            case StonecutterRecipeDisplay cutting -> {
                buffer.writeByte(3);
                slot.encode(buffer, cutting.input());
            }
            case SmithingRecipeDisplay smithing -> {
                buffer.writeByte(4);
                slot.encode(buffer, smithing.template());
                slot.encode(buffer, smithing.base());
                slot.encode(buffer, smithing.addition());
            }
            default -> throw new IllegalArgumentException("Can't send recipe display " + display);
        }
        slot.encode(buffer, display.result());
        slot.encode(buffer, display.craftingStation());
    }

    private static RecipeDisplay read(ByteBuf buffer) {
        StreamCodec<ByteBuf, SlotDisplay> slot = SlotDisplay.STREAM_CODEC;
        byte kind = buffer.readByte();
        return switch (kind) {
            case 0 -> {
                int width = ByteBufCodecs.VAR_INT.decode(buffer);
                int height = ByteBufCodecs.VAR_INT.decode(buffer);
                List<SlotDisplay> ingredients = readList(buffer);
                yield new ShapedCraftingRecipeDisplay(width, height, ingredients, slot.decode(buffer), slot.decode(buffer));
            }
            case 1 -> new ShapelessCraftingRecipeDisplay(readList(buffer), slot.decode(buffer), slot.decode(buffer));
            case 2 -> {
                SlotDisplay ingredient = slot.decode(buffer);
                SlotDisplay fuel = slot.decode(buffer);
                int duration = ByteBufCodecs.VAR_INT.decode(buffer);
                yield new FurnaceRecipeDisplay(ingredient, fuel, slot.decode(buffer), slot.decode(buffer), duration);
            }
            case 3 -> new StonecutterRecipeDisplay(slot.decode(buffer), slot.decode(buffer), slot.decode(buffer));
            case 4 -> new SmithingRecipeDisplay(slot.decode(buffer), slot.decode(buffer), slot.decode(buffer),
                    slot.decode(buffer), slot.decode(buffer));
            default -> throw new IllegalArgumentException("Unknown recipe display kind " + kind);
        };
    }

    private static void writeList(ByteBuf buffer, List<SlotDisplay> displays) {
        ByteBufCodecs.VAR_INT.encode(buffer, displays.size());
        for (SlotDisplay display : displays) SlotDisplay.STREAM_CODEC.encode(buffer, display);
    }

    private static List<SlotDisplay> readList(ByteBuf buffer) {
        int size = ByteBufCodecs.VAR_INT.decode(buffer);
        List<SlotDisplay> displays = new ArrayList<>(size);
        for (int i = 0; i < size; i++) displays.add(SlotDisplay.STREAM_CODEC.decode(buffer));
        return List.copyOf(displays);
    }
}
