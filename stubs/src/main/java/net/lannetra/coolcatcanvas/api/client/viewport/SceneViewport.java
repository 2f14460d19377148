// Stand-in for coolcatcanvas's SceneViewport: an off-screen 3D scene (camera, blocks, entities, texts), kept as plain state.
package net.lannetra.coolcatcanvas.api.client.viewport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A scene of blocks, entities and texts seen by a camera turning about the scene's centre.
 * Nothing renders it here, so it never has a texture ready.
 */
public final class SceneViewport {
    private final Identifier id;
    private final int width;
    private final int height;
    private float yaw;
    private float pitch;
    private float spin;
    private float zoom = 1.0F;
    private int refreshRate = 60;
    private double frameSize = 1.0;
    private double frameX;
    private double frameY;
    private double frameZ;
    private @Nullable Ground ground;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final List<Shown> entities = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    private long usedAt;
    private boolean closed;

    private SceneViewport(Identifier id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /** A viewport of {@code width} by {@code height} pixels, named {@code id}. */
    public static SceneViewport create(Identifier id, int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("A viewport needs a size, not " + width + "x" + height);
        return new SceneViewport(id, width, height);
    }

    /** Turns the camera: degrees about the vertical, then above the horizon. */
    public SceneViewport camera(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        return this;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    /** How fast the camera turns by itself, in degrees a second; 0 holds it still. */
    public SceneViewport spin(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    public float zoom() {
        return zoom;
    }

    public SceneViewport zoom(float zoom) {
        if (!(zoom > 0)) throw new IllegalArgumentException("Zoom must be above 0, not " + zoom);
        this.zoom = zoom;
        return this;
    }

    /** At most how many times a second the scene is drawn again. */
    public SceneViewport refreshRate(int perSecond) {
        this.refreshRate = Math.max(1, perSecond);
        return this;
    }

    /** The part of the scene the camera frames: a span of {@code size} blocks around a centre. */
    public void frame(double size, double x, double y, double z) {
        this.frameSize = size;
        this.frameX = x;
        this.frameY = y;
        this.frameZ = z;
    }

    /** A disc under the scene at height {@code y}, reaching {@code margin} blocks past it, filled and edged in ARGB colours; {@code round} makes it a circle rather than the scene's outline. */
    public void ground(double y, int margin, int fill, int edge, boolean round) {
        this.ground = new Ground(y, margin, fill, edge, round);
    }

    public void block(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    /** An entity standing at a point of the scene, facing {@code yaw}. */
    public void entity(Entity entity, double x, double y, double z, float yaw) {
        entities.add(new Shown(entity, x, y, z, yaw));
    }

    /** Takes every block and entity out of the scene. */
    public void clear() {
        blocks.clear();
        entities.clear();
    }

    /** A line of text laid flat in front of the scene, at a pixel position, in an ARGB colour and scale. */
    public void text(FormattedCharSequence text, float x, float y, int argb, float scale) {
        texts.add(new Text(text, x, y, argb, scale));
    }

    public List<Text> texts() {
        return List.copyOf(texts);
    }

    public void clearText() {
        texts.clear();
    }

    /** Marks the viewport as used this frame, which is what keeps it rendered. */
    public void use() {
        if (!closed) usedAt = System.nanoTime();
    }

    /** Whether a rendered texture is ready; never, as nothing renders here. */
    public boolean isReady() {
        return false;
    }

    /** The texture the scene renders into. */
    public Identifier texture() {
        return id;
    }

    /** Frees the viewport; it holds nothing after. */
    public void close() {
        closed = true;
        clear();
        texts.clear();
    }

    /** One line of text in the scene. */
    public record Text(FormattedCharSequence text, float x, float y, int argb, float scale) {
    }

    private record Shown(Entity entity, double x, double y, double z, float yaw) {
    }

    private record Ground(double y, int margin, int fill, int edge, boolean round) {
    }
}
