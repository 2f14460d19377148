// Stand-in for Minecraft's GuiRenderState: keeps everything drawn in the GUI this frame, in order.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws are kept in the order made. Each kept draw notes its stratum (a new stratum is drawn over all before it)
 * and layer (raised by {@link #up}).
 */
public class GuiRenderState {
    /** One kept draw: a GuiElementRenderState, GuiTextRenderState, GuiItemRenderState or PictureInPictureRenderState. */
    public record Drawn(Object state, int stratum, int layer) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private final List<GuiElementRenderState> elements = new ArrayList<>();
    private final List<GuiTextRenderState> texts = new ArrayList<>();
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    private int stratum;
    private int layer;

    public GuiRenderState() {
    }

    /** Starts a new stratum: what follows is drawn over everything so far. */
    public void nextStratum() {
        stratum++;
        layer = 0;
    }

    /** Moves drawing up a layer within the stratum. */
    public void up() {
        layer++;
    }

    public void addGuiElement(GuiElementRenderState element) {
        keep(element);
        elements.add(element);
    }

    /** Adds a blit to the current layer, without moving up. */
    public void addBlitToCurrentLayer(BlitRenderState blit) {
        keep(blit);
        elements.add(blit);
    }

    public void addText(GuiTextRenderState text) {
        keep(text);
        texts.add(text);
    }

    public void addItem(GuiItemRenderState item) {
        keep(item);
        items.add(item);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) {
        keep(picture);
        pictures.add(picture);
    }

    private void keep(Object state) {
        drawn.add(new Drawn(state, stratum, layer));
    }

    /** Forgets everything drawn. */
    public void reset() {
        drawn.clear();
        elements.clear();
        texts.clear();
        items.clear();
        pictures.clear();
        stratum = 0;
        layer = 0;
    }

    /** Every draw kept, in order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    public List<GuiElementRenderState> elements() {
        return Collections.unmodifiableList(elements);
    }

    public List<GuiTextRenderState> texts() {
        return Collections.unmodifiableList(texts);
    }

    public List<GuiItemRenderState> items() {
        return Collections.unmodifiableList(items);
    }

    public List<PictureInPictureRenderState> pictures() {
        return Collections.unmodifiableList(pictures);
    }

    /** The current stratum, counting from 0. */
    public int stratum() {
        return stratum;
    }
}
