// Stand-in for coolcatcanvas's ConfigStyle: the current theme mode and the sizes of textures.
package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.minecraft.resources.Identifier;

public final class ConfigStyle {
    /** The size of the game's missing texture, used for a texture that can't be read. */
    private static final int MISSING = 16;
    private static final Map<Identifier, int[]> SIZES = new ConcurrentHashMap<>();

    private ConfigStyle() {}

    /** The theme mode chosen in {@link StyleSettings}. */
    public static ConfigTheme.Mode mode() {
        return StyleSettings.mode();
    }

    /** A texture's width and height, read from the PNG header of {@code assets/<namespace>/<path>} on the class path. */
    public static int[] textureSize(Identifier texture) {
        return SIZES.computeIfAbsent(texture, ConfigStyle::read).clone();
    }

    private static int[] read(Identifier texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = ConfigStyle.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return new int[]{MISSING, MISSING};
            DataInputStream data = new DataInputStream(in);
            /* The signature (8 bytes), the IHDR chunk's length and type (8), then width and height. */
            long signature = data.readLong();
            data.readLong();
            if (signature != 0x89504E470D0A1A0AL) return new int[]{MISSING, MISSING};
            return new int[]{data.readInt(), data.readInt()};
        } catch (IOException e) {
            return new int[]{MISSING, MISSING};
        }
    }
}
