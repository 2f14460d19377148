// Stand-in for coolcatcore's InteractionEvents: item and block use, where the first non-PASS result wins.
package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The host fires {@code USE_ITEM.invoker().useItem(player, hand)} (and USE_BLOCK likewise) before the
 * use happens: the first listener answering anything but PASS decides; PASS lets the use go on.
 */
public final class InteractionEvents {
    public static final Event<UseItem> USE_ITEM = new Event<>(listeners -> (player, hand) -> {
        for (UseItem listener : listeners) {
            InteractionResult result = listener.useItem(player, hand);
            if (!InteractionResult.PASS.equals(result)) return result;
        }
        return InteractionResult.PASS;
    });

    public static final Event<UseBlock> USE_BLOCK = new Event<>(listeners -> (player, hand, hit) -> {
        for (UseBlock listener : listeners) {
            InteractionResult result = listener.useBlock(player, hand, hit);
            if (!InteractionResult.PASS.equals(result)) return result;
        }
        return InteractionResult.PASS;
    });

    private InteractionEvents() {}

    @FunctionalInterface
    public interface UseItem {
        InteractionResult useItem(Player player, InteractionHand hand);
    }

    @FunctionalInterface
    public interface UseBlock {
        InteractionResult useBlock(Player player, InteractionHand hand, BlockHitResult hit);
    }
}
