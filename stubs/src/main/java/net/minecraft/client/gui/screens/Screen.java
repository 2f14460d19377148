// Stand-in for Minecraft's Screen: the base of GUI screens — size, widgets, focus and input callbacks.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Sized by {@link #init(int, int)} when opened. The input callbacks answer whether they used the event; by default
 * only Escape is used, to close the screen. Widgets are kept in the order added.
 */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected final Minecraft minecraft;
    protected final Font font;
    private final List<Object> children = new ArrayList<>();
    private @Nullable Object focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** The lines of an item's tooltip: its name, then what the item adds. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        if (!stack.isEmpty())
            stack.getItem().appendHoverText(stack, Item.TooltipContext.of(minecraft.level), TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        return lines;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen and builds its widgets again. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    /** Builds the widgets; called on opening and on every resize. */
    protected void init() {
    }

    protected <T> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
    }

    /** The widgets, in the order added. */
    public List<Object> children() {
        return List.copyOf(children);
    }

    /** The widget keys and clicks go to first, or null. */
    public @Nullable Object getFocused() {
        return focused;
    }

    public void setFocused(@Nullable Object focused) {
        this.focused = focused;
    }

    public void tick() {
    }

    /** Called once when the screen is closed or replaced. */
    public void removed() {
    }

    /** Closes the screen. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Whether the game pauses while the screen is open. */
    public boolean isPauseScreen() {
        return true;
    }

    /** Draws what goes behind the screen's contents: by default a dark wash. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** Draws the screen's contents. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** One frame of the screen: its background, its contents, then the tooltip they set. */
    public void extractRenderStateWithTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.extractDeferredTooltip();
    }

    /** Esc closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused instanceof GuiEventListener widget && widget.keyPressed(event);
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    /** Typed characters go to the focused widget. */
    public boolean charTyped(char codePoint, int modifiers) {
        return focused instanceof GuiEventListener widget && widget.charTyped(codePoint, modifiers);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    public void mouseMoved(double x, double y) {
    }
}
