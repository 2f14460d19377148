// Stand-in for Minecraft's Item: a kind of item, with its stack size, rarity and name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    /** The item each block is placed from; filled in by {@link Items}. */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final Rarity rarity;
    private final @Nullable ResourceKey<Item> id;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.id = properties.id;
    }

    /** The item a block is placed from, or null when it has none. */
    public static @Nullable Item byBlock(Block block) {
        return BY_BLOCK.get(block);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /** Using the item in a hand; does nothing by default. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Called each tick for a stack in an entity's inventory; does nothing by default. */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
    }

    /** Adds lines under the name in a stack's tooltip; adds none by default. */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
    }

    /** The translation key, from the id given in the properties or else the registered id. */
    public String getDescriptionId() {
        Identifier name = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return name == null ? "item.unregistered" : "item." + name.getNamespace() + "." + name.getPath().replace('/', '.');
    }

    /** The name a stack of this item shows. */
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier name = BuiltInRegistries.ITEM.getKey(this);
        return name != null ? name.toString() : id != null ? id.identifier().toString() : "unregistered_item";
    }

    /** How an item is set up. */
    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;
        private @Nullable ResourceKey<Item> id;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }

    /** What a tooltip is built in: the level, when there is one. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable Level level();

        static TooltipContext of(@Nullable Level level) {
            return () -> level;
        }
    }
}
