// Stand-in for Minecraft's Recipe: a recipe, which shows itself as recipe displays.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<T> {
    /** How the recipe looks in a recipe book: one display per way it can be shown. */
    List<RecipeDisplay> display();
}
