// Stand-in for Minecraft's GuiGraphicsExtractor: records GUI drawing (fills, blits, texts, items) into a GuiRenderState.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Every draw is recorded with a copy of the current pose and the current scissor area. A tooltip set for the next
 * frame is kept until {@link #extractDeferredTooltip} draws it.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final int mouseX;
    private final int mouseY;
    private @Nullable Tooltip deferredTooltip;

    private record Tooltip(Font font, List<ClientTooltipComponent> lines, int x, int y) {}

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** What is drawn next goes over everything drawn so far. */
    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    /** Clips what follows to the rectangle (and to any clip already in force), until {@link #disableScissor}. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle area = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0))
                .transformMaxBounds(pose);
        ScreenRectangle outer = scissors.peek();
        if (outer != null) {
            ScreenRectangle inside = outer.intersection(area);
            area = inside != null ? inside : new ScreenRectangle(area.left(), area.top(), 0, 0);
        }
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    private @Nullable ScreenRectangle scissor() {
        return scissors.peek();
    }

    /** The on-screen area of the rectangle under the current pose, clipped to the scissor. */
    private @Nullable ScreenRectangle bounds(int x0, int y0, int x1, int y1) {
        ScreenRectangle bounds = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0))
                .transformMaxBounds(pose);
        ScreenRectangle scissor = scissor();
        return scissor != null ? scissor.intersection(bounds) : bounds;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fillGradient(x0, y0, x1, y1, color, color);
    }

    /** A rectangle from {@code top} (ARGB) at the top to {@code bottom} at the bottom. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        int left = Math.min(x0, x1);
        int right = Math.max(x0, x1);
        int upper = Math.min(y0, y1);
        int lower = Math.max(y0, y1);
        guiRenderState.addGuiElement(new ColoredRectangleRenderState(new Matrix3x2f(pose), left, upper, right, lower, top, bottom,
                scissor(), bounds(left, upper, right, lower)));
    }

    /** The region (u, v) of size width x height of a texture of textureWidth x textureHeight, drawn at its own size. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    /** The region (u, v) of size uWidth x vHeight of a texture of textureWidth x textureHeight, stretched to width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        blitSetup(pipeline, new TextureSetup(texture, null, null), x, x + width, y, y + height,
                u / textureWidth, (u + uWidth) / textureWidth, v / textureHeight, (v + vHeight) / textureHeight, color);
    }

    /** A texture view drawn over (x0, y0)-(x1, y1), u0..u1 across and v0..v1 down. */
    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        innerBlit(RenderPipelines.GUI_TEXTURED, texture, sampler, x0, y0, x1, y1, u0, u1, v0, v1, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    /** A whole sprite of the GUI atlas stretched over width x height, tinted by {@code color} (ARGB). */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        blitSetup(pipeline, new TextureSetup(sprite, null, null), x, x + width, y, y + height, 0F, 1F, 0F, 1F, color);
    }

    /** As the tinted one, in white at the given opacity. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {
        int a = Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F);
        blitSprite(pipeline, sprite, x, y, width, height, a << 24 | 0xFFFFFF);
    }

    /** The quad's corners come as the mod's invoker passes them: (x0, y0), then (x1, y1). */
    private void innerBlit(RenderPipeline pipeline, GpuTextureView textureView, GpuSampler sampler,
                           int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color) {
        blitSetup(pipeline, TextureSetup.singleTexture(textureView, sampler), x0, x1, y0, y1, u0, u1, v0, v1, color);
    }

    private void blitSetup(RenderPipeline pipeline, TextureSetup setup,
                           int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color) {
        guiRenderState.addGuiElement(new BlitRenderState(pipeline, setup, new Matrix3x2f(pose), x0, y0, x1, y1,
                u0, u1, v0, v1, color, scissor(), bounds(x0, y0, x1, y1)));
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text != null) text(font, Component.literal(text).getVisualOrderText(), x, y, color, dropShadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        text(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        guiRenderState.addText(new GuiTextRenderState(font, text, new Matrix3x2f(pose), x, y, color, 0, dropShadow, scissor()));
    }

    /** An item as the player holds it. */
    public void item(ItemStack stack, int x, int y) {
        item(minecraft.player, stack, x, y);
    }

    /** An item not held by anyone. */
    public void fakeItem(ItemStack stack, int x, int y) {
        item(null, stack, x, y);
    }

    private void item(@Nullable LivingEntity holder, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        TrackingItemStackRenderState state = new TrackingItemStackRenderState();
        minecraft.getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.GUI, minecraft.level, holder, 0);
        guiRenderState.addItem(new GuiItemRenderState(stack, new Matrix3x2f(pose), state, x, y, scissor()));
    }

    /** The stack's count in the corner of its slot, when it is more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        nextStratum();
        text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, -1, true);
    }

    /** Shows the lines as a tooltip at the given point after this frame's drawing. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        List<ClientTooltipComponent> components = new ArrayList<>(lines.size());
        for (FormattedCharSequence line : lines) components.add(ClientTooltipComponent.create(line));
        setTooltipForNextFrameInternal(font, components, x, y);
    }

    private void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> lines, int x, int y) {
        if (lines.isEmpty()) return;
        deferredTooltip = new Tooltip(font, List.copyOf(lines), x, y);
    }

    /** The tooltip components waiting to be drawn, or an empty list. */
    public List<ClientTooltipComponent> deferredTooltip() {
        return deferredTooltip != null ? deferredTooltip.lines() : List.of();
    }

    /** Draws the tooltip set for this frame, if any, over everything else, and forgets it. */
    public void extractDeferredTooltip() {
        Tooltip tooltip = deferredTooltip;
        if (tooltip == null) return;
        deferredTooltip = null;
        Font font = tooltip.font();
        int width = 0;
        int height = 0;
        for (ClientTooltipComponent line : tooltip.lines()) {
            width = Math.max(width, line.getWidth(font));
            height += line.getHeight(font);
        }
        int x = tooltip.x() + 12;
        int y = tooltip.y() - 12;
        if (x + width > guiWidth()) x = Math.max(4, tooltip.x() - 16 - width);
        if (y + height + 3 > guiHeight()) y = guiHeight() - height - 3;
        nextStratum();
        fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        int lineY = y;
        for (ClientTooltipComponent line : tooltip.lines()) {
            line.extractText(this, font, x, lineY);
            lineY += line.getHeight(font);
        }
        lineY = y;
        for (ClientTooltipComponent line : tooltip.lines()) {
            line.extractImage(font, x, lineY, width, height, this);
            lineY += line.getHeight(font);
        }
    }
}
