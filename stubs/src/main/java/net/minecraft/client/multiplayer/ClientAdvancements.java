// Stand-in for Minecraft's ClientAdvancements: the advancements the client knows, and the player's progress in them.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementTree getTree() {
        return tree;
    }

    /** Learns of an advancement and the player's progress in it, as a server update would. */
    public void update(AdvancementHolder advancement, AdvancementProgress progress) {
        tree.addAll(List.of(advancement));
        this.progress.put(advancement, progress);
    }
}
