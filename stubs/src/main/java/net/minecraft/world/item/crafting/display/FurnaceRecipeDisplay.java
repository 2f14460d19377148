// Stand-in for Minecraft's FurnaceRecipeDisplay: an ingredient cooked with fuel for some ticks.
package net.minecraft.world.item.crafting.display;

public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay fuel, SlotDisplay result, SlotDisplay craftingStation,
        int duration) implements RecipeDisplay {
}
