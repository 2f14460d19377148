// Stand-in for coolcatcore's ClientGuiEvents: the HUD render hook.
package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The host fires {@code RENDER_HUD.invoker().onRenderHud(graphics, partialTick)} when it draws the HUD. */
public final class ClientGuiEvents {
    public static final Event<RenderHud> RENDER_HUD = new Event<>(listeners -> (graphics, partialTick) -> {
        for (RenderHud listener : listeners) listener.onRenderHud(graphics, partialTick);
    });

    private ClientGuiEvents() {}

    @FunctionalInterface
    public interface RenderHud {
        void onRenderHud(GuiGraphicsExtractor graphics, float partialTick);
    }
}
