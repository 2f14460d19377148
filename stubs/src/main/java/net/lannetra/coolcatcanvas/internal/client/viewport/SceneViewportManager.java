// Stand-in for coolcatcanvas's SceneViewportManager: the textures scene viewports render into; none exist here.
package net.lannetra.coolcatcanvas.internal.client.viewport;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;

import org.jspecify.annotations.Nullable;

public final class SceneViewportManager {
    private SceneViewportManager() {}

    /** The texture the viewport was last rendered into, or null: nothing renders, so there is none. */
    public static @Nullable GpuTextureView view(SceneViewport viewport) {
        return null;
    }
}
