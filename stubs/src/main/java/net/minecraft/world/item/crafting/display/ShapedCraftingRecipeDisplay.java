// Stand-in for Minecraft's ShapedCraftingRecipeDisplay: a crafting grid pattern, row by row.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
