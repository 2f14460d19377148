/*
 * Defines an item whose book id is worked out per stack by book(stack), with the stack's component
 * taking priority over the constructor default. Use, tooltip and display name all rely on that
 * lookup. A stack that resolves to no id acts as a plain item: use passes, no credit line appears
 * and the default name shows. During inventory ticks the READING component is removed whenever
 * FoliosNetwork.isRead reports false for the holding player.
 */
package net.lannetra.folios.api;

import java.util.function.Consumer;

import net.lannetra.folios.internal.FoliosHooks;
import net.lannetra.folios.internal.FoliosNetwork;
import net.lannetra.folios.internal.core.FoliosRegistry;
import net.lannetra.folios.internal.quest.QuestReading;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * An item that opens a book. The book comes from the stack's {@code GUIDE_BOOK} component,
 * or else from the one given to the constructor.
 */
public class FoliosBookItem extends Item {
    /**
     * Fallback id. It is null when the one-argument constructor is used, so stacks without the
     * component then have no book.
     */
    @Nullable private final Identifier book;

    public FoliosBookItem(Properties properties) { this(properties, null); }

    public FoliosBookItem(Properties properties, @Nullable Identifier book) {
        super(properties);
        this.book = book;
    }

    @Nullable
    public Identifier book(ItemStack stack) {
        Identifier named = stack.get(FoliosRegistry.GUIDE_BOOK.get());
        return named != null ? named : book;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Identifier id = book(player.getItemInHand(hand));
        // PASS lets other handling proceed when no book resolves. Otherwise both sides return
        // SUCCESS: the client calls openFromItem, and the server notifies QuestReading only for a
        // ServerPlayer.
        if (id == null) return InteractionResult.PASS;
        if (level.isClientSide()) FoliosHooks.openFromItem(id, hand);
        else if (player instanceof ServerPlayer reader) QuestReading.opened(reader, id);
        return InteractionResult.SUCCESS;
    }

    /** Clears the reading mark from the stack once its owner is no longer reading it. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Only players are checked, and the component test runs first, so isRead is only called
        // for marked stacks.
        if (owner instanceof Player && stack.has(FoliosRegistry.READING.get())
                && !FoliosNetwork.isRead(owner, stack)) stack.remove(FoliosRegistry.READING.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
        Identifier id = book(stack);
        // A null credit adds no line. Styling the copy leaves the component returned by bookCredit
        // unchanged.
        Component credit = id != null ? FoliosHooks.bookCredit(id) : null;
        if (credit != null) builder.accept(credit.copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public Component getName(ItemStack stack) {
        Identifier id = book(stack);
        // Falls back to the item's usual name when no book resolves.
        return id != null ? FoliosHooks.bookName(id) : super.getName(stack);
    }
}
