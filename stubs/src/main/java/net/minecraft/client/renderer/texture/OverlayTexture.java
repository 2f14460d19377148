// Stand-in for Minecraft's OverlayTexture: packed coordinates into the hurt/flash overlay.
package net.minecraft.client.renderer.texture;

/**
 * NO_OVERLAY is 0 in this stub, unlike Minecraft, where it is pack(0, 10).
 */
public class OverlayTexture {
    /** The packed coordinates meaning "no overlay". */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {}
}
