// Stand-in for Minecraft's AbstractContainerScreen: a screen showing a container's slots, with the hovered slot's tooltip.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.joml.Vector2i;
import org.jspecify.annotations.Nullable;

/** The slots sit at their (x, y) from the top left of the panel, which is centred on screen. */
public abstract class AbstractContainerScreen<T> extends Screen {
    protected final T menu;
    protected final List<Slot> slots = new ArrayList<>();
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected @Nullable Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    public Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    /** Where on screen the middle of the slot that shows this slot of the container is; for the host, to point at it. */
    public Vector2i centre(int containerSlot) {
        for (Slot slot : slots)
            if (slot.getContainerSlot() == containerSlot) return new Vector2i(leftPos + slot.x + 8, topPos + slot.y + 8);
        throw new IllegalArgumentException("No slot shows slot " + containerSlot + " of the container");
    }

    public @Nullable Slot getHoveredSlot() {
        return hoveredSlot;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Draws the slots' items, finds the slot under the cursor, then sets its tooltip. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = null;
        for (Slot slot : slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.item(slot.getItem(), x, y);
            graphics.itemDecorations(font, slot.getItem(), x, y);
            if (mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) hoveredSlot = slot;
        }
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** Sets the hovered item's tooltip for this frame: its name, then the lines its item adds. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot == null || !hoveredSlot.hasItem()) return;
        ItemStack stack = hoveredSlot.getItem();
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(stack.getHoverName().getVisualOrderText());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                line -> lines.add(line.getVisualOrderText()), TooltipFlag.NORMAL);
        graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
}
