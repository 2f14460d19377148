// Stand-in for Minecraft's InventoryScreen: the player's own inventory, its main slots and hotbar as the game lays them out.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

public class InventoryScreen extends AbstractContainerScreen<Inventory> {
    public InventoryScreen(Player player) {
        super(player.getInventory(), Component.literal("Inventory"));
        // Only the 27 main slots and 9 hotbar slots exist here; Minecraft's screen also has
        // crafting, armour and offhand slots.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(menu, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(menu, column, 8 + column * 18, 142));
    }
}
