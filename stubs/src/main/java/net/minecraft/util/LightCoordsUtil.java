// Stand-in for Minecraft's LightCoordsUtil: block light in the low half-word, sky light in the high one.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    /** The brighter of each light of the two. */
    public static int max(int first, int second) {
        return pack(Math.max(block(first), block(second)), Math.max(sky(first), sky(second)));
    }
}
