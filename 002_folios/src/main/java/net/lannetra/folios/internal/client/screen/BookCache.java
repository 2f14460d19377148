package net.lannetra.folios.internal.client.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lannetra.folios.internal.client.paint.ScaledGuiItems;
import net.lannetra.folios.internal.client.paint.ScreenAtlas;
import net.lannetra.folios.internal.mixin.client.GuiGraphicsInvoker;
import net.lannetra.folios.internal.mixin.client.GuiTextRenderStateAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * Reuses a page's drawing when the page stops changing.
 * <p>
 * Each pass is recorded into an offscreen {@code GuiRenderState} and its draws are
 * compared with the previous record. When a record reproduces the one before it, the
 * offscreen target is blitted instead of drawing the page live. Content that keeps
 * changing, or that cannot be fingerprinted, is drawn live for a while instead.
 */
public final class BookCache {
	/** Marker added to the record when a new stratum begins. */
	private static final int STRATUM = 1;

	/** Marker added to the record when drawing moves up a layer. */
	private static final int UP = 2;

	public record Inputs(int mouseX, int mouseY, int input, int tick, Object spot, org.joml.Matrix3x2f pose) {
	}

	private final GuiRenderState state = new GuiRenderState();
	private @Nullable GuiRenderer renderer;
	private @Nullable TextureTarget target;

	private List<Object> last = new ArrayList<>();
	private List<Object> current = new ArrayList<>();
	private boolean valid;
	private boolean dynamic;
	private boolean unsupported;
	/**
	 * Consecutive passes whose record differed from the one before. It is reset whenever a record
	 * matches.
	 */
	private int churn;

	/** Consecutive differing records after which the page is drawn live for a while. */
	private static final int CHURN_LIMIT = 6;
	/**
	 * Wall-clock milliseconds before which draw() skips recording entirely.
	 */
	private long liveUntil;

	/** Set when a draw in the current pass depends on time. */
	private boolean timed;

	/** Whether the last record can be replayed without recording again. */
	private boolean steady;

	/** How long the page is drawn live after it is found to keep changing. */
	private static final long LIVE_MILLIS = 1_000L;

	/** No deadline recorded. */
	private static final float NEVER = Float.POSITIVE_INFINITY;

	/**
	 * The time, in the draw's seconds, until which a steady record may be replayed. NEVER means no
	 * limit.
	 */
	private float until;

	/** As {@link #until}, but still being measured this pass — promoted once the record closes intact. */
	private float recordedUntil;
	private @Nullable Inputs inputs;

	/** The GUI geometry the current {@link #last capture} was recorded against, so a resize or an atlas change invalidates it. */
	private @Nullable Environment environment;

	/** Bumped on every {@link #changed change}; a page whose revision moved since it was last drawn records again. */
	private static int revision;

	/**
	 * The value of revision when this cache last recorded. Equality is all that is checked, so
	 * wraparound of the counter does not matter.
	 */
	private int seenRevision;

	private record Environment(int width, int height, int guiScale, int atlas, int items) {
	}

	/** A recorded run of text. */
	private record Text(Font font,
						String text,
						List<Style> styles,
						org.joml.Matrix3x2f pose,
						int x,
						int y,
						int color,
						int background,
						boolean shadow,
						@Nullable ScreenRectangle scissor) {
	}

	/** A recorded item. */
	private record Item(Object model,
						org.joml.Matrix3x2f pose,
						int x,
						int y,
						@Nullable ScreenRectangle scissor) {
	}
	private record Scaled(Object model,
						  int x0, int y0, int x1, int y1,
						  float scale,
						  org.joml.Matrix3x2f pose,
						  int tint,
						  boolean coarse,
						  @Nullable ScreenRectangle scissor) {
	}

	/** Draws {@code content}, replaying it from cache whenever it is exactly as it was last frame. */
	public boolean draw(GuiGraphicsExtractor graphics,
						int mouseX, int mouseY,
						int x0, int y0, int x1, int y1,
						Inputs inputs,
						float seconds,
						Consumer<GuiGraphicsExtractor> content) {
		Minecraft minecraft = Minecraft.getInstance();
		long now = System.currentTimeMillis();
		// Draw live while in the live period, or when another cache is already recording.
		if (now < this.liveUntil || recording != null) {
			this.steady = false;
			content.accept(graphics);
			return true;
		}

		Window window = minecraft.getWindow();
		Environment environment = new Environment(window.getWidth(), window.getHeight(), window.getGuiScale(), ScreenAtlas.revision(), ScaledGuiItems.revision());
		// Nothing has moved: paste the last record without recording again.
		if (this.steady && this.valid && this.pending != this && inputs.equals(this.inputs) && seconds < this.until && revision == this.seenRevision && environment.equals(this.environment)) {
			blit(graphics, window, x0, y0, x1, y1);
			// False only here, where nothing was recorded.
			return false;
		}

		// The previous record was never rendered, so its draws are dropped before this pass
		// records into the same state.
		boolean again = this.pending == this;
		if (again) {
			this.pending = null;
			this.state.reset();
			this.valid = false;
		}

		// The real cursor is passed so that hover-dependent drawing records as it would draw live.
		GuiGraphicsExtractor offscreen = new GuiGraphicsExtractor(minecraft, this.state, mouseX, mouseY);
		// Recording under the caller's matrix puts draws at the window positions the blit later
		// reads back.
		offscreen.pose().set(graphics.pose());
		this.current.clear();
		this.dynamic = false;
		this.unsupported = false;
		this.timed = false;
		this.recordedUntil = NEVER;
		recording = this;
		try {
			content.accept(offscreen);
		} finally {
			// Cleared even if content throws, so later draws are not routed into this cache.
			recording = null;
		}

		// Something in the pass could not be recorded, so the page is drawn live instead.
		if (this.unsupported) {
			this.state.reset();
			this.valid = false;
			this.steady = false;
			this.liveUntil = now + LIVE_MILLIS;
			content.accept(graphics);
			return true;
		}

		// Read again after content ran. It is part of the record, so a resize or atlas change
		// makes otherwise equal records differ.
		environment = new Environment(window.getWidth(), window.getHeight(), window.getGuiScale(), ScreenAtlas.revision(), ScaledGuiItems.revision());
		this.current.add(environment);

		// Requires valid, because only a rendered target can stand in for an equal record.
		boolean same = this.valid && !this.dynamic && this.current.equals(this.last);
		if (same) {
			this.state.reset(); // The existing target is reused, so the new record is dropped
			this.churn = 0;
		} else {
			// Swapping instead of copying: the displaced list becomes the next capture's scratch.
			List<Object> swap = this.last;
			this.last = this.current;
			this.current = swap;
			// A record still waiting from another cache is displaced, so its draws are dropped.
			if (pending != null && pending != this) {
				pending.state.reset();
			}
			// Rendered later by renderPending. The target is only valid after that render.
			this.pending = this;
			this.valid = false;

			// A page that never holds still would record on every pass for nothing.
			if (this.dynamic || ++this.churn >= CHURN_LIMIT) {
				this.churn = 0;
				this.liveUntil = now + LIVE_MILLIS;
			}
		}

		// A timed or dynamic pass can match its predecessor and still not be replayed blindly next
		// time.
		this.steady = same && !this.timed && !this.dynamic;
		this.inputs = inputs;
		this.environment = environment;
		// The deadline measured during this pass becomes the one the replay check compares
		// against.
		this.until = this.recordedUntil;
		this.seenRevision = revision;

		blit(graphics, window, x0, y0, x1, y1);
		return true;
	}

	/** Pastes the area of the offscreen target that lies under the given rectangle. */
	private void blit(GuiGraphicsExtractor graphics, Window window, int x0, int y0, int x1, int y1) {
		TextureTarget target = target(window);
		float gui = window.getGuiScale();
		// The rectangle's screen corners, as the current matrix sees them.
		org.joml.Vector2f from = graphics.pose().transformPosition(x0, y0, new org.joml.Vector2f());
		org.joml.Vector2f to = graphics.pose().transformPosition(x1, y1, new org.joml.Vector2f());
		float width = target.width;
		float height = target.height;
		// The target is window-pixel sized, so GUI coordinates are scaled by the GUI scale.
		((GuiGraphicsInvoker) graphics).folios$blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, target.getColorTextureView(),
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), x0, y0, x1, y1,
				from.x * gui / width, to.x * gui / width,
				1.0F - from.y * gui / height, 1.0F - to.y * gui / height,
				-1);
	}

	private TextureTarget target(Window window) {
		// The target always matches the window's pixel size, which the blit's UV arithmetic relies
		// on.
		if (this.target == null)
			this.target = new TextureTarget("Folios book cache", window.getWidth(), window.getHeight(), true, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM);
		else if (this.target.width != window.getWidth() || this.target.height != window.getHeight())
			this.target.resize(window.getWidth(), window.getHeight());
		return this.target;
	}

	// ---- The capture hooks. ----

	private static @Nullable BookCache recording;
	private static @Nullable BookCache rendering;
	private static @Nullable BookCache pending;

	/** Invalidates every cached record. */
	public static void changed() {
		revision++;
	}

	/** The target of the cache whose renderer is {@code renderer} and that is rendering right now, otherwise null. */
	public static @Nullable RenderTarget target(GuiRenderer renderer) {
		// Non-null only while render() runs, and only for that cache's renderer.
		return rendering != null && rendering.renderer == renderer ? rendering.target : null;
	}

	public static boolean records(GuiRenderState state) {
		return recording != null && recording.state == state;
	}

	public static void markDynamic() {
		if (recording != null) {
			recording.dynamic = true;
		}
	}

	/** Marks the pass being recorded as depending on time, so it is not replayed. */
	public static void timed() {
		if (recording != null) {
			recording.timed = true;
		}
	}

	/** Lowers the time the pass being recorded stays valid for, keeping the smallest value seen. */
	public static void until(float seconds) {
		if (recording != null) {
			recording.recordedUntil = Math.min(recording.recordedUntil, seconds);
		}
	}

	public static void stratum() {
		if (recording != null) {
			recording.current.add(STRATUM);
		}
	}

	public static void up() {
		if (recording != null) {
			recording.current.add(UP);
		}
	}

	/** Solid colour, textures, cursors. */
	public static void element(GuiElementRenderState element) {
		if (recording != null) {
			recording.current.add(element);
		}
	}

	/** A run of text, read out into its characters and styles so that equal runs compare equal. */
	public static void text(GuiTextRenderState element) {
		// Held in a local so the lambda below sees one cache throughout.
		BookCache cache = recording;
		if (cache == null) {
			return;
		}

		StringBuilder text = new StringBuilder();
		List<Style> styles = new ArrayList<>();
		GuiTextRenderStateAccessor draw = (GuiTextRenderStateAccessor) element;
		draw.folios$text().accept((index, style, codePoint) -> {
			text.appendCodePoint(codePoint);
			styles.add(style);
			if (style.isObfuscated()) {
				cache.dynamic = true;
			}
			return true;
		});

		// The pose is copied so that later changes to the element's matrix do not alter what was
		// recorded.
		cache.current.add(new Text(draw.folios$font(), text.toString(), styles,
				new org.joml.Matrix3x2f(element.pose),
				draw.folios$x(), draw.folios$y(),
				draw.folios$color(), draw.folios$backgroundColor(), draw.folios$dropShadow(), element.scissor));
	}

	/** An item, recorded by its model identity. */
	public static void item(GuiItemRenderState element) {
		BookCache cache = recording;
		if (cache == null) {
			return;
		}
		if (element.itemStackRenderState().isAnimated()) {
			cache.dynamic = true;
		}
		cache.current.add(new Item(element.itemStackRenderState().getModelIdentity(),
				new org.joml.Matrix3x2f(element.pose()),
				element.x(), element.y(), element.scissorArea()));
	}

	/** Scaled items drawn through {@link net.lannetra.folios.internal.client.paint.ScaledGuiItems}; any other picture cannot be recorded. */
	public static void picture(PictureInPictureRenderState element) {
		BookCache cache = recording;
		if (cache == null) {
			return;
		}
		if (element instanceof ScaledGuiItems.State item) {
			if (item.item().itemStackRenderState().isAnimated()) {
				cache.dynamic = true;
			}
			cache.current.add(new Scaled(item.item().itemStackRenderState().getModelIdentity(),
					item.x0(), item.y0(), item.x1(), item.y1(),
					item.scale(),
					new org.joml.Matrix3x2f(item.pose()),
					item.tint(), item.coarse(),
					item.scissorArea()));
			return;
		}
		// Other pictures have no inputs this record could compare.
		cache.unsupported = true;
	}

	/** Renders the pending record, unless {@code main} is that cache's own renderer. */
	public static void renderPending(GuiRenderer main) {
		BookCache cache = pending;
		if (cache == null || main == cache.renderer) {
			return;
		}
		// Cleared before rendering, so a call made while it renders finds nothing pending.
		pending = null;
		cache.render();
	}

	public void close() {
		if (pending == this) {
			pending = null;
		}
		// Leaves the cache empty, so the next draw records from scratch.
		this.steady = false;
		this.state.reset();
		this.valid = false;
		this.last.clear();
		if (this.renderer != null)
			this.renderer.close();
		this.renderer = null;
		if (this.target != null)
			this.target.destroyBuffers();
		this.target = null;
	}

	// ---- Replaying a record. ----

	/** Renders the recorded {@link #state} into this cache's own target rather than the window's. */
	private void render() {
		TextureTarget target = this.target;
		// No target exists to render into, so the record is dropped and valid stays false.
		if (target == null) {
			this.state.reset();
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (this.renderer == null) {
			this.renderer = new GuiRenderer(this.state, minecraft.gameRenderer.featureRenderDispatcher(), List.of());
		}

		// Cleared to fully transparent, because the blit uses premultiplied alpha and leftover
		// pixels would show through.
		com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(target.getColorTexture(), new org.joml.Vector4f(0F, 0F, 0F, 0F), target.getDepthTexture(), 0D);
		rendering = this;
		try {
			this.renderer.render();
			this.renderer.endFrame();
		} finally {
			rendering = null;
		}
		this.valid = true;
	}
}
