// Stand-in for Minecraft's Items: the item constants, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register(Blocks.AIR, "air");
    /**
     * No block is tied to it here, though Minecraft's barrier item places a block.
     */
    public static final Item BARRIER = register("barrier");
    public static final Item STONE = register(Blocks.STONE, "stone");
    public static final Item OAK_PLANKS = register(Blocks.OAK_PLANKS, "oak_planks");
    public static final Item IRON_BLOCK = register(Blocks.IRON_BLOCK, "iron_block");
    public static final Item BOOK = register("book");
    public static final Item COAL = register("coal");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");

    private Items() {}

    private static Item register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id,
                new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }

    /**
     * A plain Item filed in Item.BY_BLOCK, where Minecraft makes a BlockItem.
     */
    private static Item register(Block block, String name) {
        Item item = register(name);
        Item.BY_BLOCK.put(block, item);
        return item;
    }
}
