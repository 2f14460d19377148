package net.lannetra.folios.api.client.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A chapter icon. Normally an item ({@code "minecraft:diamond"} in the book); a file becomes a texture
 * ({@code "folios:textures/icons/victory.png"}), drawn as a flat 16x16 quad. {@link #NONE} draws nothing.
 */
public final class GuideIcon {

    public static final GuideIcon NONE = new GuideIcon(null, null);

    private final @Nullable GuideStack stack;
    private final @Nullable Identifier texture;

    private GuideIcon(@Nullable GuideStack stack, @Nullable Identifier texture) {
        this.stack = stack;
        this.texture = texture;
    }

    public static GuideIcon of(GuideStack stack) {
        return new GuideIcon(stack, null);
    }

    public static GuideIcon texture(Identifier texture) {
        return new GuideIcon(null, texture);
    }

    /** Reads {@code "item"} (native stack JSON), {@code "texture"} or a bare id/file from the chapter manifest. */
    public static GuideIcon read(@Nullable JsonElement json) {
        if (json != null && !json.isJsonNull()) {
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                if (object.has("texture"))
                    return texture(Identifier.parse(object.get("texture").getAsString()));
                if (object.has("item"))
                    return of(GuideStack.CODEC.parse(JsonOps.INSTANCE, object.get("item")).getOrThrow());
            }
            if (json.isJsonPrimitive()) {
                String text = json.getAsString();
                if (text.endsWith(".png")) return texture(Identifier.parse(text));
            }
            return of(GuideStack.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        }
        return NONE;
    }

    public boolean isEmpty() {
        return stack == null && texture == null;
    }

    public @Nullable GuideStack stack() {
        return stack;
    }

    public @Nullable Identifier texture() {
        return texture;
    }

    /** The 16x16 icon at ({@code x},{@code y}). */
    public void draw(GuidePainter painter, int x, int y) {
        if (texture != null)
            painter.texture(texture, x, y, 16, 16, 0, 0, 1, 1, 0xFFFFFFFF);
        else if (stack != null)
            painter.item(stack.at(painter.time()), x, y);
    }

    /**
     * Draws at any size, for surfaces without a painter. Blits a texture directly; scales the item through the
     * gui matrices when the size is not 16.
     */
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int size, float seconds) {
        if (texture != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, size, size, size, size, size, size);
        } else if (stack != null) {
            if (size == 16) {
                graphics.fakeItem(stack.at(seconds), x, y);
            } else {
                graphics.pose().pushMatrix();
                graphics.pose().translate(x, y);
                graphics.pose().scale(size / 16.0F, size / 16.0F);
                graphics.fakeItem(stack.at(seconds), 0, 0);
                graphics.pose().popMatrix();
            }
        }
    }
}
