// Stand-in for Minecraft's ModelManager: the baked item models, by id.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

/** An id with no model gets the missing model, which leaves the render state as it is. */
public class ModelManager {
    private static final ItemModel MISSING = (state, stack, resolver, displayContext, level, owner, seed) -> {};

    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();

    public ItemModel getItemModel(Identifier id) {
        return itemModels.getOrDefault(id, MISSING);
    }

    public void putItemModel(Identifier id, ItemModel model) {
        itemModels.put(id, model);
    }
}
