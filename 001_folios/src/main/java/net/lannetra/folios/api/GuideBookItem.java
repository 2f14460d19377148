package net.lannetra.folios.api;

import java.util.function.Consumer;

import net.lannetra.folios.internal.GuideHooks;
import net.lannetra.folios.internal.GuideNetwork;
import net.lannetra.folios.internal.core.GuideRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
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

/** A guidebook item that opens the book its stack names, or else the one given at construction.
 *
 * <p>The book a stack names comes from {@link GuideBooks#bookOf}. Right-click opens it,
 * the name is the book's, and the tooltip names its author.
 */
public class GuideBookItem extends Item {
    private final @Nullable Identifier book;

    /** Creates a book item with no fixed book. Every stack needs its own. */
    public GuideBookItem(Properties properties) {
        this(properties, null);
    }

    /** Creates a book item with a fixed book, read only while the stack names nothing else. */
    public GuideBookItem(Properties properties, @Nullable Identifier book) {
        super(properties);
        this.book = book;
    }

    /** The book this stack opens, or {@code null} if it names none. */
    public @Nullable Identifier book(ItemStack stack) {
        Identifier named = GuideBooks.bookOf(stack);
        return named != null ? named : book;
    }

    // INTERACTION

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        Identifier id = book(player.getItemInHand(hand));
        if (id == null) return InteractionResult.PASS;
        if (level.isClientSide()) GuideHooks.openFromItem(id, hand);
        return InteractionResult.SUCCESS;
    }

    // LIFECYCLE

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Drops the reading marker once the stack is no longer reported as being read.
        if (owner instanceof Player && stack.has(GuideRegistry.READING.get())
                && !GuideNetwork.isRead(owner, stack)) {
            stack.remove(GuideRegistry.READING.get());
        }
    }

    // DISPLAY

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
        Identifier id = book(stack);
        if (id == null) return;
        builder.accept(Component.translatableWithFallback("folios.guide_book.from", "From %s",
                GuideHooks.bookAuthor(id)).withStyle(ChatFormatting.GRAY));
    }

    @Override
    public Component getName(ItemStack stack) {
        Identifier id = book(stack);
        return id != null ? GuideHooks.bookName(id) : super.getName(stack);
    }
}
