// Stand-in for coolcatcore's ClientRenderEvents: the hook after the level is drawn.
package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.Event;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** The host fires {@code AFTER_LEVEL.invoker().onRenderLevel(camera, partialTick)} once it has drawn the level. */
public final class ClientRenderEvents {
    public static final Event<AfterLevel> AFTER_LEVEL = new Event<>(listeners -> (camera, partialTick) -> {
        for (AfterLevel listener : listeners) listener.onRenderLevel(camera, partialTick);
    });

    private ClientRenderEvents() {}

    @FunctionalInterface
    public interface AfterLevel {
        void onRenderLevel(CameraRenderState camera, float partialTick);
    }
}
