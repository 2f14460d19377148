// Stand-in for Minecraft's AdvancementTree: the known advancements, by id.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();

    public void addAll(Collection<AdvancementHolder> advancements) {
        // A later holder with the same id replaces an earlier one, and no parent or child links
        // are made, unlike the game's tree.
        for (AdvancementHolder holder : advancements) nodes.put(holder.id(), new AdvancementNode(holder));
    }

    public void clear() {
        nodes.clear();
    }

    public @Nullable AdvancementNode get(Identifier id) {
        return nodes.get(id);
    }
}
