package net.lannetra.folios.internal.client.handheld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The guide covers, read from model files in the vanilla block-model shape rather than made in code.
 *
 * <p>A cover is a list of elements, each a box with textured faces; texture references are resolved
 * through the model's {@code textures} map. An element can carry a {@code board} of {@code front} or
 * {@code back} to be drawn on one side of the book only.
 *
 * <p>Tags in an element's name decide when it is drawn: {@code #shut} pieces only while the book is
 * not fully open, swinging away about their hinge as the cover unlatches, and {@code #open} pieces
 * only once it is. A {@code #spine} element is not drawn at all: its west (or south) face is kept as
 * a {@link Band} for painting onto the page edges.
 */
public final class CoverModel {

    private static final Map<Identifier, Optional<CoverModel>> LOADED = new HashMap<>();

    /** Drawn whatever the book does. */
    private static final int ALWAYS = 0;
    /** Drawn only while the book is not fully open; swings away as the cover unlatches. */
    private static final int SHUT = 1;
    /** Drawn only once the book is fully open. */
    private static final int OPEN = 2;
    /** How far the book has to open before the cover itself starts to swing. */
    public static final float LATCH = 0.3F;

    /** One quad of the model, with its texture coordinates and the conditions it is drawn under. */
    private record Face(Identifier texture, Vector3f[] corners, float[] uvs, int tint,
            Vector3f normal, int board, @Nullable Turn turn, int state) {}

    /**
     * An element's rotation about its origin, on one axis. The board's scale is taken out while
     * turning, so the turn is not skewed by it.
     */
    private record Turn(float[] origin, String axis, float angle) {
        Matrix4f on(float sx, float sy, float sz) {
            Matrix4f m = new Matrix4f().translate(origin[0], origin[1], origin[2])
                    .scale(1 / sx, 1 / sy, 1 / sz);
            switch (axis) {
                case "x" -> m.rotateX(angle);
                case "y" -> m.rotateY(angle);
                default -> m.rotateZ(angle);
            }
            return m.scale(sx, sy, sz).translate(-origin[0], -origin[1], -origin[2]);
        }
    }

    /** How far the {@code #shut} pieces swing about their hinge as the cover unlatches. */
    private static final float LATCH_SWING = (float) Math.toRadians(100);

    /** Which board an element is drawn on: both, only the left one, or only the right one. */
    private static final int BOTH = 0, FRONT = 1, BACK = 2;

    /** The faces, grouped by the texture they are drawn with. */
    private final Map<Identifier, List<Face>> byTexture;

    /**
     * How far the cover has swung open: 0 until the book passes {@link #LATCH}, then up to 1.
     */
    public static float swing(float open) {
        return Math.max(0, Math.min(1, (open - LATCH) / 0.7F));
    }

    /** A strip of texture taken from a {@code #spine} element, for painting onto the page edges. */
    public record Band(Identifier texture, float y0, float y1, float out,
            float u0, float v0, float u1, float v1, int tint) {}

    /** The strips read from the {@code #spine} elements. */
    private final List<Band> bands;

    private CoverModel(Map<Identifier, List<Face>> byTexture, List<Band> bands) {
        this.byTexture = byTexture;
        this.bands = bands;
    }

    /** The spine strips this cover defines. */
    public List<Band> bands() {
        return bands;
    }

    /** Forgets every loaded model, so each is read again on its next use. */
    public static void clear() {
        LOADED.clear();
    }

    /** The cover at this model, or {@code null} when it cannot be read. */
    public static @Nullable CoverModel get(Identifier id) {
        return LOADED.computeIfAbsent(id, CoverModel::read).orElse(null);
    }

    private static Optional<CoverModel> read(Identifier id) {
        Identifier file = id.withPath(path -> "models/" + path + ".json");
        Optional<Resource> found = Minecraft.getInstance().getResourceManager().getResource(file);
        if (found.isEmpty()) {
            Folios.LOGGER.warn("There is no guide cover model {}", file);
            return Optional.empty();
        }
        try (Reader reader = found.get().openAsReader()) {
            return Optional.of(parse(JsonParser.parseReader(reader).getAsJsonObject()));
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read the guide cover model {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    private static CoverModel parse(JsonObject model) {
        Map<String, String> textures = new HashMap<>();
        if (model.has("textures")) {
            for (var entry : model.getAsJsonObject("textures").entrySet()) {
                textures.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        Map<Identifier, List<Face>> byTexture = new LinkedHashMap<>();
        List<Band> bands = new ArrayList<>();
        if (!model.has("elements")) {
            return new CoverModel(byTexture, bands);
        }
        for (JsonElement raw : model.getAsJsonArray("elements")) {
            JsonObject box = raw.getAsJsonObject();
            float[] from = floats(box, "from", 3);
            float[] to = floats(box, "to", 3);
            Turn turn = turn(box);
            int board = !box.has("board") ? BOTH
                    : box.get("board").getAsString().equals("front") ? FRONT : BACK;
            // Tags in the element's name decide when it is drawn.
            String name = box.has("name") ? box.get("name").getAsString() : "";
            int state = name.contains("#shut") ? SHUT : name.contains("#open") ? OPEN : ALWAYS;
            JsonObject sides = box.getAsJsonObject("faces");

            // A spine element is not drawn; its west (or south) face becomes a band.
            if (name.contains("#spine")) {
                JsonObject end = sides.has("west") ? sides.getAsJsonObject("west")
                        : sides.has("south") ? sides.getAsJsonObject("south") : null;
                Identifier end0 = end != null ? texture(end.get("texture").getAsString(), textures) : null;
                if (end0 == null) continue;
                float[] uv = end.has("uv") ? floats(end, "uv", 4) : new float[]{0, 0, 16, 16};
                bands.add(new Band(end0, Math.min(from[1], to[1]), Math.max(from[1], to[1]),
                        Math.max(0, to[2]), uv[0] / 16, uv[1] / 16, uv[2] / 16, uv[3] / 16,
                        end.has("tintindex") ? end.get("tintindex").getAsInt() : -1));
                continue;
            }
            for (var side : sides.entrySet()) {
                JsonObject face = side.getValue().getAsJsonObject();
                Identifier texture = texture(face.get("texture").getAsString(), textures);
                if (texture == null) continue;
                Face built = face(side.getKey(), from, to, face, texture, turn, board, state);
                if (built != null) {
                    byTexture.computeIfAbsent(texture, k -> new ArrayList<>()).add(built);
                }
            }
        }
        return new CoverModel(byTexture, bands);
    }

    private static @Nullable Identifier texture(String reference, Map<String, String> textures) {
        String resolved = reference;
        for (int i = 0; i < 8 && resolved != null && resolved.startsWith("#"); i++) {
            resolved = textures.get(resolved.substring(1));
        }
        if (resolved == null || resolved.startsWith("#")) return null;
        Identifier id = Identifier.parse(resolved);
        return id.withPath(path -> "textures/" + path + ".png");
    }

    private static float[] floats(JsonObject object, String key, int n) {
        float[] out = new float[n];
        JsonArray array = object.getAsJsonArray(key);
        for (int i = 0; i < n; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static @Nullable Turn turn(JsonObject box) {
        if (!box.has("rotation")) return null;
        JsonObject rotation = box.getAsJsonObject("rotation");
        return new Turn(floats(rotation, "origin", 3), rotation.get("axis").getAsString(),
                (float) Math.toRadians(rotation.get("angle").getAsFloat()));
    }

    private static @Nullable Face face(String name, float[] from, float[] to, JsonObject json, Identifier texture,
                                       @Nullable Turn turn, int board, int state) {
        float x0 = from[0], y0 = from[1], z0 = from[2], x1 = to[0], y1 = to[1], z1 = to[2];
        // The corners of each side, wound outward, with the default uv the side takes from its position.
        float[][] p;
        float[] uv;
        Vector3f normal;
        switch (name) {
            case "north" -> {
                p = new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                uv = new float[]{16 - x1, 16 - y1, 16 - x0, 16 - y0};
                normal = new Vector3f(0, 0, -1);
            }
            case "south" -> {
                p = new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                uv = new float[]{x0, 16 - y1, x1, 16 - y0};
                normal = new Vector3f(0, 0, 1);
            }
            case "west" -> {
                p = new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                uv = new float[]{z0, 16 - y1, z1, 16 - y0};
                normal = new Vector3f(-1, 0, 0);
            }
            case "east" -> {
                p = new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
                uv = new float[]{16 - z1, 16 - y1, 16 - z0, 16 - y0};
                normal = new Vector3f(1, 0, 0);
            }
            case "down" -> {
                p = new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                uv = new float[]{x0, 16 - z1, x1, 16 - z0};
                normal = new Vector3f(0, -1, 0);
            }
            case "up" -> {
                p = new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                uv = new float[]{x0, z0, x1, z1};
                normal = new Vector3f(0, 1, 0);
            }
            default -> {
                return null;
            }
        }
        if (json.has("uv")) {
            uv = floats(json, "uv", 4);
        }
        // The model can turn a face's texture in quarter turns.
        float[][] corners = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int rotation = json.has("rotation") ? Math.floorMod(json.get("rotation").getAsInt() / 90, 4) : 0;
        float[] quad = new float[8];
        Vector3f[] corner = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            float[] rolled = corners[(i + rotation) % 4];
            quad[i * 2] = rolled[0] / 16;
            quad[i * 2 + 1] = rolled[1] / 16;
            corner[i] = new Vector3f(p[i][0], p[i][1], p[i][2]);
        }
        return new Face(texture, corner, quad,
                json.has("tintindex") ? json.get("tintindex").getAsInt() : -1,
                normal, board, turn, state);
    }

    /**
     * Draws the cover onto one board of the book.
     *
     * @param left    whether this is the left board: the model is mirrored and the front pieces drawn.
     * @param width   the board's width.
     * @param top     the board's top edge.
     * @param bottom  the board's bottom edge, where the model's origin is placed.
     * @param outside how far out the board sits.
     * @param cover   the tint for faces with tint index 0.
     * @param accent  the tint for faces with tint index 1.
     * @param open    how far the book is open, 0 to 1.
     * @param relight applied to the normals, when given.
     */
    public void draw(PoseStack pose, SubmitNodeCollector collector, int light, boolean left, float width, float top,
                     float bottom, float outside, int cover, int accent, float open,
                     @Nullable Matrix3f relight) {
        boolean settled = open >= 0.999F;
        // The latch eases open over the first part of the opening and swings the shut pieces about x = 16.
        float fanbind = Math.max(0, Math.min(1, open / 0.30F));
        float swing = 1 - (1 - fanbind) * (1 - fanbind);
        Matrix4f fanForward = new Matrix4f().translate(16, 0, 0).rotateY(swing * LATCH_SWING).translate(-16, 0, 0);
        Matrix4f mat = new Matrix4f(pose.last().pose());
        float mirror = left ? -1 : 1;
        mat.translate(0, bottom, outside);
        // Model units are sixteenths of the board, with y and z flipped into it; when the result is
        // mirrored, the corners are wound the other way round.
        mat.scale(mirror * width / 16, -(bottom - top) / 16, -width / 16);
        boolean flipped = mat.determinant() < 0;

        // The board's scale, so element rotations are not skewed by it.
        float unitX = width / 16, unitY = (bottom - top) / 16;

        for (var faces : byTexture.entrySet()) {
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(faces.getKey()), (pos, consumer) -> {
                for (Face face : faces.getValue()) {
                    if ((face.board == FRONT && !left) || (face.board == BACK && left)) continue;
                    if ((face.state == SHUT && settled) || (face.state == OPEN && !settled)) continue;
                    Matrix4f at = face.state == SHUT && fanbind > 0
                            ? new Matrix4f(mat).mul(fanForward) : mat;
                    if (face.turn != null) {
                        at = new Matrix4f(at).mul(face.turn.on(unitX, unitY, unitX));
                    }
                    Vector3f normal = at.transformDirection(face.normal, new Vector3f()).normalize();
                    if (relight != null) relight.transform(normal).normalize();
                    int tint = face.tint == 0 ? cover : face.tint == 1 ? accent : 0xFFFFFFFF;
                    for (int k = 0; k < 4; k++) {
                        int i = flipped ? 3 - k : k;
                        Vector3f point = at.transformPosition(face.corners[i], new Vector3f());
                        emit(consumer, point, face.uvs[i * 2], face.uvs[i * 2 + 1], tint, light, normal);
                    }
                }
            });
        }
    }

    private static void emit(VertexConsumer consumer, Vector3f point, float u, float v, int tint, int light, Vector3f normal) {
        consumer.addVertex(point.x, point.y, point.z)
                .setColor(tint).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(normal.x, normal.y, normal.z);
    }
}
