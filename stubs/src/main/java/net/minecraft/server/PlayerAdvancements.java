// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Meets a criterion of the advancement; true when that changed anything. */
    public boolean award(AdvancementHolder advancement, String criterionKey) {
        return getOrStartProgress(advancement).grantProgress(criterionKey);
    }

    /** Un-meets a criterion of the advancement; true when that changed anything. */
    public boolean revoke(AdvancementHolder advancement, String criterionKey) {
        return getOrStartProgress(advancement).revokeProgress(criterionKey);
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, holder -> new AdvancementProgress(holder.value().criteria()));
    }
}
