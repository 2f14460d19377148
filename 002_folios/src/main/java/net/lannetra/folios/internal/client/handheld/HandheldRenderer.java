/*
 * Builds the 3D first-person book for a held Folios guide each frame, and the same book as another
 * player sees it. It submits custom quads for the boards, leaves, spine, cover and paper, and
 * paints page content through WorldPainter instances. draw reads the current HandheldBook and
 * blends a pose from the resting hand to the reading spot. It then draws the right half, the
 * curved spine, the left half turned about the spine, the shut cover and any turning leaf. The
 * static fields leaves, board, opened and relight are shared state: each entry point resets the
 * first three, and draw sets relight only for the left half. Clip matrices stored on the book
 * during drawing let onPage turn a later pointer position into page coordinates for hit tests.
 */
package net.lannetra.folios.internal.client.handheld;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.gui.style.ConfigStyle;
import net.lannetra.coolcatcanvas.internal.client.gui.style.StyleSettings;
import net.lannetra.coolcatcore.api.config.ConfigTheme;
import net.lannetra.folios.api.FoliosBookItem;
import net.lannetra.folios.api.client.FoliosBook;
import net.lannetra.folios.api.client.FoliosCategory;
import net.lannetra.folios.api.client.FoliosEntry;
import net.lannetra.folios.api.client.FoliosStyles;
import net.lannetra.folios.api.client.page.FoliosLayout;
import net.lannetra.folios.api.client.page.FoliosPageElement;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.client.CoverMarkers;
import net.lannetra.folios.internal.client.FoliosClock;
import net.lannetra.folios.internal.client.FoliosLibrary;
import net.lannetra.folios.internal.client.FoliosReader;
import net.lannetra.folios.internal.client.FoliosTooltips;
import net.lannetra.folios.internal.client.page.Shapes;
import net.lannetra.folios.internal.client.paint.AbstractPainter;
import net.lannetra.folios.internal.client.paint.WorldPainter;
import net.lannetra.folios.internal.client.screen.FoliosBar;
import net.lannetra.folios.internal.mixin.client.GameRendererInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// Renders a held [FoliosBook] as a 3D book in the first person view, with its pages
/// drawn live through a [WorldPainter].
public final class HandheldRenderer {
    // Scale from book units to block units.
    static final float SCALE = 0.0023033558f;
    /**
     * Page width and height in book units. Every painter, paper quad and board in this class lays
     * out in this 136 by 180 space, with the spine at x = 0.
     */
    private static final int PW = 136;
    private static final int PH = 180;
    /**
     * Shared by every call rather than kept per book. draw and drawShared write these three before
     * any geometry is built, and body, hands, cover and spine read them while the frame is drawn.
     */
    private static float leaves = 17.5f;
    private static float board = 10.5f;
    /**
     * Cover opening for the current frame, passed on to CoverModel.draw from body so ornaments can
     * follow the swing.
     */
    private static float opened = 1;
    // Carries normals of the swung half over to the shut pose, so it is lit as if closed.
    private static @Nullable Matrix3f relight;
    /**
     * The thickness values written back into leaves and board at the start of each draw.
     */
    private static final float LEAVES_SHUT = 17.5f;
    private static final float BOARD_SHUT = 10.5f;
    /// How far the cover boards reach past the pages.
    static final float EDGE = 13;
    /**
     * Height of a fully hovered tab. tab() grows a tab from TAB_SMALL up to this as its hover
     * animation passes HOVER_OUT.
     */
    private static final int TAB_HEIGHT = 22;
    /**
     * Number of leaf edges passed to Shapes.foreEdge for the fore edge of each page.
     */
    private static final int LEAVES_SHOWN = 1;
    /// When set, the hit-test projection leaves out the view bob.
    public static boolean vanillaHands;
    /// Crease angle of a sketched book's halves, in radians.
    private static final float SKETCH_FOLD = 0.42f;
    private static final float ITEM_FIT = 1.8210955f;
    private static final float ITEM_DEPTH = 1.8210955f;
    private static final int BAR_GAP = 5;
    private static final int SCREEN_BORDER = 7;
    /**
     * Angle in radians within which a turning leaf counts as lying flat on a half. A leaf within
     * COVERED of 0 hides the right page, and one within COVERED of PI hides the left. leaf() also
     * ramps its lift over this span.
     */
    private static final float COVERED = 0.14f;
    /// Bend of a curled page at its fullest, in radians.
    private static final float BEND = 1.15f;

    /**
     * Static-only holder; it is never instantiated.
     */
    private HandheldRenderer() {
    }

    /// The colors pages are drawn with, following the light or dark style setting;
    /// the book's own colors override them.
    public static FoliosPalette palette(FoliosBook book) {
        // The alpha byte is forced to full so every mix below yields an opaque color, whatever the
        // book's accent value carries.
        int accent = 0xFF000000 | book.accent();
        // In dark mode the accent is pulled 30% toward a light tone, and a fixed dark paper
        // palette is built around it.
        if (ConfigStyle.mode() == ConfigTheme.Mode.DARK) {
            int bright = FoliosPalette.mix(accent, 0xFFF1E7D0, 0.3f);
            FoliosPalette dark = new FoliosPalette(0xFF2B2620, 0xFFE2D8C4, 0xFF9C8F7C, 0xFFF6EEDC,
                    bright, FoliosPalette.mix(bright, 0xFFFFFFFF, 0.25f), 0xFF353028, 0xFF4B4337);
            // The book's own colors are laid over the base palette. The second argument is true
            // only in this dark branch and false in the light one.
            return book.colors().over(dark, true);
        }
        int ink = 0xFF2E241B;
        int deep = FoliosPalette.mix(accent, ink, 0.35f); // the accent darkened toward ink
        // Light palette: the accent is darkened toward ink, and a second tone is mixed 25% from
        // that toward a blue.
        FoliosPalette light = new FoliosPalette(0xFFF1E7D0, 0xFF3B3026, 0xFF8B7B66, ink,
                deep, FoliosPalette.mix(deep, 0xFF1A3A8A, 0.25f), 0xFFE6D8BA, 0xFFC4B08C);
        return book.colors().over(light, false);
    }

    /**
     * Rebuilds the camera hurt shake and, when view bobbing is enabled, the walking bob into a
     * fresh PoseStack through the GameRenderer invoker. It returns the resulting top matrix, so
     * picking can follow the same sway as the drawn hands.
     */
    private static Matrix4f bob(Minecraft minecraft, CameraRenderState camera) {
        com.mojang.blaze3d.vertex.PoseStack bob = new com.mojang.blaze3d.vertex.PoseStack();
        net.lannetra.folios.internal.mixin.client.GameRendererInvoker renderer =
                        (net.lannetra.folios.internal.mixin.client.GameRendererInvoker) minecraft.gameRenderer;
        // Hurt shake goes in first, then the optional bob, matching the order the two are applied
        // in here.
        renderer.folios$bobHurt(camera, bob);
        if (minecraft.options.bobView().get()) renderer.folios$bobView(camera, bob);
        return bob.last().pose();
    }

    /// Draws the held book in first person. Returns false when no book is held.
    public static boolean draw(float partialTick, PoseStack pose, SubmitNodeCollector collector, LocalPlayer player, int light) {
        // With no held book the method returns false at once, before any pose is pushed or book
        // state is cleared.
        HandheldBook book = HandheldBook.current();
        if (book == null) return false;
        Minecraft minecraft = Minecraft.getInstance();

        // Both values are interpolated with partialTick. draw treats raise >= 1 as fully held and
        // open <= 0.001 as shut.
        float raise = book.raise(partialTick);
        float open = book.open(partialTick);
        // These resets must come before body, hands or cover run, because those read the static
        // fields.
        leaves = LEAVES_SHUT;
        board = BOARD_SHUT;
        opened = open;
        // Page light is raised to at least block light 11, so printed pages stay readable in
        // darkness while the boards keep the world light.
        int lit = LightCoordsUtil.max(light, LightCoordsUtil.pack(11, 0));
        FoliosPalette palette = palette(book.book);

        // Per-frame outputs: painters refill the hit lists, tooltip and popup during this call.
        // Clearing them first keeps stale clicks from a previous frame from matching.
        book.leftHits.clear();
        book.rightHits.clear();
        book.tooltip = null;
        book.popup = null;
        // tabs.frame() is called once per frame before any tab() reads the tab animations.
        book.tabs.frame();

        // Outer push, popped at the very end after the leaf; every early exit happens before this
        // point.
        pose.pushPose();
        book.seconds();

        boolean held = raise >= 1.0f;
        float distance = book.book.distance();
        // Reading pose: the book sits `distance` in front and is lowered in proportion to it (0.02
        // at a distance of 0.64), then tilted back by the book's tilt in degrees.
        Matrix4f reading = new Matrix4f()
                        .translate(0.0f, -0.02f * distance / 0.64f, -distance)
                        .rotate(Axis.XP.rotationDegrees(-book.book.tilt()));
        // The player's hands hold the book while it is raised.
        if (book.book.models().hands() && !player.isInvisible() && raise > 0) {
            // The hands use the reading pose, not the blended one, and slide up from 0.8 below as
            // raise eases out. At raise 0.5 easeOut gives 0.875, so the offset is 0.1.
            pose.pushPose();
            pose.mulPose(reading);
            pose.translate(0.0f, -(1.0f - easeOut(raise)) * 0.8f, 0.0f);
            hands(pose, collector, light, player, open);
            pose.popPose();
        }

        // along runs 0 to 1 with an eased start and end. The arc term sin(along·PI)·0.06 lifts the
        // path most at its midpoint, so the book rises in a curve instead of a straight line.
        float along = easeInOut(raise);
        // The blend starts from the resting-hand pose (inHand) and ends at the reading pose.
        pose.mulPose(blend(inHand(book, player), reading, along, Mth.sin(along * (float) Math.PI) * 0.06f));

        // The item model replaces the mesh only while the cover is essentially shut. The &&
        // short-circuits, so item() never runs, and draws nothing, once the book opens.
        boolean asItem = open <= 0.001f && item(pose, collector, light, player, book);
        // Switches to book units with Y flipped, so page y grows downward as in GUI coordinates.
        pose.scale(SCALE, -SCALE, SCALE);
        // A shut book is centered on its single visible half. At open 0 the shift is (136 + 13) /
        // 2 = 74.5 units; at open 1 it is 0, leaving the spine at the center. The PH / 2 term
        // centers the book vertically.
        float shutShift = (1.0f - Mth.clamp(open, 0, 1)) * (PW + EDGE) / 2;
        pose.translate(-shutShift, -PH / 2.0f, 0.0f);

        CameraRenderState camera = minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // A projection that mirrors hand rendering: HUD field of view, window aspect with the
        // height guarded against zero, and the device's depth range convention.
        Matrix4f projection = new Matrix4f().setPerspective(camera.hudFov * Mth.DEG_TO_RAD,
                        (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight()),
                        0.05f, 100.0f, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
        // Clip transform used to pick the pointer's spot on each page.
        Matrix4f toClip = vanillaHands ? projection
                        : projection.mul(bob(minecraft, camera));
        // The model-view stack is appended after the optional bob, so toClip maps book space to
        // clip space the way the drawn geometry is placed.
        toClip.mul(RenderSystem.getModelViewStack());

        // readable is only used to gate pointer input; flips are resolved below from book.flip.
        boolean readable = book.isOpen();
        float turned = book.flipProgress();
        FoliosReader.Flip flip = book.flip;
        // Turn angle of the leaf in radians. Forward flips run 0 to PI and backward flips run PI
        // to 0, eased at both ends. For example, turned 0.5 gives PI/2, an upright leaf.
        float angle = flip == null ? 0 : easeInOut(flip.forward() ? turned : 1.0f - turned) * (float) Math.PI;
        // While a leaf turns, each half keeps the page it will not lose. In a forward flip the
        // left still shows the old left page and the right already shows the new right page, and
        // the leaf carries the rest.
        FoliosPageElement.Laid staticLeft = flip == null ? book.page(book.spot, 0)
                        : flip.forward() ? flip.oldLeft() : flip.newLeft();
        FoliosPageElement.Laid staticRight = flip == null ? book.page(book.spot, 1)
                        : flip.forward() ? flip.newRight() : flip.oldRight();
        // Pointer input reaches the pages only when the book is open and no flip is running.
        boolean pressable = readable && flip == null;
        boolean rightCovered = flip != null && angle < COVERED;

        // Each half stops drawing its page while the turning leaf covers it.
        boolean leftCovered = flip != null && angle > Mth.PI - COVERED;

        // swing is the cover's opening curve eased. fold is nonzero only for sketched books, and
        // bends the two halves toward each other as the cover opens.
        float swing = easeInOut(CoverModel.swing(open));
        float fold = book.sketch ? SKETCH_FOLD * swing : 0.0f; // crease angle while the cover swings open
        // The left half turns about the spine: a half turn when shut, flat open when fully swung.
        float coverAngle = Mth.PI * (1 - swing) + fold;
        // Right half pose, turned by -fold so a sketched book's two halves crease symmetrically
        // about the spine.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(-fold));

        // When the item is shown, the right body and paper are skipped. Page content needs open >
        // 0.4, so it never appears together with the item.
        if (!asItem) {
            body(pose, collector, light, book, false);
            // Paper gets the full fold shade unless the right page is half of a two-page spread,
            // which gets the softer spread shade.
            paper(pose, collector, lit, palette, book.book.textures().page(), 0.0f, 0.0f, PW, PH, 0.0f,
            !(staticRight instanceof FoliosPageElement.SpreadHalf));
        }
        // Clip transform of the right page for pointer picking.
        book.rightClip.set(toClip).mul(pose.last().pose());
        // Page content appears only past 40% open, and not while the turning leaf lies over this
        // half.
        if (open > 0.4f && !rightCovered) {
            // The pointer is passed only when pressable, but hits are still collected into
            // rightHits.
            WorldPainter right = painter(pose, collector, lit, palette, book,
                            pressable ? book.rightPointer : null, book.rightHits);
            Shapes.pageFrame(right, book.book.textures().frame(), PW, PH, staticRight, true);

            // Sketched books draw the deckle, fore edge and placeholder scribbles together in one
            // baked block, under a key distinct from every other block in this class.
            if (book.sketch) {
                right.baked("hand_right_sketch", () -> {
                    deckle(right, book, 0, PW, true);
                    Shapes.foreEdge(right, PW, LEAVES_SHOWN, PH - 1, true, LEAVES_SHOWN);
                    sketch(right, true);
                });
            } else {
                // Printed books bake only the deckle here; the printed content and chrome are
                // drawn fresh each frame.
                right.baked("hand_right", () -> deckle(right, book, 0, PW, true));
                // During a flip the spot for the static right page comes from the flip, since
                // book.spot may already point elsewhere.
                printed(right, book, staticRight, () -> {
                    if (staticRight != null) book.drawRevealed(right, staticRight,
                                    flip == null ? book.spot : flip.staticRight(), true);
                });
                book.chrome(right, flip == null ? book.spot : flip.staticRight(), true, pressable, null);
            }
            // end() finishes the painter before its tooltip is read; mergeTooltip then keeps it if
            // one was produced.
            right.end();
            mergeTooltip(book, right);
        }

        // Tabs are painted on the right half's pose. When not pressable, their hits go to the
        // shared NO_HITS list, which is cleared right after, so tabs cannot be clicked mid-flip.
        if (open > 0.4f && !book.sketch) {
            WorldPainter tabs = painter(pose, collector, lit, palette, book, pressable ? book.rightPointer : null,
                            pressable ? book.rightHits : NO_HITS);
            tabs(tabs, book);
            tabs.end();
            mergeTooltip(book, tabs);
            NO_HITS.clear();
        }

        // The navigation bar is drawn in the right half's pose, so it creases with it on sketched
        // books.
        bar(pose, collector, lit, book, toClip);

        // The shadow falls on the right page while the leaf is still on the right side of upright.
        if (flip != null && angle < (float) Math.PI / 2) shadow(pose, collector, lit, angle, false);

        // Ends the right half; the spine and left half are built from the shifted base pose.
        pose.popPose();
        // The spine spans from the right half's angle (-fold) to the left cover's angle.
        if (!asItem) spine(pose, collector, light, book, -fold, coverAngle);
        pose.pushPose();
        // The normal matrix the left half would have if fully shut: the current normals turned
        // half around Y.
        Matrix3f shutNormals = new Matrix3f(pose.last().normal()).rotateY(Mth.PI);
        pose.mulPose(Axis.YP.rotation(coverAngle));
        // relight maps the left half's live normals back to those shut normals (shut × inverse of
        // current). body and cover apply it so the swinging board shades as if closed.
        relight = shutNormals.mul(new Matrix3f(pose.last().normal()).invert());
        // The left paper spans x from -PW to 0, so paper() detects it as the left page from its
        // negative x0.
        if (!asItem) {
            body(pose, collector, light, book, true);
            paper(pose, collector, lit, palette, book.book.textures().page(),
            -PW, 0.0f, 0.0f, PH, 0.0f, !(staticLeft instanceof FoliosPageElement.SpreadHalf));
        }
        if (open > 0.4f && !leftCovered) {
            pose.pushPose();
            // Shifting by -PW lets the left painter use the same 0 to PW coordinates as the right
            // one. The left clip is captured after this shift, so picked points come out in those
            // coordinates.
            pose.translate(-PW, 0.0f, 0.0f);
            book.leftClip.set(toClip).mul(pose.last().pose());
            WorldPainter left = painter(pose, collector, lit, palette, book, pressable ? book.leftPointer : null,
            book.leftHits);
            Shapes.pageFrame(left, book.book.textures().frame(), PW, PH, staticLeft, false);

            if (book.sketch) {
                left.baked("hand_left_sketch", () -> {
                    deckle(left, book, 0, PW, false);
                    Shapes.foreEdge(left, 0, LEAVES_SHOWN, PH - 1, false, LEAVES_SHOWN);
                    sketch(left, false);
                });
            } else {
                left.baked("hand_left", () -> {
                    deckle(left, book, 0, PW, false);
                    Shapes.foreEdge(left, 0, LEAVES_SHOWN, PH - 1, false, LEAVES_SHOWN);
                });
                printed(left, book, staticLeft, () -> {
                    if (staticLeft != null) book.drawRevealed(left, staticLeft,
                                    flip == null ? book.spot : flip.staticLeft(), false);
                });
                book.chrome(left, flip == null ? book.spot : flip.staticLeft(), false, pressable, null);
            }
            left.end();
            mergeTooltip(book, left);
            pose.popPose();
        }
        // Once the leaf passes upright its shadow falls on the left page instead.
        if (flip != null && angle > (float) Math.PI / 2) shadow(pose, collector, lit, angle, true);

        // The cover is drawn only while the book is not fully open; it rides on the left half's
        // rotated pose.
        if (open < 1) {
            if (!asItem) cover(pose, collector, light, book);
        }
        // relight is cleared before the leaf and any later draw, so only this left half and its
        // cover use it.
        relight = null;

        pose.popPose();
        // placed records whether the book was fully raised during this frame.
        book.placed = book.isRaised();
        // The leaf is drawn after the left pose is popped, and its angle is rescaled to sweep from
        // fold to PI - fold. With fold 0.42, a turn of 0 gives 0.42, PI/2 gives about 1.57, and PI
        // gives about 2.72. For books that are not sketched, fold is 0 and the angle passes
        // through unchanged.
        if (flip != null) leaf(pose, collector, lit, palette, book, flip,
                        fold + angle * (Mth.PI - 2 * fold) / Mth.PI, book.sketch);
        pose.popPose();
        return true;
    }

    /// Draws a reader's book as other players see it, fully open.
    public static void drawShared(PoseStack pose, SubmitNodeCollector collector, int light, FoliosReader reader) {
        // Fully open, so the cover sits flat and both pages show.
        drawShared(pose, collector, light, reader, 1);
    }

    /// Draws a reader's book as other players see it, with the cover opened by `open`.
    public static void drawShared(PoseStack pose, SubmitNodeCollector collector, int light, FoliosReader reader, float open) {
        // Same resets as draw, because body, cover and spine read these shared fields.
        leaves = LEAVES_SHUT;
        board = BOARD_SHUT;
        opened = open;
        FoliosPalette palette = palette(reader.book);
        // Sketching is decided by the book's style here, while draw reads the held book's own
        // sketch flag.
        boolean sketch = isSketched(reader.book);
        reader.tabs.frame();

        float turned = reader.flipProgress();
        FoliosReader.Flip flip = reader.flip;
        float angle = flip == null ? 0 : easeInOut(flip.forward() ? turned : 1.0f - turned) * (float) Math.PI;
        FoliosPageElement.Laid staticLeft = flip == null ? reader.page(reader.spot, 0)
                        : flip.forward() ? flip.oldLeft() : flip.newLeft();
        FoliosPageElement.Laid staticRight = flip == null ? reader.page(reader.spot, 1)
                        : flip.forward() ? flip.newRight() : flip.oldRight();
        Identifier frame = reader.book.textures().frame();
        // The crease is fixed at 0.42 for every shared book, sketched or not.
        float fold = 0.42f;
        float swing = easeInOut(CoverModel.swing(open));
        // At swing 1 the halves sit at -0.42 and +0.42, creased toward the viewer; at swing 0 they
        // sit at 0 and PI, shut.
        float rightAngle = -fold * swing;
        float leftAngle = Mth.PI * (1 - swing) + fold * swing;
        // Page content is skipped until the cover is more than 5% swung.
        boolean pages = swing > 0.05f;

        pose.pushPose();
        // Same shut centering as draw, but with no vertical centering or scale; the caller
        // supplies the base pose.
        pose.translate(-(1.0f - Mth.clamp(open, 0, 1)) * (PW + EDGE) / 2, 0.0f, 0.0f);

        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(rightAngle));
        // No item model replaces the mesh here, so the body is always built.
        body(pose, collector, light, reader, false);
        paper(pose, collector, light, palette, reader.book.textures().page(), 0.0f, 0.0f, PW, PH, 0.0f,
                !(staticRight instanceof FoliosPageElement.SpreadHalf));
        // A null pointer and the shared NO_HITS list make every shared page non-interactive.
        if (pages && (flip == null || !(angle < COVERED))) {
            WorldPainter right = painter(pose, collector, light, palette, reader, null, NO_HITS);
            Shapes.pageFrame(right, frame, PW, PH, staticRight, true);
            if (sketch) {
                right.baked("shared_right_sketch", () -> {
                    deckle(right, reader, 0, PW, true);
                    Shapes.foreEdge(right, PW, LEAVES_SHOWN, PH - 1, true, LEAVES_SHOWN);
                    sketch(right, true);
                });
            } else {
                right.baked("shared_right", () -> deckle(right, reader, 0, PW, true));
                printed(right, reader, staticRight, () -> {
                    if (staticRight != null) reader.drawRevealed(right, staticRight,
                                    flip == null ? reader.spot : flip.staticRight(), true);
                });
                reader.chrome(right, flip == null ? reader.spot : flip.staticRight(), true, false, null);
            }
            right.end();
        }
        // Tabs also need the pages shown and are likewise non-interactive.
        if (!sketch && pages) {
            WorldPainter tabs = painter(pose, collector, light, palette, reader, null, NO_HITS);
            tabs(tabs, reader);
            tabs.end();
        }
        if (flip != null && angle < (float) Math.PI / 2) shadow(pose, collector, light, angle, false);
        pose.popPose();

        // relight is null outside draw, so the shared left half and its cover are lit by their
        // actual facing.
        spine(pose, collector, light, reader, rightAngle, leftAngle);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(leftAngle));
        body(pose, collector, light, reader, true);
        // Unlike draw, the cover is drawn at every opening, including fully open.
        cover(pose, collector, light, reader);
        paper(pose, collector, light, palette, reader.book.textures().page(), -PW, 0.0f, 0.0f, PH, 0.0f,
                !(staticLeft instanceof FoliosPageElement.SpreadHalf));
        if (pages && (flip == null || !(angle > Mth.PI - COVERED))) {
            pose.pushPose();
            pose.translate(-PW, 0.0f, 0.0f);
            WorldPainter left = painter(pose, collector, light, palette, reader, null, NO_HITS);
            Shapes.pageFrame(left, frame, PW, PH, staticLeft, false);
            if (sketch) {
                left.baked("shared_left_sketch", () -> {
                    deckle(left, reader, 0, PW, false);
                    Shapes.foreEdge(left, 0, LEAVES_SHOWN, PH - 1, false, LEAVES_SHOWN);
                    sketch(left, false);
                });
            } else {
                left.baked("shared_left", () -> {
                    deckle(left, reader, 0, PW, false);
                    Shapes.foreEdge(left, 0, LEAVES_SHOWN, PH - 1, false, LEAVES_SHOWN);
                });
                printed(left, reader, staticLeft, () -> {
                    if (staticLeft != null) reader.drawRevealed(left, staticLeft,
                                    flip == null ? reader.spot : flip.staticLeft(), false);
                });
                reader.chrome(left, flip == null ? reader.spot : flip.staticLeft(), false, false, null);
            }
            left.end();
            pose.popPose();
        }
        if (flip != null && angle > (float) Math.PI / 2) shadow(pose, collector, light, angle, true);
        pose.popPose();

        // The turning leaf sweeps between the two creased halves.
        if (flip != null && pages) leaf(pose, collector, light, palette, reader, flip,
                        fold + angle * (Mth.PI - 2 * fold) / Mth.PI, sketch);
        pose.popPose();
        // NO_HITS is cleared once more, so nothing painted here lingers in the shared list.
        NO_HITS.clear();
    }

    /// Whether the book draws sketched pages - always except under the bare handheld style.
    static boolean isSketched(FoliosBook book) {
        return !book.style().equals(net.lannetra.folios.api.client.FoliosStyles.HANDHELD);
    }

    /// Shows the held book item in place of the shut mesh. Returns false when the stack is not a book.
    private static boolean item(PoseStack pose, SubmitNodeCollector collector, int light, LocalPlayer player, HandheldBook book) {
        // A null hand falls back to the main hand.
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(book.hand != null ? book.hand : InteractionHand.MAIN_HAND);
        // Returning false makes draw fall back to the 3D mesh for the shut book.
        if (!(stack.getItem() instanceof FoliosBookItem)) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.renderer.item.ItemStackRenderState state = new net.minecraft.client.renderer.item.ItemStackRenderState();
        // The stack is resolved with no display context and seed 0, then scaled down to match the
        // mesh's size.
        minecraft.getItemModelResolver().updateForTopItem(state, stack, net.minecraft.world.item.ItemDisplayContext.NONE,
                        minecraft.level, player, 0);
        pose.pushPose();
        pose.scale(0.54912f, 0.54912f, 0.54912f);
        state.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
        return true;
    }

    /// Pose of the book resting in the holding hand, mirrored for the left arm.
    private static Matrix4f inHand(HandheldBook book, LocalPlayer player) {
        // The off hand resolves to the arm opposite the player's main arm.
        HumanoidArm arm = book.hand == InteractionHand.OFF_HAND ? player.getMainArm().getOpposite() : player.getMainArm();
        // invert mirrors the X offsets and the Y and Z rotations, so a left-arm pose is the
        // right-arm pose reflected.
        float invert = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // Two translations, a small rotation given in degrees, then a uniform shrink give the
        // book's resting place beside the hand.
        return new Matrix4f()
                        .translate(invert * 0.56f, -0.52f, -0.72f)
                        .translate(invert * -1.5f / 16.0f, 0.325f, 0.1125f)
                        .rotate(new Quaternionf().rotationXYZ(-12.0f * Mth.DEG_TO_RAD, invert * -22.0f * Mth.DEG_TO_RAD, invert * 5.0f * Mth.DEG_TO_RAD))
                        .scale(0.7284382f, 0.7284382f, 0.7284382f);
    }

    /// Blends two transforms part by part: translation and scale linearly, rotation by slerp,
    /// with the translation lifted by `arc`.
    private static Matrix4f blend(Matrix4f from, Matrix4f to, float t, float arc) {
        // Only translation, rotation and scale are read from the inputs, and the result is rebuilt
        // as translate·rotate·scale. With t = 0 and a plain input it reproduces `from`. The arc is
        // added on Y after the lerp, so it vanishes only where arc is 0.
        Vector3f place = from.getTranslation(new Vector3f()).lerp(to.getTranslation(new Vector3f()), t).add(0.0f, arc, 0.0f);
        // The rotations are taken unnormalized from matrices that may carry scale, then blended by
        // slerp.
        Quaternionf turn = from.getUnnormalizedRotation(new Quaternionf()).slerp(to.getUnnormalizedRotation(new Quaternionf()), t);
        Vector3f size = from.getScale(new Vector3f()).lerp(to.getScale(new Vector3f()), t);
        return new Matrix4f().translation(place).rotate(turn).scale(size);
    }

    private static void bar(PoseStack pose, SubmitNodeCollector collector, int light, HandheldBook book, Matrix4f toClip) {
        // Hits and the placed flag are reset every frame, so a hidden bar leaves no stale click
        // targets.
        book.barHits.clear();
        book.barPlaced = false;
        net.lannetra.folios.internal.client.screen.FoliosBar bar = book.bar;
        // With no bar or a shut book, openSince returns to 0 so the fade-in restarts on the next
        // open.
        if (bar == null || !book.isOpen()) {
            book.openSince = 0;
            return;
        }
        long now = FoliosClock.millis();
        if (book.openSince == 0) book.openSince = now;
        // The bar fades in over 220 ms when transitions are enabled. At 110 ms, t = 0.5 eases to
        // 0.875; with transitions off it appears at once.
        float appear = StyleSettings.transitions() ? easeOut(Math.min(1, (now - book.openSince) / 220.0f)) : 1;

        pose.pushPose();
        // The bar is 292 units wide and centered on the spine (x = 0), 36 units above the page
        // top, since y grows downward.
        int wide = 292;
        pose.translate(-wide / 2.0f, -36.0f, 0.0f);
        // The bar's own clip transform is stored for picking, after the bar's offset is applied.
        book.barClip.set(toClip).mul(pose.last().pose());
        // The bar uses its own palette and barPointer for hover, and shares the page light
        // direction.
        WorldPainter painter = new WorldPainter(pose, collector, light, bar.palette(), book.session, book,
                        book.seconds(), book.barPointer[0], book.barPointer[1], book.barHits).lightAs(PAGE_LIGHT);
        bar.draw(painter, wide, appear);
        painter.end();
        mergeTooltip(book, painter);
        pose.popPose();
        // barPlaced is set only once the bar has actually been painted.
        book.barPlaced = true;
    }

    /// The player's own hands holding the book, drawn with the vanilla player model so they
    /// wear the proper skin and sleeves.
    private static void hands(PoseStack pose, SubmitNodeCollector collector, int light, LocalPlayer player, float open) {
        Minecraft minecraft = Minecraft.getInstance();
        // The hands are drawn with the player's own skin through the vanilla avatar renderer.
        AvatarRenderer<AbstractClientPlayer> renderer = minecraft.getEntityRenderDispatcher().getPlayerRenderer(player);
        Identifier skin = player.getSkin().body().texturePath();
        // The hand spread follows the cover: at open 0 it is half the shut width, 74.5 units, and
        // at open 1 the full 149 units, both converted to blocks by SCALE.
        float halfWide = Mth.lerp(Mth.clamp(open, 0, 1), (PW + EDGE) / 2.0f, PW + EDGE) * SCALE;
        float halfTall = 0.23724565f;
        // The hands sit behind the leaves and board, so they reach under the back of the book.
        float tuckDepth = (leaves + board) * SCALE;
        // Both arms are drawn, whichever hand holds the book.
        for (HumanoidArm arm : HumanoidArm.values()) {
            float invert = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
            pose.pushPose();
            // Each hand sits at 58% of the half-width less a fixed inset, mirrored by invert.
            pose.translate(invert * (halfWide * 0.58f - 0.306f), -halfTall + 0.38f, -tuckDepth);

            // Turn the arm model so the hand comes up under the book's edge.
            pose.mulPose(Axis.YP.rotationDegrees(90.0f));
            // Together with the turn above it, the arm is turned 182° about Y before the tilt and
            // mirrored roll.
            pose.mulPose(Axis.YP.rotationDegrees(92.0f));
            pose.mulPose(Axis.XP.rotationDegrees(45));
            pose.mulPose(Axis.ZP.rotationDegrees(invert * -41.0f));

            // This shift is applied after the rotations, so it moves along the turned arm's own
            // axes.
            pose.translate(invert * 0.3f, -1.1f, 0.45f);

            // Each sleeve overlay follows the player's model part setting for that side.
            if (arm == HumanoidArm.RIGHT) renderer.renderRightHand(pose, collector, light, skin, player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
            else renderer.renderLeftHand(pose, collector, light, skin, player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
            pose.popPose();
        }
    }

    /// The turning leaf, swung by `angle` about the spine: it shows the face it leaves until it
    /// passes upright, and the back it lands with after.
    private static void leaf(PoseStack pose, SubmitNodeCollector collector, int light, FoliosPalette palette, FoliosReader book,
                             FoliosReader.Flip flip, float angle, boolean sketch) {
        // In a forward turn the leaf starts as the old right page and lands as the new left; a
        // backward turn uses the new right and old left.
        FoliosPageElement.Laid face = flip.forward() ? flip.oldRight() : flip.newRight();
        FoliosPageElement.Laid back = flip.forward() ? flip.newLeft() : flip.oldLeft();
        // upright is 0 when the leaf lies flat and 1 when it stands vertical.
        float upright = Mth.sin(angle);
        // Seen nearly edge-on, the leaf skips its print.
        boolean edgeOn = Math.abs(Mth.cos(angle)) < 0.09f;
        boolean faceShown = angle < Mth.PI / 2; // the face shows until the turn passes upright
        // settle climbs from 0 to 1 over the first and last COVERED radians of the turn, and stays
        // at 1 between.
        float settle = Mth.clamp(Math.min(angle, Mth.PI - angle) / COVERED, 0.0f, 1.0f);
        // The leaf is lifted off the page: a smoothstep of settle scaled to 2, plus 2·upright. At
        // angle PI/2 the lift is 0.05 + 2 + 2 = 4.05 units; at angle 0 it is 0.05.
        float lift = (0.05f + 2.0f * settle * settle * (3 - 2 * settle)) + upright * 2.0f;
        FoliosPageElement.Laid shown = faceShown ? face : back;
        // A bend-style turn curls the leaf through a Curl surface instead of keeping it flat.
        boolean bend = book.book.pageTurn() == FoliosBook.PageTurn.BEND;
        Vector3f facing = new Vector3f(PAGE_LIGHT);
        pose.pushPose();
        pose.translate(0.0f, 0.0f, lift);
        // The leaf swings about the spine, which is the pose's origin.
        pose.mulPose(Axis.YP.rotation(-angle));
        WorldPainter.Surface surface = null;
        // The curl's direction follows the flip direction, and its strength is BEND·upright: flat
        // at both ends, fullest when upright. The back flag mirrors coordinates so the back face
        // reads correctly.
        if (bend) {
            surface = new Curl((flip.forward() ? -1 : 1) * BEND * upright, !faceShown);
        } else if (!faceShown) {
            pose.mulPose(Axis.YP.rotation(Mth.PI));
            pose.translate(-PW, 0.0f, 0.0f);
        }
        // A NaN pointer and NO_HITS keep the leaf from ever taking hover or clicks.
        WorldPainter painter = new WorldPainter(pose, collector, light, palette, book.session, book,
                        book.seconds(), Float.NaN, Float.NaN, NO_HITS, surface).lightAs(facing);
        // A spread-half page gets only 35% of the fold shade toward the spine; other pages get the
        // full shade. The last argument tells the painter which face is showing.
        painter.paper(0.0f, 0.0f, PW, PH, palette.paper(), book.book.textures().page(), FOLD, shown instanceof FoliosPageElement.SpreadHalf ? FoliosPalette.mix(palette.paper(), foldShade(palette), SPREAD_FOLD) : foldShade(palette), !faceShown);
        // Near edge-on, only the bare paper is drawn and the frame and print are skipped.
        if (!edgeOn) {
            Shapes.pageFrame(painter, book.book.textures().frame(), PW, PH, shown, faceShown);
            if (sketch) {
                sketch(painter, faceShown);
            } else {
                printed(painter, book, shown, () -> {
                    if (shown != null) book.drawRevealed(painter, shown, faceShown ? flip.face() : flip.back(), faceShown);
                });
                book.chrome(painter, faceShown ? flip.face() : flip.back(), faceShown, false, null);
            }
        }
        painter.end();
        pose.popPose();
        NO_HITS.clear();
    }

    /// A page curled along its width: the turn grows with the square of the distance from the
    /// spine, sampled in even steps and interpolated between them.
    private static final class Curl implements WorldPainter.Surface {
        /**
         * 24 samples give STEP = 136 / 24 ≈ 5.67 units along the flat page.
         */
        private static final int SAMPLES = 24;
        private static final float STEP = PW / (float) SAMPLES;
        /**
         * xs and zs hold the curve's position at each sample and turns its tangent angle, with one
         * extra slot for the far end.
         */
        private final float[] xs = new float[SAMPLES + 1];
        private final float[] zs = new float[SAMPLES + 1];
        private final float[] turns = new float[SAMPLES + 1];

        /**
         * When set, coordinates are mirrored so the page's back face lies on the same curve.
         */
        private final boolean back;

        /**
         * Integrates the curve: the turn at fraction f of the width is bend·f². Each step advances
         * STEP along the direction at the segment's midpoint. With bend 1.15, the far end turns
         * 1.15 radians.
         */
        Curl(float bend, boolean back) {
            this.back = back;
            float x = 0.0f;
            float z = 0.0f;
            // The loop runs to SAMPLES inclusive, and each position is stored before advancing, so
            // slot SAMPLES holds the end point.
            for (int sample = 0; sample <= SAMPLES; sample++) {
                xs[sample] = x;
                zs[sample] = z;
                float along = sample / (float) SAMPLES;
                turns[sample] = bend * along * along;
                // The midpoint turn for the step from this sample to the next keeps the integrated
                // curve closer to the true arc than the start angle would.
                float middle = (sample + 0.5f) / SAMPLES;
                float turn = bend * middle * middle;
                x += STEP * Mth.cos(turn);
                z += STEP * Mth.sin(turn);
            }
        }

        @Override
        public void place(float x, float y, float z, Vector3f out) {
            // For the back face, x is mirrored across the page and the height above the surface is
            // negated.
            float s = back ? PW - x : x;
            float up = back ? -z : z;
            float turn;
            float baseX;
            float baseZ;
            // Points at or beyond either end continue straight along the end tangent, so frame
            // parts outside 0 to PW still attach smoothly.
            if (s <= 0.0f || s >= PW) {
                int end = s <= 0.0f ? 0 : SAMPLES;
                turn = turns[end];
                float past = s <= 0.0f ? s : s - PW;
                baseX = xs[end] + past * Mth.cos(turn);
                baseZ = zs[end] + past * Mth.sin(turn);
            } else {
                // Inside the page, position and turn are interpolated linearly between
                // neighbouring samples.
                float at = s / STEP;
                // The min keeps an s just under PW from indexing past the last segment.
                int sample = Math.min(SAMPLES - 1, (int) at);
                float t = at - sample;
                turn = Mth.lerp(t, turns[sample], turns[sample + 1]);
                baseX = Mth.lerp(t, xs[sample], xs[sample + 1]);
                baseZ = Mth.lerp(t, zs[sample], zs[sample + 1]);
            }
            // The point is lifted off the curve by `up` along the curve's normal (-sin, cos) at
            // that spot.
            out.set(baseX - up * Mth.sin(turn), y, baseZ + up * Mth.cos(turn));
        }

        @Override
        public float step() {
            return STEP;
        }

        @Override
        public void axes(float x, Vector3f along, Vector3f out) {
            // x is clamped to the page, so beyond its ends the axes match those at the nearest
            // end.
            float s = Mth.clamp(back ? PW - x : x, 0.0f, PW);
            float at = s / STEP;
            int sample = Math.min(SAMPLES - 1, (int) at);
            float turn = Mth.lerp(at - sample, turns[sample], turns[sample + 1]);
            // For the back face both axes flip sign, so the tangent and normal point the way the
            // mirrored page faces.
            float sign = back ? -1.0f : 1.0f;
            along.set(sign * Mth.cos(turn), 0.0f, sign * Mth.sin(turn));
            out.set(-sign * Mth.sin(turn), 0.0f, sign * Mth.cos(turn));
        }
    }

    /**
     * Fallback leather, used whenever the book's cover texture equals the default.
     */
    private static final Identifier LEATHER = Identifier.fromNamespaceAndPath("folios", "textures/item/guide_book/leather.png");
    /**
     * Shared scratch list for painters that must not register clicks. Each user clears it after
     * use, so entries never carry over.
     */
    private static final List<AbstractPainter.Hit> NO_HITS = new ArrayList<>();
    private static final float HANDLED = 2;
    /**
     * Tone of the page block edges. body also darkens it for the face toward the spine.
     */
    private static final int LEAF_EDGE = 0xFFE3D6B6;

    /**
     * Resting tab height, and also the height of each tab's click area.
     */
    private static final int TAB_SMALL = 18;
    /**
     * Tab growth starts only once the hover animation passes this value.
     */
    private static final float HOVER_OUT = 0.55f;
    /**
     * Largest outward bulge of the spine, reached when the book is fully shut.
     */
    private static final float SPINE_OUT = 11.175f;
    private static final int SPINE_STEPS = 12;
    /**
     * Fraction of the fold shade used for pages that form half of a spread.
     */
    private static final float SPREAD_FOLD = 0.35f;

    /**
     * Draws worn side edges and deckled top and bottom rows using a darkened edge tone.
     */
    private static void deckle(WorldPainter painter, FoliosReader book, int x0, int x1, boolean right) {
        int behind = FoliosPalette.mix(LEAF_EDGE, 0xFF5A4028, 0.62f);
        Shapes.wornEdges(painter, x0, 0, x1, PH, right, behind, 2.0f);
        // The top row lies at y = 0 and the bottom row at PH - 1; the flag tells Shapes.deckle
        // which edge it is.
        Shapes.deckle(painter, x0, x1, 0, false, behind, 2.0f);
        Shapes.deckle(painter, x0, x1, PH - 1, true, behind, 2.0f);
    }

    /// Draws the page's layout, scaled down to fit when it is wider than the leaf.
    private static void printed(WorldPainter painter, FoliosReader book, FoliosPageElement.@Nullable Laid page, Runnable draw) {
        // Layouts no wider than a leaf draw as they are.
        FoliosLayout layout = book.session.layout();
        if (layout.pageWidth() <= PW) {
            draw.run();
            return;
        }
        // Printing mode wraps only the scaled case, and is switched off again after the pop.
        painter.printing(true);
        painter.push();
        // Spread halves scale uniformly by width; a 272-unit-wide layout is drawn at 0.5.
        if (page instanceof FoliosPageElement.SpreadHalf) {
            painter.scale(PW / (float) layout.pageWidth());
        } else {
            // Other pages fit their content inside a 12-unit margin: PW - 24 across and PH - 35
            // down, using the smaller factor. With content 150 wide and content bottom 200: across
            // is 112/150 ≈ 0.747, down is 145/188 ≈ 0.771, and the scale is 0.747.
            float across = (PW - 24) / (float) layout.contentWidth();
            float down = (PH - 35) / (float) (layout.contentBottom() - 12);
            float scale = Math.min(across, down);
            // Any width left after scaling is split evenly as side padding; the content then
            // starts 12 units down.
            painter.translate(12 + ((PW - 24) - layout.contentWidth() * scale) / 2, 12);
            painter.scale(scale);
            // Shifting by -12 after scaling maps the layout's own 12-unit margin onto the new
            // origin.
            painter.translate(-12, -12);
        }
        draw.run();
        painter.pop();
        painter.printing(false);
    }

    /**
     * Builds a page painter lit from PAGE_LIGHT. A null pointer becomes NaN coordinates, so
     * nothing is hovered.
     */
    private static WorldPainter painter(PoseStack pose, SubmitNodeCollector collector, int light, FoliosPalette palette,
                                        FoliosReader book, float @Nullable [] pointer, List<AbstractPainter.Hit> hits) {
        float x = pointer != null ? pointer[0] : Float.NaN;
        float y = pointer != null ? pointer[1] : Float.NaN;
        return new WorldPainter(pose, collector, light, palette, book.session, book, book.seconds(), x, y, hits)
                        .lightAs(PAGE_LIGHT);
    }

    /**
     * A painter's tooltip or popup replaces the book's only when the painter produced one, so the
     * last painter in draw order that sets one wins.
     */
    private static void mergeTooltip(HandheldBook book, WorldPainter painter) {
        if (painter.tooltipLines() != null) book.tooltip = painter.tooltipLines();
        if (painter.popup() != null) book.popup = painter.popup();
    }

    /**
     * Shade cast by the turning leaf, strongest when the leaf stands upright.
     */
    private static void shadow(PoseStack pose, SubmitNodeCollector collector, int light, float angle, boolean left) {
        float strength = Mth.sin(angle);
        // The shadow covers 15% of the page width when flat and 50% when upright: 0.5 × 136 = 68
        // units.
        float width = PW * (0.15f + 0.35f * strength);
        // A strip of quads, so the shade fades across its width.
        Matrix4f matrix = new Matrix4f(pose.last().pose());
        int paper = 0xFFF1E7D0;
        // The darkest strip mixes up to 35% toward a dark tone, scaled by the leaf's height.
        int dark = FoliosPalette.mix(paper, 0xFF5A4630, 0.35f * strength);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(WorldPainter.WHITE), (last, consumer) -> {
            int steps = 8;
            for (int step = 0; step < steps; step++) {
                float from = width * step / steps;
                float to = width * (step + 1) / steps;
                // Eight strips fade from the dark tone at the spine to plain paper at the outer
                // edge.
                int color = FoliosPalette.mix(dark, paper, (float) step / steps);
                // The left shadow mirrors into negative x. Both sit 0.01 above the page to stay in
                // front of it.
                if (left) quad(consumer, matrix, last, -to, 0.0f, -from, PH, 0.01f, color, light);
                else quad(consumer, matrix, last, from, 0.0f, to, PH, 0.01f, color, light);
            }
        });
    }

    /**
     * Cubic ease-out with input clamped to 0 to 1: t = 0.5 gives 0.875.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0, 1);
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /**
     * Cubic ease-in-out with input clamped to 0 to 1: t = 0.25 gives 0.0625, 0.5 gives 0.5, and
     * 0.75 gives 0.9375.
     */
    private static float easeInOut(float t) {
        t = Mth.clamp(t, 0, 1);
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    /**
     * Paints the right-edge tabs: index and bookmarks first from the foot, then home and the open
     * categories from the top. The top run stops before it would reach the foot stack.
     */
    private static void tabs(WorldPainter painter, FoliosReader book) {
        // The fore edge behind the tabs is baked once under its own key.
        painter.baked("tabs_edge", () -> Shapes.foreEdge(painter, PW, LEAVES_SHOWN, PH - 1, true, LEAVES_SHOWN));
        // Index and bookmarks stack up from the foot; home and the categories run down from the top.
        int gap = book.book.layout().tabSpacing();
        // Tabs start at the page's right edge, plus the layout's horizontal offset.
        int x = (PW - 1) + book.book.layout().tabX();
        // The foot stack starts three units above the bottom edge.
        int foot = (PH - 1) - 3;
        // Each call returns the edge the next tab starts from, and the spacing gap is applied in
        // the stacking direction.
        foot = tab(painter, book, x, foot, true, null, "index".equals(book.spot.chapter()), "index", 7) - gap;
        // The bookmarks tab appears only when at least one bookmark exists.
        if (!book.memory.bookmarks().isEmpty()) foot = tab(painter, book, x, foot, true, null, "bookmarks".equals(book.spot.chapter()), "bookmarks", 6) - gap;
        int y = book.book.layout().tabY();
        int order = 0;
        // order counts the top tabs as they are drawn and sets their tuck depth. The foot tabs use
        // fixed orders 7 and 6.
        y = tab(painter, book, x, y, false, null, "home".equals(book.spot.chapter()), "home", order++) + gap;
        for (FoliosCategory category : book.book.visibleCategories()) {
            // Categories stop once the next tab would overlap the foot stack.
            if (y + TAB_HEIGHT > foot) break;
            // Closed categories are skipped without taking an order slot.
            if (!category.isOpen()) continue;
            // A category tab is marked current on its own chapter or on any entry filed under it.
            y = tab(painter, book, x, y, false, category, ("category:" + category.id()).equals(book.spot.chapter()) || isIn(book, category), "category", order++) + gap;
        }
    }

    /// Whether the open entry belongs to `category`.
    private static boolean isIn(FoliosReader book, FoliosCategory category) {
        // Entry chapters are written as "entry:" followed by the entry id; any other chapter
        // matches no category.
        if (!book.spot.chapter().startsWith("entry:")) return false;
        FoliosEntry entry = book.book.entry(book.spot.chapter().substring("entry:".length()));
        return entry != null && entry.category().equals(category.id());
    }

    /**
     * Categories use their own title; any part other than bookmarks or index is titled
     * Introduction.
     */
    private static Component tabName(@Nullable FoliosCategory category, String part) {
        if (category != null) return category.title();
        return switch (part) {
            case "bookmarks" -> Component.translatableWithFallback("folios.bookmarks", "Bookmarks");
            case "index" -> Component.translatableWithFallback("folios.index", "Index");
            default -> Component.translatableWithFallback("folios.introduction", "Introduction");
        };
    }

    /// Draws one side tab and registers its click; returns the edge the next tab starts from.
    private static int tab(WorldPainter painter, FoliosReader book, int x, int y, boolean fromFoot,
                           @Nullable FoliosCategory category, boolean here, String part, int order) {
        FoliosPalette palette = painter.palette();
        Component name = tabName(category, part);
        // The key ties hover, press and slide animations to this tab across frames.
        String key = FoliosReader.tabKey(category, part);
        // Category tabs open their category. Otherwise bookmarks and index open their views, and
        // any other part goes home.
        Runnable go = category != null ? () -> book.category(category.id())
                        : switch (part) {
                            case "bookmarks" -> book::bookmarks;
                            case "index" -> book::index;
                            default -> book::home;
                        };
        // The visible tab always starts at least two units past the leaf edge.
        int start = Math.max(x, PW + 2);
        // The click area reaches from x to past the tab's full length and is TAB_SMALL tall. Foot
        // tabs grow upward, so their area sits above y.
        boolean over = painter.action(x, fromFoot ? y - TAB_SMALL : y, start - x + TAB_HEIGHT + 16, TAB_SMALL, name, () -> {
            // The press is recorded before navigating, so the press animation keys off this tab.
            book.tabs.press(key);
            go.run();
        });
        float moved = book.tabs.out(key, over, here);
        float pressed = book.tabs.pressed(key);
        // Height grows only for the part of the hover above HOVER_OUT. For example, moved 0.775
        // gives grow 0.5 and a height of round(20.0) = 20.
        float grow = Mth.clamp((moved - HOVER_OUT) / 0.45f, 0.0f, 1.0f);
        int tall = Math.round(Mth.lerp(grow, (float) TAB_SMALL, (float) TAB_HEIGHT));
        int top = fromFoot ? y - tall : y;
        // Tuck depth uses the order capped at 6, so later tabs all tuck equally.
        int depth = Shapes.tabDepth(Math.min(order, 6), moved, 1);
        // At rest a tab is 24 units minus its depth; full hover adds 15 and a press takes 4 away.
        int length = Math.round(24.0f + 15.0f * moved - 4.0f * pressed) - depth;
        // Pressing darkens a tab by up to 15%, and each unit of depth adds another 6%.
        int color = FoliosPalette.mix(book.tabColor(category, palette, moved), 0xFF000000, 0.15f * pressed + 0.06f * depth);
        // The ribbon is drawn from the tuck root to the tab's end, then the tuck covers its join
        // to the page.
        int root = Shapes.ribbonRoot(PW, depth);
        painter.cutout(book.book.textures().tab(), root, top, start - root + length, tall, 0, 0, 1, 1, color);
        Shapes.tuck(painter, PW, top, tall, depth, color);

        // The icon sits on a small plate centered on the tab.
        int plate = Math.round(Mth.lerp(grow, 14.0f, 18.0f));
        int icon = plate - 2;
        // The plate grows from 14 to 18 units with the tab and is centered on the first 80% of the
        // tab's length.
        float plateX = start + 1 + (length * 0.8f - 1.0f - plate) / 2.0f;
        float plateY = top + (tall - plate) / 2.0f;
        painter.push();
        painter.translate(plateX, plateY);
        // The plate is drawn in opaque paper color, so the icon stands out against the tab.
        painter.cutout(book.book.textures().tabPlate(), 0, 0, plate, plate, 0, 0, 1, 1, palette.paper() | 0xFF000000);
        painter.translate(1.0f, 1.0f);
        // Bookmarks and index draw pixel icons in the accent color. Other tabs scale a 16-unit
        // icon to fit inside the plate.
        if (part.equals("bookmarks")) net.lannetra.folios.internal.client.screen.FoliosBar.pixels(painter,
        net.lannetra.folios.internal.client.screen.FoliosBar.STAR, 0, 0, icon, palette.accent() | 0xFF000000);
        else if (part.equals("index")) net.lannetra.folios.internal.client.screen.FoliosBar.pixels(painter,
        net.lannetra.folios.internal.client.screen.FoliosBar.INDEX, 0, 0, icon, palette.accent() | 0xFF000000);
        else {
            painter.scale(icon / 16.0f);
            if (category != null) category.icon().draw(painter, 0, 0);
            else book.book.icon().draw(painter, 0, 0);
        }
        painter.pop();
        // The tooltip is set only while the tab is hovered.
        if (over) painter.tooltip(FoliosTooltips.of(name, book.tabDetail(category, part)));
        // Foot tabs report their top and top tabs their bottom, so stacks grow away from their
        // start.
        return fromFoot ? top : top + tall;
    }

    /// One half of the book's body: the cover board, the block of leaves on it and the leather outside.
    private static void body(PoseStack pose, SubmitNodeCollector collector, int light, FoliosReader book, boolean left) {
        // The board tone is forced opaque.
        int cover = 0xFF000000 | book.book.cover();
        int edge = LEAF_EDGE;
        float sign = left ? -1.0f : 1.0f;
        // The board reaches from the spine outward past the leaves by EDGE on every side, mirrored
        // for the left half.
        float x0 = left ? -PW - EDGE : 0.0f;
        float x1 = left ? 0.0f : PW + EDGE;
        Matrix4f matrix = new Matrix4f(pose.last().pose());
        // The board is built without its back face, since the leather quad covers it. The page top
        // sits 0.05 under the paper at z = 0, so the paper stays in front.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(WorldPainter.WHITE), (last, consumer) -> {
            // The board under the leaves.
            box(consumer, matrix, last, x0, -EDGE, -leaves - board, x1, PH + EDGE, -leaves, cover, light, false);
            float lx0 = left ? -PW : 0.0f;
            float lx1 = left ? 0.0f : PW;
            quad(consumer, matrix, last, lx0, 0.5f, lx1, PH - 0.5f, -0.05f, edge, light);
            float inner = left ? lx1 : lx0;
            // The face of the leaf block toward the spine is darkened 18% so it reads as shaded.
            face(consumer, matrix, last, inner, 0.5f, -leaves, inner, PH - 0.5f, -0.05f, FoliosPalette.mix(edge, 0xFF000000, 0.18f), light);
        });
        // The outer edge and the top and bottom of the leaf block use the pages texture stretched
        // once across each face.
        float fx0 = left ? -PW : 0.0f;
        float fx1 = left ? 0.0f : PW;
        float outer = left ? fx0 : fx1;
        // The textured sides of the block of leaves.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(PAGES), (last, consumer) -> {
            texFace(consumer, matrix, last, outer, 0.5f, -leaves, outer, PH - 0.5f, -0.05f, light, 0, 0, 1, 1);
            texFace(consumer, matrix, last, fx0, 0.5f, -leaves, fx1, 0.5f, -0.05f, light, 0, 0, 1, 1);
            texFace(consumer, matrix, last, fx0, PH - 0.5f, -leaves, fx1, PH - 0.5f, -0.05f, light, 0, 0, 1, 1);
        });

        // The leather is the book's own cover texture, with the default leather for books that supply none.
        boolean own = !book.book.textures().cover().equals(FoliosBook.Textures.DEFAULT.cover());
        Identifier leather = own ? book.book.textures().cover() : LEATHER;
        // lamp is the board's outward normal in the current pose. For the left half it is remapped
        // through relight, so the swinging board lights as if shut.
        Vector3f lamp = pose.last().transformNormal(0.0f, 0.0f, -1.0f, new Vector3f());
        if (left && relight != null) relight.transform(lamp).normalize();
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(leather), (last, consumer) -> {
            // A book's own texture is split in halves, left 0 to 0.5 and right 0.5 to 1. The
            // default leather uses the region 24 to 104 of 128 across, reversed on the left, and
            // 10 to 150 of 160 down.
            float u0 = own ? (left ? 0.0f : 64 / 128.0f) : (left ? 104 / 128.0f : 24 / 128.0f);
            float u1 = own ? u0 + 64 / 128.0f : (left ? 24 / 128.0f : 104 / 128.0f);
            float top = own ? 0 : 10 / 160.0f;
            float foot = own ? 1 : 150 / 160.0f;
            // A lining quad sits 0.25 in front of the board's inner face, under the leaves.
            quad(consumer, matrix, last, x0, -EDGE, x1, PH + EDGE, -leaves + 0.25f, cover, light, u0, top, u1, foot);
            // The outside of the board, lit by the facing normal.
            for (float[] corner : new float[][]{
                            {x0, -EDGE, u0, top}, {x1, -EDGE, u1, top}, {x1, PH + EDGE, u1, foot}, {x0, PH + EDGE, u0, foot}}) {
                // The outside face sits 0.25 past the board's back, with each corner carrying the
                // remapped lamp normal.
                Vector3f at = matrix.transformPosition(corner[0], corner[1], -leaves - board - 0.25f, new Vector3f());
                consumer.addVertex(at.x, at.y, at.z).setColor(cover).setUv(corner[2], corner[3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(lamp.x, lamp.y, lamp.z);
            }
        });
        // Ornaments of the book's cover model, if it has one.
        Identifier ornaments = book.book.models().cover();
        CoverModel model = ornaments != null ? CoverModel.get(ornaments) : null;
        // Ornaments receive relight only on the left half, and are placed just beyond the outside
        // leather.
        if (model != null) model.draw(pose, collector, light, left, PW + EDGE, -EDGE, PH + EDGE, -leaves - board - 0.26f, cover,
                        0xFF000000 | book.book.accent(), opened, left ? relight : null,
                        FoliosLibrary.coverIcon(book.book.id()),
                        FoliosLibrary.coverIconSize(book.book.id()));
    }

    private static void spine(PoseStack pose, SubmitNodeCollector collector, int light, FoliosReader book,
                              float rightAngle, float leftAngle) {
        int cover = 0xFF000000 | book.book.cover();
        boolean own = !book.book.textures().cover().equals(FoliosBook.Textures.DEFAULT.cover());
        Identifier leather = own ? book.book.textures().cover() : LEATHER;
        // Both texture cases start at u = 0. An own cover uses its first tenth across; the default
        // uses 12 of 128 across.
        float u0 = own ? 0.0f : 0.0f;
        float u1 = own ? 0.1f : 12 / 128.0f;
        float v0 = own ? 0.0f : 10 / 160.0f;
        float v1 = own ? 1.0f : 150 / 160.0f;
        // The spine curves between the back edges of the two boards.
        float reach = leaves + board + 0.25f;
        float[][] at = new float[SPINE_STEPS + 1][4];
        // The spine bulges along the bisector of the two board angles, pointing away from the
        // page.
        float middle = (rightAngle + leftAngle) / 2;
        float outX = -Mth.sin(middle);
        float outZ = -Mth.cos(middle);
        // A turn by a about Y moves the point (0, 0, -reach) to (-reach·sin a, -reach·cos a),
        // which gives the back edge of each board.
        float ax = -reach * Mth.sin(rightAngle);
        float az = -reach * Mth.cos(rightAngle);
        float bx = -reach * Mth.sin(leftAngle);
        float bz = -reach * Mth.cos(leftAngle);
        // m is the midpoint between the two board edges; the profile is measured from it.
        float mx = (ax + bx) / 2;
        float mz = (az + bz) / 2;
        // The spine bulges out more the further the book is shut.
        float shut = Mth.clamp((leftAngle - rightAngle) / Mth.PI, 0.0f, 1.0f);
        float out = SPINE_OUT * shut + 1.5f;
        // The profile runs t from 0 to PI. Step 0 lands on the right board's edge, step 12 on the
        // left board's, and step 6 on the midpoint pushed out by the full bulge.
        for (int step = 0; step <= SPINE_STEPS; step++) {
            float t = step / (float) SPINE_STEPS * Mth.PI;
            // Raising cos to the 0.35 power keeps its sign and flattens the middle, so the curve
            // stays rounded instead of pointed.
            float across = Math.signum(Mth.cos(t)) * (float) Math.pow(Math.abs(Mth.cos(t)), 0.35);
            // sin to the 0.35 power bulges outward quickly near both edges and peaks at the
            // middle.
            float bulge = (float) Math.pow(Math.max(0.0f, Mth.sin(t)), 0.35);
            at[step][0] = mx + (ax - mx) * across + outX * out * bulge;
            at[step][1] = mz + (az - mz) * across + outZ * out * bulge;
        }
        // Outward normals from the neighbouring samples, falling back to the bulge direction.
        for (int step = 0; step <= SPINE_STEPS; step++) {
            // Normals come from central differences, one-sided at the two ends, and turn the
            // tangent (dx, dz) a quarter turn to (dz, -dx).
            float[] before = at[Math.max(0, step - 1)];
            float[] after = at[Math.min(SPINE_STEPS, step + 1)];
            float dx = after[0] - before[0];
            float dz = after[1] - before[1];
            float nx = dz;
            float nz = -dx;
            // Any normal pointing into the book is flipped to face the bulge direction.
            if (nx * outX + nz * outZ < 0) {
                nx = -nx;
                nz = -nz;
            }
            // A zero-length difference falls back to the bulge direction, so a collapsed profile
            // still gets a normal.
            float length = Mth.sqrt(nx * nx + nz * nz);
            at[step][2] = length > 0 ? nx / length : outX;
            at[step][3] = length > 0 ? nz / length : outZ;
        }

        // The position matrix is copied now, while the collector receives the normals pose when it
        // runs the geometry.
        Matrix4f matrix = new Matrix4f(pose.last().pose());
        // Each segment is one quad spanning the board's full height, and u spreads evenly across
        // the twelve segments.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(leather), (last, consumer) -> {
            for (int step = 0; step < SPINE_STEPS; step++) {
                float[] a = at[step];
                float[] b = at[step + 1];
                float ua = u0 + (u1 - u0) * step / SPINE_STEPS;
                float ub = u0 + (u1 - u0) * (step + 1) / SPINE_STEPS;
                spineVertex(consumer, matrix, last, a, -EDGE, ua, v0, cover, light, 1.0f);
                spineVertex(consumer, matrix, last, a, PH + EDGE, ua, v1, cover, light, 1.0f);
                spineVertex(consumer, matrix, last, b, PH + EDGE, ub, v1, cover, light, 1.0f);
                spineVertex(consumer, matrix, last, b, -EDGE, ub, v0, cover, light, 1.0f);
            }
        });

        Identifier ornaments = book.book.models().cover();
        CoverModel model = ornaments == null ? null : CoverModel.get(ornaments);
        if (model == null) return;
        // Band coordinates are in sixteenths of a 206-unit height, measured down from the bottom
        // of the board. A y1 of 16 gives 193 - 206 = -13 = -EDGE, so 0 to 16 spans the full board.
        float unit = 9.3125f;
        float height = 206.0f;
        for (CoverModel.Band band : model.bands()) {
            // Tint 0 takes the cover tone, 1 the accent, and anything else plain white.
            int color = band.tint() == 0 ? cover : band.tint() == 1 ? (0xFF000000 | book.book.accent()) : 0xFFFFFFFF;
            float top = PH + EDGE - band.y1() / 16.0f * height;
            float foot = PH + EDGE - band.y0() / 16.0f * height;
            // band.out is in model units, converted by 9.3125, plus 0.3 to keep the band clear of
            // the spine.
            float lift = band.out() * unit + 0.3f;
            float[][] off = new float[SPINE_STEPS + 1][4];
            for (int step = 0; step <= SPINE_STEPS; step++) {
                float[] p = at[step];
                // The band's surface follows the spine profile, pushed out along each normal and
                // keeping the same normals.
                off[step] = new float[]{p[0] + p[2] * lift, p[1] + p[3] * lift, p[2], p[3]};
            }
            // Each band is a raised strip with its own texture, plus caps that close its top and
            // bottom.
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(band.texture()), (last, consumer) -> {
                for (int step = 0; step < SPINE_STEPS; step++) {
                    float[] a = off[step];
                    float[] b = off[step + 1];
                    float ua = band.u0() + (band.u1() - band.u0()) * step / SPINE_STEPS;
                    float ub = band.u0() + (band.u1() - band.u0()) * (step + 1) / SPINE_STEPS;
                    spineVertex(consumer, matrix, last, a, top, ua, band.v0(), color, light, 1.0f);
                    spineVertex(consumer, matrix, last, a, foot, ua, band.v1(), color, light, 1.0f);
                    spineVertex(consumer, matrix, last, b, foot, ub, band.v1(), color, light, 1.0f);
                    spineVertex(consumer, matrix, last, b, top, ub, band.v0(), color, light, 1.0f);
                    // Close the band's top and bottom between the spine and its raised face.
                    for (float y : new float[]{top, foot}) {
                        float[] in0 = at[step];
                        float[] in1 = at[step + 1];
                        // Top caps face -y and foot caps +y. Since y grows down the page, the top
                        // cap faces up the book.
                        Vector3f normal = last.transformNormal(0.0f, y == top ? -1.0f : 1.0f, 0.0f, new Vector3f());
                        // The foot cap's corners run in reverse order, so both caps wind outward.
                        float[][] edge = y == top
                                        ? new float[][]{in0, a, b, in1}
                                        : new float[][]{in1, b, a, in0};
                        for (float[] corner : edge) {
                            Vector3f position = matrix.transformPosition(corner[0], y, corner[1], new Vector3f());
                            consumer.addVertex(position.x, position.y, position.z)
                                            .setColor(FoliosPalette.mix(color, 0xFF000000, 0.2f))
                                            .setUv(ua, band.v0())
                                            .setOverlay(OverlayTexture.NO_OVERLAY)
                                            .setLight(light)
                                            .setNormal(normal.x, normal.y, normal.z);
                        }
                    }
                }
            });
        }
    }

    /**
     * side scales the stored normal; every call here passes 1.0.
     */
    private static void spineVertex(VertexConsumer consumer, Matrix4f matrix, com.mojang.blaze3d.vertex.PoseStack.Pose normals,
                                    float[] at, float y, float u, float v, int color, int light, float side) {
        Vector3f position = matrix.transformPosition(at[0], y, at[1], new Vector3f());
        Vector3f normal = normals.transformNormal(at[2] * side, 0.0f, at[3] * side, new Vector3f());
        consumer.addVertex(position.x, position.y, position.z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normal.x, normal.y, normal.z);
    }

    /// The shade of paper at the fold.
    private static int foldShade(FoliosPalette palette) {
        return FoliosPalette.mix(palette.paper(), 0xFF7A6448, 0.18f); // fold crease shadow.
    }

    /// Direction pages are lit from.
    private static final Vector3f PAGE_LIGHT = new Vector3f(0.0f, 0.0f, 1.0f);
    private static final int BLOCK = 4;
    /**
     * Width in book units of the shaded band along the spine.
     */
    private static final float FOLD = 9.0f;

    /**
     * Draws one flat page with a shaded band at its spine edge. Normals are set to identity, so
     * turning the half does not darken it.
     */
    private static void paper(PoseStack pose, SubmitNodeCollector collector, int light, FoliosPalette palette,
                              Identifier texture, float x0, float y0, float x1, float y1, float z, boolean folded) {
        Matrix4f matrix = new Matrix4f(pose.last().pose());
        int paper = palette.paper();
        // A folded page gets the full fold shade; a spread half gets only 35% of it, for a softer
        // crease.
        int shade = folded ? foldShade(palette) : FoliosPalette.mix(paper, foldShade(palette), SPREAD_FOLD);
        // A page lying in negative x is the left one, so its spine edge is x1.
        boolean left = x0 < 0.0f;
        float span = x1 - x0;
        // A band along the spine fades from shade into clean paper.
        float bandFrom = left ? x1 - FOLD : x0;
        float bandTo = left ? x1 : x0 + FOLD;
        float restFrom = left ? x0 : x0 + FOLD;
        float restTo = left ? x1 - FOLD : x1;

        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (lying, consumer) -> {
            // A copy with identity normals, so the page is lit the same however it is turned.
            PoseStack.Pose last = lying.copy();
            // Identity normals on the copy make every page quad light the same whatever the half's
            // turn.
            last.normal().identity();
            // u is proportional across the whole span, so the texture runs on unbroken from the
            // plain part into the band.
            quad(consumer, matrix, last, restFrom, y0, restTo, y1, z, paper, light, (restFrom - x0) / span, 0.0f, (restTo - x0) / span, 1.0f);
            // The shade sits at the spine-side edge and fades to plain paper at the band's other
            // edge.
            int inner = left ? paper : shade;
            int outer = left ? shade : paper;
            float u0 = (bandFrom - x0) / span;
            float u1 = (bandTo - x0) / span;
            // Vertex order matches quad(), so the band winds the same way as the rest of the page.
            vertex(consumer, matrix, last, bandFrom, y1, z, u0, 1.0f, inner, light);
            vertex(consumer, matrix, last, bandTo, y1, z, u1, 1.0f, outer, light);
            vertex(consumer, matrix, last, bandTo, y0, z, u1, 0.0f, outer, light);
            vertex(consumer, matrix, last, bandFrom, y0, z, u0, 0.0f, inner, light);
        });
    }

    /// The outside of the cover: its texture, if any, and the gilt lettering laid out by [CoverMarkers].
    private static void cover(PoseStack pose, SubmitNodeCollector collector, int light, FoliosReader book) {
        // Draws on the outside of the board, turned to face outward, so the cover's x runs the
        // same way as the page's.
        pose.pushPose();
        pose.translate(0.0f, 0.0f, -leaves - board - 0.26f); // rest on the board.
        pose.mulPose(Axis.YP.rotation(Mth.PI)); // the face outward.

        int cover = 0xFF000000 | book.book.cover();
        // An optional full-board texture is drawn first, spanning past the page by EDGE on every
        // side.
        Identifier texture = book.book.coverTexture();
        if (texture != null) {
            Matrix4f matrix = new Matrix4f(pose.last().pose());
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (last, consumer) ->
                            quad(consumer, matrix, last, -EDGE, -EDGE, PW + EDGE, PH + EDGE, 0, 0xFFFFFFFF, light, 0, 0, 1, 1));
        }
        // Gilt is a gold tone tinted 15% toward the cover color.
        int gilt = FoliosPalette.mix(0xFFE8C66A, cover, 0.15f);
        // Every text role in this palette is gilt on the cover color, so any painter text comes
        // out gilded.
        FoliosPalette ink = new FoliosPalette(cover, gilt, FoliosPalette.mix(gilt, cover, 0.4f),
        gilt, gilt, gilt, cover, gilt);
        pose.translate(0.0f, 0.0f, 1.4f); // clear the base.
        // The cover's facing is remapped by relight during draw, matching the left board it sits
        // on.
        Vector3f face = pose.last().transformNormal(0.0f, 0.0f, 1.0f, new Vector3f());
        if (relight != null) relight.transform(face).normalize();
        // A NaN pointer and a fresh hit list keep the cover from ever taking input.
        WorldPainter painter = new WorldPainter(pose, collector, light, ink, book.session, book,
                        book.seconds(), Float.NaN, Float.NaN, new ArrayList<>()).lightAs(face);
        // Marker positions come from the 3D item model, so the lettering lines up with that
        // model's plates.
        CoverMarkers.Markers marked = CoverMarkers.of(ITEM_MODEL);
        for (CoverMarkers.Lettering lettering : CoverMarkers.layout(book.book, marked,
        FoliosBook.CoverText.TITLE, FoliosBook.CoverText.SUBTITLE, 0.0f)) {
            // Rule entries become gilt lines with a stud; all other kinds are set as text in their
            // kind's color.
            if (lettering.kind() == CoverMarkers.Kind.RULE) coverRule(painter, lettering, gilt);
            else coverLines(painter, lettering, CoverMarkers.color(lettering.kind(), gilt, cover));
        }
        painter.end();
        pose.popPose();
    }

    /// Placeholder scribbles standing in for text on a sketched page; the left page gets a heading.
    private static void sketch(WorldPainter painter, boolean right) {
        FoliosPalette palette = painter.palette();
        int paper = palette.paper() | 0xFF000000;
        // Ink and faint ink are mixed 34% and 20% of the way from paper toward the text color, so
        // scribbles stay soft.
        int ink = FoliosPalette.mix(paper, palette.text(), 0.34f);
        int faint = FoliosPalette.mix(paper, palette.text(), 0.2f);
        int accent = FoliosPalette.mix(paper, palette.accent(), 0.55f);

        int x0 = 16;
        int x1 = PW - 16;
        int y = 20;
        // Only the left page gets a heading: a centered scribble, then an accent rule broken by a
        // small square.
        if (!right) {
            int wide = 40;
            // A 40-unit heading centered on x = 68, half of PW.
            int hx = 68 - wide / 2;
            scribble(painter, hx, hx + wide, y, 5, ink, ink, 6);
            y += 12;
            // The two rule halves stop short of the center, and the 4 by 6 square bridges the gap
            // between 64 and 72.
            painter.fill(x0 + 4, y, 64, y + 2, accent);
            painter.fill(72, y, x1 - 4, y + 2, accent);
            painter.fill(66, y - 2, 70, y + 4, accent);
            y += 12;
        }
        int line = 0;
        // Lines are added until 30 units from the foot.
        while (y < PH - 30) {
            // The seed differs per line and per side, so the two pages scribble differently but
            // identically every frame.
            int h = mix(line * 73 + (right ? 31 : 7));
            // A line ends its paragraph when its hash's low two bits are zero, or on every fourth
            // line.
            boolean last = (h & 3) == 0 || line % 4 == 3;
            // With x0 = 16 and x1 = 120, a line holds 26 blocks of 4 units.
            int span = ((x1 - x0) / 4);
            // Paragraph-ending lines fill 35 to 74 percent of the width; other lines fill 24 to 26
            // blocks.
            int blocks = last ? span * (35 + (h >>> 2) % 40) / 100 : span - (h >>> 2) % 3;
            scribble(painter, x0, x0 + blocks * 4, y, line * 131 + (right ? 977 : 0), ink, faint, 4);
            // Lines sit 12 units apart, with 20 after a paragraph's last line.
            y += last ? 10 + 10 : 10 + 2;
            line++;
        }

        // A short mark near the foot, centered.
        painter.fill(64, PH - 18, 72, PH - 16, faint);
    }

    /// One sketched line as a run of short words of blocks, some faint and some with a rise above.
    private static void scribble(WorldPainter painter, int x0, int x1, int y, int seed, int ink, int faint, int tall) {
        int letter = 0;
        // Words are 2 to 5 blocks long. After each word the outer loop steps one more block,
        // leaving a one-block space.
        for (int x = x0; x + 4 <= x1; x += 4) {
            int word = 2 + mix(seed + letter * 7) % 4;
            int at = 0;
            while (at < word && x + 4 <= x1) {
                int h = mix(seed * 31 + letter);
                // Roughly one block in six is faint, and one in five gets a 2-unit rise above the
                // line.
                int color = (h >>> 3) % 6 == 0 ? faint : ink;
                painter.fill(x, y, x + 4, y + tall, color);
                if ((h >>> 5) % 5 == 0) painter.fill(x, y - 2, x + 4, y, color);
                // x advances inside the word as well, so the outer loop's step only adds the space
                // between words.
                x += 4;
                at++;
                letter++;
            }
        }
    }

    /**
     * A deterministic integer hash with its sign bit cleared, so % gives non-negative results and
     * scribbles do not flicker between frames.
     */
    private static int mix(int value) {
        int h = value * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & 0x7fffffff;
    }

    /**
     * The item model whose cover markers place the lettering and plates.
     */
    private static final Identifier ITEM_MODEL = Identifier.fromNamespaceAndPath("folios", "item/guide_book_3d");
    private static final float PLATE_FACE = 1.4f;

    private static void coverRule(WorldPainter painter, CoverMarkers.Lettering lettering, int gilt) {
        FoliosBook.CoverText.Line line = lettering.line();
        // Cover-model units convert to book units by these factors. x is measured from 3 across,
        // and y from 15 downward, starting at the top of the board.
        float across = 14.9f;
        float up = 14.714286f;
        float[][] runs = CoverMarkers.rule(line); // runs of [from, to, alpha]; the last entry holds the stud size
        // For example, a line at x 8 gives round(5 × 14.9) = round(74.5) = 75, and a line at y 15
        // gives cy = -13, the board's top edge.
        int cx = Math.round((line.x() - 3.0f) * across);
        int cy = Math.round(-EDGE + (15.0f - line.y()) * up);
        // A rule is at least one unit thick.
        int thick = Math.max(1, Math.round(line.size() * up));
        // Every entry but the last is a run; empty runs after rounding are skipped.
        for (int index = 0; index < runs.length - 1; index++) {
            float[] run = runs[index];
            int x0 = cx + Math.round(run[0] * across);
            int x1 = cx + Math.round(run[1] * across);
            if (x1 > x0) painter.fill(x0, cy, x1, cy + thick, FoliosPalette.alpha(gilt, Math.round(255 * run[2])));
        }
        // The stud over the middle: a solid diamond.
        int stud = Math.max(2, Math.round(runs[runs.length - 1][0] * up));
        // Each row is narrower by one unit per step from the center. A stud of 2 gives rows 1, 3,
        // 5, 3 and 1 units wide.
        for (int row = -stud; row <= stud; row++) {
            int half = stud - Math.abs(row);
            painter.fill(cx - half, cy + row, cx + half + 1, cy + row + 1, gilt | 0xFF000000);
        }
    }

    /// The tooltip lines of the cover plate at `at`, in cover units; empty when there is none.
    static List<Component> plateText(HandheldBook book, float[] at) {
        // NaN marks a pointer that is not on the cover.
        if (Float.isNaN(at[0])) {
            return List.of();
        }
        float across = 14.9f;
        float up = 14.714286f;
        // This inverts coverRule's mapping, model x = 3 + x / 14.9 and model y = 15 - (y + EDGE) /
        // 14.71, so a hit maps back onto the same markers.
        CoverMarkers.Kind plate = CoverMarkers.plateAt(CoverMarkers.of(ITEM_MODEL), 3.0f + at[0] / across,
                15.0f - (at[1] + EDGE) / up);
        return plate == null ? List.of() : CoverMarkers.plateText(book.book, plate);
    }

    /**
     * Sets a lettering block's rows centered on its marker, in the palette color passed in.
     */
    private static void coverLines(WorldPainter painter, CoverMarkers.Lettering lettering, int color) {
        FoliosBook.CoverText.Line line = lettering.line();
        float across = 14.9f;
        float up = 14.714286f;
        // Rows and their scale come from CoverMarkers for this font, so long titles wrap and
        // shrink to fit.
        CoverMarkers.Rows rows = CoverMarkers.rows(painter.font(), lettering);
        painter.push();
        // Same origin mapping as coverRule, then scaled by rows.scale times the vertical unit.
        painter.translate((line.x() - 3.0f) * across, -EDGE + (15.0f - line.y()) * up);
        painter.scale(rows.scale() * up);
        for (int index = 0; index < rows.lines().size(); index++) {
            FormattedCharSequence row = rows.lines().get(index);
            // Each row is centered on the marker with a 9-unit line pitch in font units, starting
            // at rows.top.
            painter.text(row, -painter.font().width(row) / 2, Math.round(rows.top()) + index * 9, color);
        }
        painter.pop();
    }

    private static void box(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                            float z0, float x1, float y1, float z1, int color, int light) {
        // Default form, which includes the back face.
        box(consumer, matrix, normals, x0, y0, z0, x1, y1, z1, color, light, true);
    }

    /**
     * A shaded box: the front at z1 in full color, the back at z0 35% darker, the top and sides
     * 18% darker and the bottom 35% darker.
     */
    private static void box(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                            float z0, float x1, float y1, float z1, int color, int light, boolean back) {
        int front = color;
        int side = FoliosPalette.mix(color, 0xFF000000, 0.18f);
        int under = FoliosPalette.mix(color, 0xFF000000, 0.35f);
        // All faces use the same pose normals, so the color steps supply the shading.
        quad(consumer, matrix, normals, x0, y0, x1, y1, z1, front, light);
        if (back) {
            quad(consumer, matrix, normals, x0, y0, x1, y1, z0, under, light);
        }
        face(consumer, matrix, normals, x0, y0, z0, x1, y0, z1, side, light);
        face(consumer, matrix, normals, x0, y1, z0, x1, y1, z1, under, light);
        face(consumer, matrix, normals, x0, y0, z0, x0, y1, z1, side, light);
        face(consumer, matrix, normals, x1, y0, z0, x1, y1, z1, side, light);
    }

    private static final Identifier PAGES = Identifier.fromNamespaceAndPath("folios",
            "textures/item/guide_book/pages.png");

    /**
     * Same plane choice as face(), but textured and white, with u and v running over the given
     * ranges.
     */
    private static void texFace(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                                float z0, float x1, float y1, float z1, int light, float u0, float v0, float u1, float v1) {
        int white = 0xFFFFFFFF;
        // Equal x picks a face in the Y–Z plane. Otherwise the face lies in X–Z at y0, and y1 is
        // not used.
        if (x0 == x1) {
            vertex(consumer, matrix, normals, x0, y0, z0, u0, v0, white, light);
            vertex(consumer, matrix, normals, x0, y1, z0, u1, v0, white, light);
            vertex(consumer, matrix, normals, x0, y1, z1, u1, v1, white, light);
            vertex(consumer, matrix, normals, x0, y0, z1, u0, v1, white, light);
        } else {
            vertex(consumer, matrix, normals, x0, y0, z0, u0, v0, white, light);
            vertex(consumer, matrix, normals, x1, y0, z0, u1, v0, white, light);
            vertex(consumer, matrix, normals, x1, y0, z1, u1, v1, white, light);
            vertex(consumer, matrix, normals, x0, y0, z1, u0, v1, white, light);
        }
    }

    /**
     * A flat-colored face with unit UVs. Equal x gives a Y–Z face; otherwise an X–Z face at y0,
     * where y1 has no effect.
     */
    private static void face(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                             float z0, float x1, float y1, float z1, int color, int light) {
        if (x0 == x1) {
            vertex(consumer, matrix, normals, x0, y0, z0, 0.0f, 0.0f, color, light);
            vertex(consumer, matrix, normals, x0, y1, z0, 0.0f, 1.0f, color, light);
            vertex(consumer, matrix, normals, x0, y1, z1, 1.0f, 1.0f, color, light);
            vertex(consumer, matrix, normals, x0, y0, z1, 1.0f, 0.0f, color, light);
        } else {
            vertex(consumer, matrix, normals, x0, y0, z0, 0.0f, 0.0f, color, light);
            vertex(consumer, matrix, normals, x1, y0, z0, 1.0f, 0.0f, color, light);
            vertex(consumer, matrix, normals, x1, y0, z1, 1.0f, 1.0f, color, light);
            vertex(consumer, matrix, normals, x0, y0, z1, 0.0f, 1.0f, color, light);
        }
    }

    /**
     * Untextured form, with UVs covering 0 to 1 and the normal along +z.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                             float x1, float y1, float z, int color, int light) {
        quad(consumer, matrix, normals, x0, y0, x1, y1, z, color, light, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                             float x1, float y1, float z, int color, int light, float u0, float v0, float u1, float v1) {
        quad(consumer, matrix, normals, x0, y0, x1, y1, z, color, light, u0, v0, u1, v1, 1.0f);
    }

    /**
     * Corners go bottom-left, bottom-right, top-right, top-left in book units. nz is the z part of
     * the normal in the pose's own space.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x0, float y0,
                             float x1, float y1, float z, int color, int light, float u0, float v0, float u1, float v1, float nz) {
        vertex(consumer, matrix, normals, x0, y1, z, u0, v1, color, light, nz);
        vertex(consumer, matrix, normals, x1, y1, z, u1, v1, color, light, nz);
        vertex(consumer, matrix, normals, x1, y0, z, u1, v0, color, light, nz);
        vertex(consumer, matrix, normals, x0, y0, z, u0, v0, color, light, nz);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x, float y,
                               float z, float u, float v, int color, int light) {
        vertex(consumer, matrix, normals, x, y, z, u, v, color, light, 1.0f);
    }

    /**
     * Positions use the matrix copied when the geometry was submitted; the normal goes through the
     * pose the collector supplies.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose normals, float x, float y,
                               float z, float u, float v, int color, int light, float nz) {
        // A fresh vector per vertex leaves the copied matrix unchanged.
        Vector3f at = matrix.transformPosition(x, y, z, new Vector3f());
        consumer.addVertex(at.x, at.y, at.z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(normals, 0.0f, 0.0f, nz);
    }

    /// Where the pointer's ray meets the plane z = 0 of `clip`'s space, or null when the ray runs along it.
    static float @Nullable [] onPage(Matrix4f clip, double mouseX, double mouseY, int width, int height) {
        // Pixels become normalized device coordinates, with Y flipped because screen rows grow
        // downward.
        float ndcX = (float) (mouseX / width * 2.0 - 1.0);
        float ndcY = (float) (1.0 - mouseY / height * 2.0);
        // The inverse maps clip space back to the space of the clip matrix, such as the page's own
        // units after draw's translations.
        Matrix4f inverse = clip.invert(new Matrix4f());
        // Two points at NDC depths 0 and 0.5 lie on the pointer's ray, whichever depth range the
        // device uses.
        Vector3f near = inverse.transformProject(ndcX, ndcY, 0.0f, new Vector3f());
        Vector3f far = inverse.transformProject(ndcX, ndcY, 0.5f, new Vector3f());
        // A tiny z difference means the ray runs along the page plane, where no crossing can be
        // found.
        float dz = far.z - near.z;
        if (Math.abs(dz) < 1e-06f) {
            return null;
        }
        // t solves z = 0 along the ray. Only x and y are returned, in the same units the painters
        // lay out.
        float t = -near.z / dz;
        return new float[]{near.x + (far.x - near.x) * t, near.y + (far.y - near.y) * t};
    }
}
