package net.lannetra.folios.api.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.lannetra.folios.internal.client.paint.ScaledGuiItems;
import net.lannetra.folios.internal.client.paint.ScreenAtlas;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A small drawn picture in the guide, held either as a registered {@link Identifier} texture or as an item shown
 * with its cycling tag rotation
 *
 * <p>In a book's data it is written as a texture path ending in {@code .png}, an object with a {@code texture} or
 * {@code item} entry, or an item value, and parsed by {@link #read(JsonElement)}.
 */
public final class FoliosIcon {

    /** The icon that draws nothing, so callers can hold one unconditionally. */
    public static final FoliosIcon NONE = new FoliosIcon(null, null);

    private final @Nullable FoliosStack stack;
    private final @Nullable Identifier texture;

    private FoliosIcon(final @Nullable FoliosStack stack, final @Nullable Identifier texture) {
        this.stack = stack;
        this.texture = texture;
    }

    /**
     * An icon that draws the given item, cycling through its stacks.
     *
     * @param stack the item to show.
     * @return the item icon.
     */
    public static FoliosIcon of(final FoliosStack stack) {
        return new FoliosIcon(stack, null);
    }

    /**
     * An icon that draws a registered texture.
     *
     * @param texture the texture identifier.
     * @return the texture icon.
     */
    public static FoliosIcon texture(final Identifier texture) {
        return new FoliosIcon(null, texture);
    }

    /**
     * Reads an icon from its authored form - an item value, a string ending in {@code .png} as a texture path, or an
     * object with a {@code texture} or {@code item} entry
     *
     * @param element the authored value, or {@code null} or JSON null for no icon.
     * @return the parsed icon, or {@link #NONE} when nothing was authored.
     * @throws RuntimeException if the value names no valid item, or if a texture is not a valid identifier.
     */
    public static FoliosIcon read(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) return NONE;
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("texture")) {
                return texture(Identifier.parse(object.get("texture").getAsString()));
            }
            if (object.has("item")) {
                return of(FoliosStack.CODEC.parse(JsonOps.INSTANCE, object.get("item")).getOrThrow());
            }
        }
        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            if (value.endsWith(".png")) return texture(Identifier.parse(value));
        }
        return of(FoliosStack.CODEC.parse(JsonOps.INSTANCE, element).getOrThrow());
    }

    /**
     * Whether this icon draws nothing.
     *
     * @return {@code true} when the icon has neither an item nor a texture.
     */
    public boolean isEmpty() {
        return stack == null && texture == null;
    }

    /**
     * The item behind this icon, when it shows one
     *
     * @return the item icon's item, or {@code null} for a texture icon.
     */
    public @Nullable FoliosStack stack() {
        return stack;
    }

    /**
     * The texture behind this icon, when it shows one
     *
     * @return the texture icon's texture, or {@code null} for an item icon.
     */
    public @Nullable Identifier texture() {
        return texture;
    }

    /**
     * Draws the icon at its natural size, an item through {@link FoliosPainter#quietItem}
     *
     * @param painter the painter to draw with.
     * @param x the x the icon's top-left sits at.
     * @param y the y the icon's top-left sits at.
     */
    public void drawQuiet(final FoliosPainter painter, final int x, final int y) {
        if (texture != null) {
            painter.texture(texture, x, y, 16, 16, 0f, 0f, 1f, 1f, -1);
        } else if (stack != null) {
            painter.quietItem(stack.at(painter.time(FoliosStack.CYCLE_SECONDS)), x, y);
        }
    }

    /**
     * Draws the icon at {@code x, y}, top-left, at its natural size
     *
     * @param painter the painter to draw with.
     * @param x the x the icon's top-left corner lands on.
     * @param y the y the icon's top-left corner lands on.
     */
    public void draw(final FoliosPainter painter, final int x, final int y) {
        if (texture != null) {
            painter.texture(texture, x, y, 16, 16, 0f, 0f, 1f, 1f, -1);
        } else if (stack != null) {
            painter.item(stack.at(painter.time(FoliosStack.CYCLE_SECONDS)), x, y);
        }
    }

    /**
     * Draws the icon directly on the graphics at {@code x, y}, top-left, as a square of the given size
     *
     * <p>A texture samples its full area; an item draws as a fake item inside {@link ScaledGuiItems#sharp sharp},
     * scaled from its 16px size when needed.
     *
     * @param graphics the extraction to draw with.
     * @param x the screen x the icon's top-left corner lands on.
     * @param y the screen y the icon's top-left corner lands on.
     * @param size the square's edge in screen pixels.
     * @param time the animation clock in seconds, driving an item icon's cycling stacks.
     */
    public void draw(final GuiGraphicsExtractor graphics, final int x, final int y, final int size, final float time) {
        if (texture != null) {
            // A texture the screen atlas cannot draw falls back to the plain blit
            if (!ScreenAtlas.blit(graphics, texture, x, y, x + size, y + size, 0f, 0f, 1f, 1f, -1)) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0f, 0f, size, size, size, size, size, size);
            }
        } else if (stack != null) {
            ScaledGuiItems.sharp(() -> {
                if (size == 16) {
                    graphics.fakeItem(stack.at(time), x, y);
                } else {
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(x, y);
                    graphics.pose().scale(size / 16f, size / 16f);
                    graphics.fakeItem(stack.at(time), 0, 0);
                    graphics.pose().popMatrix();
                }
            });
        }
    }
}
