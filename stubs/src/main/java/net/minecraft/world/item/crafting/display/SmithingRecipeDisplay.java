// Stand-in for Minecraft's SmithingRecipeDisplay: a template, a base and an addition smithed into the result.
package net.minecraft.world.item.crafting.display;

public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
