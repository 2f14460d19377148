package net.lannetra.folios.internal.client.build;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.vfx.GhostBlocks;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.handheld.HandheldBook;
import net.lannetra.folios.internal.client.paint.WorldPainter;
import net.lannetra.folios.internal.client.screen.FoliosScreen;
import net.lannetra.folios.internal.config.FoliosClientConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Shows a build as ghost blocks in the world for the player to follow. The guide is first carried in
 * front of the player, turned the way they are facing; a right-click with empty hands sets it down.
 * Once set down, finished parts stop being drawn, the lowest unfinished layer pulses, and blocks that
 * stand in the way are outlined red. A panel on the HUD shows the progress and the blocks still needed.
 * <p>
 * Sneak-right-click puts the guide away; finishing the build or walking too far from it ends it too.
 * Only one guide is active at a time: starting another replaces it.
 *
 * @see FoliosScreen
 */
public final class BuildGuide {
    /** The most parts drawn in one frame. */
    private static final int MOST = 512;
    /** Walk past this and the guide is put away. */
    private static final double WANDER = 48.0;

    private record Part(BlockPos offset, BlockChoice choice) {
    }

    /** The blocks still needed of one kind - a single item, or a whole tag to satisfy. */
    private static final class Need {
        final BlockChoice choice;
        int count;

        Need(BlockChoice choice) {
            this.choice = choice;
        }
    }

    private static @Nullable BuildGuide current;

    private final Component name;
    /** The folio being read, when there is one - the HUD wears it and the ink matches its cover. */
    private final @Nullable FoliosBook book;
    private final List<Part> parts = new ArrayList<>();
    private final BlockPos size;

    /** Where the structure stands once set down, or null while carried. */
    private @Nullable BlockPos anchor;
    private BlockPos preview = BlockPos.ZERO;
    private Rotation rotation = Rotation.NONE;

    private boolean useHeld = true;
    /** Set when {@link #onUse} already took this right-click, so the tick does not handle it again. */
    private boolean handled;
    private int age;
    private boolean[] done = new boolean[0];
    private boolean[] wrong = new boolean[0];
    private int placed;
    private int layer;
    private final Map<Object, Need> needs = new LinkedHashMap<>();

    private BuildGuide(Component name, Map<BlockPos, BlockChoice> blockstates) {
        this.name = name;
        this.book = reading();
        int wide = 0;
        int tall = 0;
        int deep = 0;
        for (Map.Entry<BlockPos, BlockChoice> block : blockstates.entrySet()) {
            // A choice without options has nothing to place and is left out.
            if (block.getValue().options().isEmpty()) continue;
            parts.add(new Part(block.getKey(), block.getValue()));
            wide = Math.max(wide, block.getKey().getX());
            tall = Math.max(tall, block.getKey().getY());
            deep = Math.max(deep, block.getKey().getZ());
        }
        this.size = new BlockPos(wide + 1, tall + 1, deep + 1);
        this.done = new boolean[parts.size()];
        this.wrong = new boolean[parts.size()];
    }

    /**
     * Shows {@code blockstates} as a guide. Replaces any guide already running - one build at a time.
     * Does nothing when there is no part to place.
     *
     * @param name        the build's own name, as the panel header shows it
     * @param blockstates the blocks to place, keyed by their offset within the build
     */
    public static void start(Component name, Map<BlockPos, BlockChoice> blockstates) {
        BuildGuide guide = new BuildGuide(name, blockstates);
        if (guide.parts.isEmpty()) return;
        current = guide;
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.2f, 0.8f));
    }

    /** The folio whose page is open - in the screen you're reading, or standing in your hand. */
    private static @Nullable FoliosBook reading() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof FoliosScreen screen) return screen.reader().book;
        HandheldBook held = HandheldBook.current();
        return held != null ? held.book : null;
    }

    /** Whether a guide is being carried or already set down in the world. */
    public static boolean isActive() {
        return current != null;
    }

    /** Takes the current guide away. */
    public static void stop() {
        current = null;
    }

    private BlockPos origin() {
        return anchor != null ? anchor : preview;
    }

    private BlockPos at(Part part) {
        // Turning happens about the build's horizontal centre.
        BlockPos centred = new BlockPos(part.offset.getX() - size.getX() / 2, part.offset.getY(),
                part.offset.getZ() - size.getZ() / 2);
        return origin().offset(centred.rotate(rotation));
    }

    public static void tick(Minecraft minecraft) {
        BuildGuide guide = current;
        if (guide == null) return;
        if (minecraft.player == null || minecraft.level == null) {
            current = null; // world closed around us
            return;
        }
        guide.age++;

        // Fresh presses of the use key only; one already taken by onUse is skipped.
        boolean down = minecraft.options.keyUse.isDown();
        boolean click = down && !guide.useHeld && !guide.handled;
        guide.useHeld = down;
        guide.handled = false;
        // Only with empty hands, so a held item keeps its right-click.
        if (click && minecraft.gui.screen() == null
                && minecraft.player.getMainHandItem().isEmpty() && minecraft.player.getOffhandItem().isEmpty())
            guide.use(minecraft.player.isShiftKeyDown());
        if (current == null) return; // put away just now

        if (guide.anchor == null) { // carried: a ghost follows wherever you are looking
            HitResult hit = minecraft.hitResult;
            if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK)
                guide.preview = block.getBlockPos().relative(block.getDirection());
            else {
                Vec3 eye = minecraft.player.getEyePosition();
                guide.preview = BlockPos.containing(eye.add(minecraft.player.getLookAngle().scale(4.0)));
            }
            guide.rotation = rotation(minecraft.player.getDirection());
        }
        if (guide.age % 10 == 0 || guide.anchor == null) guide.look(minecraft);

        if (guide.anchor == null) return;
        if (guide.placed >= guide.parts.size()) {
            current = null;
            SystemToast.add(minecraft.gui.toastManager(), new SystemToast.SystemToastId(),
                    Component.translatableWithFallback("folios.build.done", "Build complete: %s", guide.name), null);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.5f));
            return;
        }
        if (minecraft.player.position().distanceTo(Vec3.atCenterOf(guide.anchor)) > WANDER) {
            current = null;
            minecraft.player.sendOverlayMessage(Component.translatableWithFallback("folios.build.left",
                    "You left the build behind"));
        }
    }

    /**
     * Takes a right-click for the guide: while carried it sets the guide down, and a sneaking click
     * puts it away. Ignored while a screen is open.
     *
     * @return whether a guide took the click
     */
    public static boolean onUse(boolean sneaking) {
        BuildGuide guide = current;
        if (guide == null || Minecraft.getInstance().gui.screen() != null) return false;
        if (!sneaking && guide.anchor != null) return false;
        guide.handled = true;
        guide.use(sneaking);
        return true;
    }

    private void use(boolean sneaking) {
        var minecraft = Minecraft.getInstance();
        if (sneaking) {
            current = null;
            if (minecraft.player != null) minecraft.player.sendOverlayMessage(
                    Component.translatableWithFallback("folios.build.cancelled", "Build guide put away"));
        } else if (anchor == null) {
            anchor = preview;
            age = 0; // the pulse and the check cadence start over from here
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ITEM_FRAME_ADD_ITEM, 1.0f));
        }
    }

    /** The build's turn for the way the player is facing. */
    private static Rotation rotation(Direction facing) {
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    private void look(Minecraft minecraft) {
        placed = 0;
        needs.clear();
        layer = Integer.MAX_VALUE;
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            BlockState state = minecraft.level.getBlockState(at(part));
            boolean correct = part.choice.matches(state);
            done[i] = correct;
            // A solid block that doesn't belong there has to come out first.
            wrong[i] = !correct && !state.isAir() && !state.canBeReplaced();
            if (correct) {
                placed++;
                continue;
            }
            int count = part.choice.items();
            if (count > 0) {
                Object key = part.choice.isTag() ? part.choice.key() : part.choice.stack(0, 1).getItem();
                needs.computeIfAbsent(key, item -> new Need(part.choice)).count += count;
            }
            layer = Math.min(layer, part.offset.getY());
        }
    }

    // --- The structure as it stands waiting in the world -----------------------------------------

    public static void render(CameraRenderState camera, float partialTick) {
        BuildGuide guide = current;
        var minecraft = Minecraft.getInstance();
        if (guide == null || minecraft.level == null) return;
        float phase = (guide.age + partialTick) / 20f;
        float pulse = 0.5f + 0.5f * Mth.sin(phase * 4f);
        boolean carried = guide.anchor == null;
        Vec3 eye = camera.pos;
        // Once set down, finished parts are no longer drawn. The lowest unfinished layer pulses; the rest of the
        // structure shows as a faint haze.
        List<GhostBlocks.Placed> working = new ArrayList<>(), rest = new ArrayList<>();
        // A block standing where the structure goes that isn't what belongs there is outlined red, relative to the camera.
        List<float[]> conflicts = new ArrayList<>();
        int shown = 0;
        for (int i = 0; i < guide.parts.size() && shown < MOST; i++) {
            Part part = guide.parts.get(i);
            if (!carried && guide.done[i]) continue;
            BlockPos at = guide.at(part);
            shown++;
            if (!carried && guide.wrong[i]) {
                float x = (float) (at.getX() - eye.x), y = (float) (at.getY() - eye.y),
                        z = (float) (at.getZ() - eye.z), grow = 0.01f;
                conflicts.add(new float[]{
                        x - grow, y - grow, z - grow,
                        x + 1f + grow, y + 1f + grow, z + 1f + grow,
                        Float.intBitsToFloat(0x70e04040)});
                continue;
            }
            BlockState state = part.choice.shown(phase);
            if (state == null) continue;
            var placed = new GhostBlocks.Placed(at, state.rotate(guide.rotation));
            if (carried || part.offset.getY() == guide.layer) working.add(placed);
            else rest.add(placed);
        }
        GhostBlocks.draw(rest, 0x30c8e4ff, GhostBlocks.Show.IN_WORLD, true);
        int alpha = carried ? 0x90 : Math.round(0x70 + 0x30 * pulse);
        GhostBlocks.draw(working, alpha << 24 | 0xe0f0ff, GhostBlocks.Show.IN_WORLD, true);
        if (conflicts.isEmpty()) return;
        var pose = new PoseStack();
        pose.mulPose(new Matrix4f(camera.viewRotationMatrix));
        var collector = new SubmitNodeStorage();
        Matrix4f model = new Matrix4f(pose.last().pose());
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WorldPainter.WHITE),
                (last, consumer) -> {
                    for (float[] c : conflicts) conflict(consumer, model, last, c, Float.floatToRawIntBits(c[6]));
                });
        minecraft.gameRenderer.featureRenderDispatcher().renderAllFeatures(collector);
    }

    private static void conflict(VertexConsumer consumer, Matrix4f model, PoseStack.Pose last, float[] box, int argb) {
        float x0 = box[0], y0 = box[1], z0 = box[2], x1 = box[3], y1 = box[4], z1 = box[5];
        face(consumer, model, last, argb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // up
        face(consumer, model, last, argb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // down
        face(consumer, model, last, argb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // north
        face(consumer, model, last, argb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // south
        face(consumer, model, last, argb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // west
        face(consumer, model, last, argb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // east
    }

    private static void face(VertexConsumer consumer, Matrix4f model, PoseStack.Pose last, int argb, float... xyz) {
        for (int i = 0; i < 12; i += 3) {
            Vector3f at = model.transformPosition(xyz[i], xyz[i + 1], xyz[i + 2], new Vector3f());
            consumer.addVertex(at.x, at.y, at.z).setColor(argb)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880) // full brightness
                    .setNormal(last, 0.0f, 1.0f, 0.0f);
        }
    }

    // --- The list you build from --------------------------------------------------------------

    /** Inset between the panel's content and its edges. */
    private static final int PAD = 4;
    /** One row's room - the swatch's own 18px square plus a little space around it. */
    private static final int ROW = 20;
    /** Rows shown at most; the rest collapse into the "and N more" line. */
    private static final int MOST_ROWS = 5;
    /** The frame's margin, taken off the inset to place the panel against the screen edge. */
    private static final int MARGIN = 8;

    public static void hud(GuiGraphicsExtractor graphics) {
        BuildGuide guide = current;
        var minecraft = Minecraft.getInstance();
        // Hidden along with the rest of the HUD.
        if (guide == null || minecraft.gui.hud.isHidden()) return;
        Font font = minecraft.font;
        var book = guide.book;
        int cover = book != null ? 0xff000000 | book.cover() : 0xff3b2618;
        int gilt = book != null ? FoliosTooltips.titleColor(book) : 0xfff2e6cc;
        int frame = book != null ? 0xff000000 | FoliosTooltips.frameColor(book) : 0xffe8c66a;
        int rule = FoliosPalette.mix(frame, cover, 0.45f);
        // Second-tier ink: the book's detail colour, or the gilt blended into the cover.
        int quiet = book != null ? FoliosTooltips.detailColor(book) : FoliosPalette.mix(gilt, cover, 0.45f);
        int total = guide.parts.size();
        float ratio = total == 0 ? 0 : guide.placed / (float) total;
        Component title = guide.name.copy().withStyle(ChatFormatting.BOLD);
        Component count = Component.literal(guide.placed + " / " + total);
        Component hint = guide.anchor == null
                ? Component.translatableWithFallback("folios.build.place", "Right-click to set it here")
                : Component.translatableWithFallback("folios.build.cancel", "Sneak + right-click to put away");
        int listed = Math.min(MOST_ROWS, guide.needs.size());
        int unlisted = guide.needs.size() - listed;
        // Wide enough for the longest line, with the top row leaving room for the count; capped at a third of the screen.
        int width = Math.max(130, font.width(title) + 10 + font.width(count));
        int walked = 0;
        float stage = guide.age / 20f; // the same beat the ghost plays, so the list and the blueprint cycle together
        for (Need need : guide.needs.values()) {
            if (walked++ >= listed) break;
            width = Math.max(width, ROW + font.width(need.choice.name(stage)) + 10
                    + font.width("\u00d7" + need.count));
        }
        width = Math.min(Math.max(width, font.width(hint)), graphics.guiWidth() / 3);
        int height = PAD * 2 + 15 /* the header and the progress bar under it */
                + ROW * listed
                + (unlisted > 0 ? 10 : 0)
                + 4 + 9 /* the hint's own band, with a gap above it */;
        // The configured corner, moved further in by the configured offsets.
        FoliosClientConfig.Corner corner = FoliosClientConfig.BUILD_PANEL_CORNER.get();
        boolean onEast = corner == FoliosClientConfig.Corner.TOP_RIGHT || corner == FoliosClientConfig.Corner.BOTTOM_RIGHT;
        boolean onSouth = corner == FoliosClientConfig.Corner.BOTTOM_LEFT || corner == FoliosClientConfig.Corner.BOTTOM_RIGHT;
        int nudgeX = FoliosClientConfig.BUILD_PANEL_X.get();
        int nudgeY = FoliosClientConfig.BUILD_PANEL_Y.get();
        int inset = 13;
        int margin = inset - MARGIN;
        int x = onEast ? graphics.guiWidth() - margin - width - nudgeX : margin + nudgeX;
        int y = onSouth ? graphics.guiHeight() - margin - height - nudgeY : margin + nudgeY;
        if (book != null) FoliosTooltips.frame(graphics, x, y, width, height, book, 0xff, inset);
        else graphics.fill(x - 4, y - 4, x + width + 4, y + height + 4, 0xe0201810);

        int available = width - PAD * 2 - font.width(count);
        graphics.text(font, fit(font, title, available), x, y, gilt, true);
        graphics.text(font, count, x + width - font.width(count), y, quiet, true);

        // The progress line under the header.
        int track = y + 9 + 3, left = x + 1, right = x + width - 1;
        int lip = FoliosPalette.mix(frame, cover, 0.25f);
        progressBar(graphics, left, track - 1, right - left, ratio, rule);

        int top = track + 10; // below the progress line
        walked = 0;
        for (Need need : guide.needs.values()) {
            if (walked++ >= listed) break;
            graphics.fill(x, top, x + 18, top + 18, lip); // the swatch's rim
            graphics.fill(x + 1, top + 1, x + 17, top + 17, 0xff141010);
            graphics.fakeItem(need.choice.stack(stage, 1), x + 1, top + 1);
            String times = "\u00d7" + need.count;
            int room = width - 22 - font.width(times) - 4;
            fitted(graphics, font, need.choice.name(stage), x + 22, top + 5, room, gilt);
            graphics.text(font, times, x + width - font.width(times), top + 5, quiet, true);
            top += ROW;
        }
        if (unlisted > 0) {
            Component rest = Component.translatableWithFallback("folios.build.more", "and %s more", unlisted)
                    .withStyle(ChatFormatting.ITALIC);
            graphics.text(font, fit(font, rest, width), x, top + 1, quiet, true);
            top += 10;
        }
        // A rule above the hint that fades out smoothly toward both ends.
        for (int px = 0; px < width; px++) {
            float t = 1f - Math.abs(px + 0.5f - width / 2f) / (width / 2f);
            int fade = Math.round(255f * t * t * (3f - 2f * t));
            if (fade > 4)
                graphics.fill(x + px, top + 1, x + px + 1, top + 2, FoliosPalette.alpha(rule, fade));
        }
        fitted(graphics, font, hint, x, top + 4, width, quiet);
    }

    /**
     * A 7px progress bar: a bevelled rim in {@code rule} around a dark groove with decile marks, a drop
     * shadow at the bottom right, and a lit fill that turns green once the build is complete.
     */
    private static void progressBar(GuiGraphicsExtractor graphics, int left, int top, int width, float ratio, int rule) {
        int groove = 0xff141010;
        int right = left + width, bottom = top + 7;
        // Drop shadow below and to the right.
        graphics.fill(left + 2, bottom, right, bottom + 1, 0x50000000);
        graphics.fill(right, top + 2, right + 1, bottom, 0x50000000);
        graphics.fill(right, bottom, right + 1, bottom + 1, 0x28000000);
        // Rim, darker on the bottom and right.
        graphics.fill(left + 1, top, right - 1, top + 1, rule);
        graphics.fill(left + 1, bottom - 1, right - 1, bottom, FoliosPalette.mix(rule, 0xff000000, 0.3f));
        graphics.fill(left, top + 1, left + 1, bottom - 1, rule);
        graphics.fill(right - 1, top + 1, right, bottom - 1, FoliosPalette.mix(rule, 0xff000000, 0.2f));
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, groove);
        graphics.fill(left + 1, top + 1, right - 1, top + 2, 0xff0a0707);
        // Short marks at every tenth along the bottom of the groove.
        for (int tick = 1; tick < 10; tick++) {
            int x = left + 1 + (width - 2) * tick / 10;
            graphics.fill(x, bottom - 3, x + 1, bottom - 1, 0xff2a2420);
        }
        int full = width - 2;
        int inside = Math.round(full * Math.max(0, Math.min(1, ratio)));
        if (inside <= 0) return;
        int fluid = ratio >= 1 ? 0xff6fbf5a : 0xffe0b04c;
        int cut = left + 1 + inside;
        graphics.fill(left + 1, top + 1, cut, bottom - 1, fluid);
        graphics.fill(left + 1, top + 1, cut, top + 2, FoliosPalette.mix(fluid, 0xffffffff, 0.45f));
        graphics.fill(left + 1, top + 2, cut, top + 3, FoliosPalette.mix(fluid, 0xffffffff, 0.18f));
        graphics.fill(left + 1, bottom - 2, cut, bottom - 1, FoliosPalette.mix(fluid, 0xff000000, 0.3f));
        // Tenth marks inside the fill, stopping short of its end.
        for (int tick = 1; tick < 10; tick++) {
            int x = left + 1 + full * tick / 10;
            if (x < cut - 1) graphics.fill(x, top + 3, x + 1, bottom - 2, FoliosPalette.mix(fluid, 0xff000000, 0.18f));
        }
        // A light line one pixel in from the end of a partial fill.
        if (inside < full && inside > 2)
            graphics.fill(cut - 2, top + 2, cut - 1, bottom - 2, FoliosPalette.mix(fluid, 0xffffffff, 0.6f));
    }

    /** Text that fits {@code room}: full size when it can, else scaled down, else wrapped to at most two lines. */
    private static void fitted(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int room, int color) {
        int width = font.width(text);
        if (width <= room) {
            graphics.text(font, text, x, y, color, true);
            return;
        }
        float size = Math.max(0.75f, room / (float) width);
        List<FormattedCharSequence> lines = width * size <= room
                ? List.of(text.getVisualOrderText())
                : font.split(text, Math.round(room / size));
        if (lines.size() > 2) lines = lines.subList(0, 2);
        // Centre the scaled lines vertically on the row's text band.
        float high = lines.size() * 9 * size;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y + 4 - high / 2f + (lines.size() > 1 ? 0.5f : 1f));
        graphics.pose().scale(size, size);
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), 0, i * 9, color, true);
        graphics.pose().popMatrix();
    }

    /** As much of {@code text} as {@code room} allows, with an ellipsis where the rest went. */
    private static FormattedCharSequence fit(Font font, Component text, int room) {
        if (font.width(text) <= room) return text.getVisualOrderText();
        FormattedText shortened = font.substrByWidth(text, Math.max(0, room - font.width("\u2026")));
        return Language.getInstance().getVisualOrder(FormattedText.composite(shortened, FormattedText.of("\u2026")));
    }

}
