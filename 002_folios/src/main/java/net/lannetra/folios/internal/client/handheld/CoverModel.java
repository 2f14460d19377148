/*
 * Loads guide cover models from block-model JSON resources, caches them per identifier, and draws
 * them. A call to get runs read once per id, and read hands the JSON to parse. parse turns each
 * #spine box into a Band, groups the other boxes' faces by texture, and keeps the last #icon box
 * as the gem; face builds each quad's corners and UVs. draw maps the 16-unit model frame to the
 * cover's size and swings #shut faces on a hinge while opening is below LATCH. It submits one
 * geometry batch per texture, then may draw an emblem on the gem. The static cache is shared until
 * clear empties it.
 */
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

import net.lannetra.folios.api.client.page.FoliosIcon;
import net.lannetra.folios.internal.client.CoverEmblem;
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
 * A guide cover read from a block-model JSON: every {@code #spine} box becomes a band
 * along the edge, and the other boxes become textured faces drawn on the cover.
 */
public final class CoverModel {
    /**
     * Failures are cached as Optional.empty, so a missing or broken model is logged once and not
     * reread until clear.
     */
    private static final Map<Identifier, Optional<CoverModel>> LOADED = new HashMap<>();

    /**
     * Which state a face shows in ({@code #shut}, {@code #open}, or always); the same
     * values mark the board a face belongs to (front = 1, back = 2, both = 0).
     */
    private static final int ALWAYS = 0, SHUT = 1, OPEN = 2;
    /** Where the opening cover peels free of the shut ones. */
    public static final float LATCH = 0.3f;

    /** The {@code #icon} box: its centre, front depth, width and board. */
    private record Gem(float cx, float cy, float z, float side, int board) {}

    /** One cover face; the turn is the box's own rotation. */
    private record Face(Identifier texture, Vector3f[] corners, float[] uvs, int tint,
                        Vector3f normal, int board, @Nullable Turn turn, int state, boolean gem) {}

    /** A box rotation: its origin, axis and angle in radians. */
    private record Turn(float[] origin, String axis, float angle) {
        /** The rotation about the origin, undoing the given scale around it. */
        Matrix4f on(float x, float y, float z) {
            // Reading right to left on a point: move the origin to zero, scale by x, y, z, rotate,
            // undo the scale, move back; the angle therefore acts in the scaled cover frame,
            // keeping right angles there.
            var matrix = new Matrix4f()
                    .translate(origin[0], origin[1], origin[2])
                    .scale(1f / x, 1f / y, 1f / z);
            switch (axis) {
                case "x" -> matrix.rotateX(angle);
                case "y" -> matrix.rotateY(angle);
                // Any axis string other than "x" or "y" rotates about z.
                default -> matrix.rotateZ(angle);
            }
            return matrix.scale(x, y, z).translate(-origin[0], -origin[1], -origin[2]);
        }
    }

    /** One spine segment: its texture, vertical span, depth, UV rectangle and tint index. */
    public record Band(Identifier texture, float y0, float y1, float out, float u0, float v0, float u1, float v1, int tint) {}

    /**
     * Faces are grouped by texture file so draw can submit one batch per texture; parse fills a
     * LinkedHashMap, which keeps the file's order.
     */
    private final Map<Identifier, List<Face>> byTexture;
    private final List<Band> bands;
    /**
     * Null when no box is named #icon; with several, parse keeps the last one.
     */
    private final @Nullable Gem gem;

    private CoverModel(Map<Identifier, List<Face>> byTexture, List<Band> bands, @Nullable Gem gem) {
        this.byTexture = byTexture;
        this.bands = bands;
        this.gem = gem;
    }

    public List<Band> bands() { return bands; }

    /** How far the shut cover swings free at the latch. */
    private static final float LATCH_SWING = (float) Math.toRadians(100f);

    /**
     * The fraction of the swing past the latch: 0 below {@link #LATCH}, rising
     * linearly to 1 when fully open.
     */
    public static float swing(float open) {
        // Example: open 0.65 gives (0.65 - 0.3) / 0.7 = 0.5; open 0.2 gives a negative value,
        // clamped to 0.
        return Math.max(0f, Math.min(1f, (open - LATCH) / (1f - LATCH)));
    }

    public static void clear() {
        LOADED.clear();
    }

    public static @Nullable CoverModel get(Identifier id) {
        // The first call for an id reads and parses the resource; later calls reuse the cached
        // result, null included.
        return LOADED.computeIfAbsent(id, CoverModel::read).orElse(null);
    }

    private static Optional<CoverModel> read(Identifier id) {
        // An id such as ns:item/cover becomes ns:models/item/cover.json.
        var file = id.withPath(p -> "models/" + p + ".json");
        var resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) {
            Folios.LOGGER.warn("There is no guide cover model {}", file);
            return Optional.empty();
        }
        // Any exception from here, including JSON syntax errors and missing keys in parse, is
        // caught and logged with its message.
        try (var reader = resource.get().openAsReader()) {
            return Optional.of(parse(JsonParser.parseReader(reader).getAsJsonObject()));
        } catch (Exception e) {
            Folios.LOGGER.error("Couldn't read the guide cover model {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    private static CoverModel parse(JsonObject root) {
        // Texture variables may point at other variables with a leading "#"; texture follows those
        // chains.
        Map<String, String> alias = new HashMap<>();
        if (root.has("textures"))
            for (var entry : root.getAsJsonObject("textures").entrySet()) alias.put(entry.getKey(), entry.getValue().getAsString());

        Map<Identifier, List<Face>> byTexture = new LinkedHashMap<>();
        List<Band> bands = new ArrayList<>();
        Gem gem = null;
        // Without an elements array the model has no bands, no faces and no gem.
        if (!root.has("elements")) return new CoverModel(byTexture, bands, null);

        for (var element : root.getAsJsonArray("elements")) {
            var box = element.getAsJsonObject();
            var from = floats(box, "from", 3);
            var to = floats(box, "to", 3);
            var turn = turn(box);
            // A board of "front" maps to SHUT (1), any other string to OPEN (2), and no board key
            // to ALWAYS.
            var board = !box.has("board") ? ALWAYS
                    : box.get("board").getAsString().equals("front") ? SHUT : OPEN;
            var name = box.has("name") ? box.get("name").getAsString() : "";
            // #shut is checked first, so a name containing both tags counts as shut.
            var state = name.contains("#shut") ? SHUT : name.contains("#open") ? OPEN : ALWAYS;
            var faces = box.getAsJsonObject("faces");
            var isGem = name.contains("#icon");
            // The gem uses the box's x/y centre, its larger z as the front face, and its x extent
            // as its width; the box still goes on to build its own faces below.
            if (isGem) gem = new Gem((from[0] + to[0]) / 2f, (from[1] + to[1]) / 2f,
                    Math.max(from[2], to[2]), Math.abs(to[0] - from[0]), board);

            if (name.contains("#spine")) {
                // A spine takes its texture from the west face, else the south face; with neither,
                // or an unresolved texture, the box is skipped.
                var face = faces.has("west") ? faces.getAsJsonObject("west")
                        : faces.has("south") ? faces.getAsJsonObject("south") : null;
                var texture = face != null ? texture(face.get("texture").getAsString(), alias) : null;
                if (texture == null) continue;
                // UVs in 0..16 texture units are divided by 16 below; the depth is the box's to z,
                // never below 0, and tint is -1 when absent.
                var uv = face.has("uv") ? floats(face, "uv", 4) : new float[]{0, 0, 16, 16};
                bands.add(new Band(texture, Math.min(from[1], to[1]), Math.max(from[1], to[1]),
                        Math.max(0f, to[2]), uv[0] / 16f, uv[1] / 16f, uv[2] / 16f, uv[3] / 16f,
                        face.has("tintindex") ? face.get("tintindex").getAsInt() : -1));
                continue;
            }

            // Faces whose direction face does not recognise come back null and are dropped.
            for (var dir : faces.entrySet()) {
                var face = dir.getValue().getAsJsonObject();
                var texture = texture(face.get("texture").getAsString(), alias);
                if (texture == null) continue;
                var built = face(dir.getKey(), from, to, face, texture, turn, board, state, isGem);
                if (built != null) byTexture.computeIfAbsent(texture, t -> new ArrayList<>()).add(built);
            }
        }
        return new CoverModel(byTexture, bands, gem);
    }

    private static @Nullable Identifier texture(String reference, Map<String, String> alias) {
        var value = reference;
        // Follows up to 8 hops: "#a" resolves through alias a = "#b" to b = "ns:block/x"; a cycle
        // or a longer chain still starts with "#" and yields null.
        for (int i = 0; i < 8 && value != null && value.startsWith("#"); i++) value = alias.get(value.substring(1));
        if (value == null || value.startsWith("#")) return null;
        var id = Identifier.parse(value);
        // ns:block/x becomes ns:textures/block/x.png.
        return id.withPath(p -> "textures/" + p + ".png");
    }

    /**
     * Reads only the first count numbers; a shorter array throws, which read catches.
     */
    private static float[] floats(JsonObject json, String key, int count) {
        var out = new float[count];
        var array = json.getAsJsonArray(key);
        for (int i = 0; i < count; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static @Nullable Turn turn(JsonObject box) {
        if (!box.has("rotation")) return null;
        var json = box.getAsJsonObject("rotation");
        // The angle is given in degrees and stored in radians.
        return new Turn(floats(json, "origin", 3), json.get("axis").getAsString(),
                (float) Math.toRadians(json.get("angle").getAsFloat()));
    }

    private static @Nullable Face face(String dir, float[] f, float[] t, JsonObject json,
                                       Identifier texture, @Nullable Turn turn, int board, int state, boolean gem) {
        float x1 = f[0], y1 = f[1], z1 = f[2], x2 = t[0], y2 = t[1], z2 = t[2];
        float[][] corners;
        float[] uv;
        Vector3f normal;
        // Each case lists its corners in order top-left, bottom-left, bottom-right, top-right as
        // seen from outside, and a default UV rectangle taken from the box's own coordinates with
        // v counted from the top. For a south face from (2,4) to (14,12) in x and y, the default
        // UV is 2, 4, 14, 12.
        switch (dir) {
            case "down" -> {
                corners = new float[][]{{x1, y1, z2}, {x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}};
                uv = new float[]{x1, 16 - z2, x2, 16 - z1};
                normal = new Vector3f(0, -1, 0);
            }
            case "up" -> {
                corners = new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}};
                uv = new float[]{x1, z1, x2, z2};
                normal = new Vector3f(0, 1, 0);
            }
            case "north" -> {
                corners = new float[][]{{x2, y2, z1}, {x2, y1, z1}, {x1, y1, z1}, {x1, y2, z1}};
                uv = new float[]{16 - x2, 16 - y2, 16 - x1, 16 - y1};
                normal = new Vector3f(0, 0, -1);
            }
            case "south" -> {
                corners = new float[][]{{x1, y2, z2}, {x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}};
                uv = new float[]{x1, 16 - y2, x2, 16 - y1};
                normal = new Vector3f(0, 0, 1);
            }
            case "west" -> {
                corners = new float[][]{{x1, y2, z1}, {x1, y1, z1}, {x1, y1, z2}, {x1, y2, z2}};
                uv = new float[]{z1, 16 - y2, z2, 16 - y1};
                normal = new Vector3f(-1, 0, 0);
            }
            case "east" -> {
                corners = new float[][]{{x2, y2, z2}, {x2, y1, z2}, {x2, y1, z1}, {x2, y2, z1}};
                uv = new float[]{16 - z2, 16 - y2, 16 - z1, 16 - y1};
                normal = new Vector3f(1, 0, 0);
            }
            default -> { return null; }
        }
        // An explicit uv replaces the derived rectangle.
        if (json.has("uv")) uv = floats(json, "uv", 4);
        // These pairs match the corner order, so without rotation corner i gets pair i.
        float[][] pairs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};

        // A rotation of 90 gives shift 1, so corner 0 takes (u0, v1); floorMod maps -90 to 3, and
        // integer division truncates 45 to 0.
        int shift = json.has("rotation") ? Math.floorMod(json.get("rotation").getAsInt() / 90, 4) : 0;
        float[] uvs = new float[8];
        Vector3f[] points = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            var pair = pairs[(i + shift) % 4];
            uvs[i * 2] = pair[0] / 16f;
            uvs[i * 2 + 1] = pair[1] / 16f;
            points[i] = new Vector3f(corners[i][0], corners[i][1], corners[i][2]);
        }
        return new Face(texture, points, uvs, json.has("tintindex") ? json.get("tintindex").getAsInt() : -1,
                normal, board, turn, state, gem);
    }

    /**
     * Draws without an emblem, so any icon box shows its own faces.
     */
    public void draw(PoseStack poseStack, SubmitNodeCollector collector, int light,
                     boolean leftSpine, float width, float top, float bottom, float thickness,
                     int coverColor, int patternColor, float open, @Nullable Matrix3f side) {
        draw(poseStack, collector, light, leftSpine, width, top, bottom, thickness,
                coverColor, patternColor, open, side, FoliosIcon.NONE, 1f);
    }

    public void draw(PoseStack poseStack, SubmitNodeCollector collector, int light,
                     boolean leftSpine, float width, float top, float bottom, float thickness,
                     int coverColor, int patternColor, float open, @Nullable Matrix3f side,
                     FoliosIcon emblem, float iconSize) {
        // Only with both an icon box and a non-empty emblem are the icon faces hidden and the
        // emblem drawn in their place.
        boolean embossed = gem != null && !emblem.isEmpty();
        // At 0.999 or more the book counts as fully open: #open faces show and #shut faces hide.
        boolean flat = open >= 0.999f;
        float clamp = Math.max(0f, Math.min(1f, open / LATCH));
        // Ease-out on the latch phase: open 0.15 gives clamp 0.5 and softened 0.75, a hinge turn
        // of 75 of the 100 degrees.
        float softened = 1f - (1f - clamp) * (1f - clamp);
        // the shut cover swings about its far edge as it unlatches
        var hinge = new Matrix4f()
                .translate(16f, 0f, 0f)
                .rotateY(softened * LATCH_SWING)
                .translate(-16f, 0f, 0f);
        // A copy, so the pose stack's own matrix is left untouched.
        var local = new Matrix4f(poseStack.last().pose());
        // A left spine mirrors the model across x.
        float panel = leftSpine ? -1f : 1f;
        local.translate(0f, bottom, thickness);
        // from the 16-unit model frame to the cover's size, y and z flipped
        local.scale(panel * width / 16f, -(bottom - top) / 16f, -width / 16f);
        // a mirrored transform reverses the winding, so the corners are emitted in reverse
        boolean wound = local.determinant() < 0f;
        // Positive scale magnitudes for Turn.on; z is scaled by width, like x.
        float sdx = width / 16f, sdy = (bottom - top) / 16f;

        for (var entry : byTexture.entrySet()) {
            var faces = entry.getValue();
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(entry.getKey()),
                    (pose, vertices) -> {
                for (var face : faces) {
                    // Front-board faces draw only with a left spine, back-board faces only
                    // without.
                    if (face.board == SHUT && !leftSpine || face.board == OPEN && leftSpine) continue;
                    if (face.state == SHUT && flat || face.state == OPEN && !flat) continue;
                    if (face.gem && embossed) continue;
                    // The hinge acts in model coordinates, turning about the x = 16 edge, and only
                    // on #shut faces once opening has started.
                    var world = face.state == SHUT && clamp > 0f ? new Matrix4f(local).mul(hinge) : local;
                    // The box's own rotation is applied innermost, before hinge and cover scale.
                    if (face.turn != null) world = new Matrix4f(world).mul(face.turn.on(sdx, sdy, sdx));
                    var normal = world.transformDirection(face.normal, new Vector3f()).normalize();
                    // The optional side matrix turns the normal further; it is a fresh vector per
                    // face, so changing it in place is contained.
                    if (side != null) side.transform(normal).normalize();
                    // Tint index 0 takes the cover colour, 1 the pattern colour, and any other
                    // value -1, which is opaque white as an ARGB int.
                    int tint = face.tint == 0 ? coverColor : face.tint == 1 ? patternColor : -1;

                    for (int i = 0; i < 4; i++) {
                        // Under a mirrored transform, reversing the corners keeps the quad's
                        // facing the same as unmirrored.
                        int k = wound ? 3 - i : i;
                        var p = world.transformPosition(face.corners[k], new Vector3f());
                        emit(vertices, p, face.uvs[k * 2], face.uvs[k * 2 + 1], tint, light, normal);
                    }
                }
            });
        }

        if (!embossed) return;
        // The emblem follows the same board rule as the faces.
        if (gem.board == SHUT && !leftSpine) return;
        if (gem.board == OPEN && leftSpine) return;
        poseStack.pushPose();
        poseStack.translate(0f, bottom, thickness);
        // Rebuilds on the pose stack the same transform held in local, so the emblem lines up with
        // the faces.
        poseStack.scale(panel * width / 16f, -(bottom - top) / 16f, -width / 16f);
        // Sits just in front of the icon box's front face so the two do not share a plane.
        poseStack.translate(gem.cx, gem.cy, gem.z + 0.01f);
        // Flips x back when the cover transform is mirrored, so the emblem is not drawn reversed.
        if (wound) poseStack.scale(-1f, 1f, 1f);
        CoverEmblem.draw(poseStack, collector, light, emblem, gem.side, iconSize, patternColor);
        poseStack.popPose();
    }

    private static void emit(VertexConsumer vertices, Vector3f p, float u, float v, int color, int light, Vector3f normal) {
        // No damage or hurt overlay is applied to cover vertices.
        vertices.addVertex(p.x, p.y, p.z).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
