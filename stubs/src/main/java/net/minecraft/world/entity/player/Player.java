// Stand-in for Minecraft's Player: a named living entity with an inventory, whose hands hold its selected and offhand slots.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final String name;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final Set<PlayerModelPart> hiddenParts = EnumSet.noneOf(PlayerModelPart.class);

    /** A player whose UUID is made from the name, as for an offline player. */
    protected Player(Level level, String name) {
        this(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The main hand holds the selected hotbar slot, the offhand and armor their own inventory slots. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(inventorySlot(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(inventorySlot(slot), stack);
    }

    private int inventorySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> Inventory.INVENTORY_SIZE;
            case LEGS -> Inventory.INVENTORY_SIZE + 1;
            case CHEST -> Inventory.INVENTORY_SIZE + 2;
            case HEAD -> Inventory.INVENTORY_SIZE + 3;
        };
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm mainArm) {
        this.mainArm = mainArm;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return !hiddenParts.contains(part);
    }

    public void setModelPartShown(PlayerModelPart part, boolean shown) {
        if (shown) hiddenParts.remove(part);
        else hiddenParts.add(part);
    }

    /**
     * Drops a stack from the player's eyes into the level; null for an empty stack.
     *
     * @param throwRandomly whether it flies off in a random direction rather than ahead
     */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
