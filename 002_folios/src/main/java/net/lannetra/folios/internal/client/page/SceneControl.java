package net.lannetra.folios.internal.client.page;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.internal.client.FoliosClock;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Camera control for a scene viewport: dragging turns the camera and stops the idle spin, the
/// wheel zooms, and once either happened a corner button restores the initial camera, spin and
/// zoom.
final class SceneControl {
	/// How far the wheel can zoom out or in, relative to the initial zoom.
	private static final float ZOOM_MIN = 0.5F;
	private static final float ZOOM_MAX = 4F;
	/// Zoom factor per scroll notch.
	private static final float ZOOM_STEP = 1.15F;
	private final SceneViewport view;
	private final float yaw;
	private final float pitch;
	private final float spin;
	private final float zoom;
	private boolean held;

	SceneControl(SceneViewport view, float yaw, float pitch, float spin) {
		this.view = view;
		this.yaw = yaw;
		this.pitch = pitch;
		this.spin = spin;
		// The zoom in place when the control is made is the reference for both the wheel limits
		// and the reset.
		this.zoom = view.zoom();
		view.camera(yaw, pitch).spin(spin);
	}

	/// Unless the player took control, spins the view while the clock runs and stops it while
	/// the clock is paused.
	private void pause() {
		if (!held) {
			// The spin comes back from the initial value, not from whatever the view last had.
			view.spin(FoliosClock.paused() ? 0 : spin);
		}
	}

	/// Zooms by one step per notch, clamped around the initial zoom, and takes control of the view.
	private void zoomed(double notches) {
		final float factor = (float) Math.pow(ZOOM_STEP, notches);
		// Each notch multiplies the zoom by 1.15, so two notches give about 1.32 times. Negative
		// notches divide instead. With an initial zoom of 2, the zoom stays between 1 and 8.
		view.zoom(Math.max(zoom * ZOOM_MIN, Math.min(zoom * ZOOM_MAX, view.zoom() * factor)));
		held = true;
	}

	/// Only draws the scene, without any input.
	void look(FoliosPainter painter, int x, int y, int width, int height) {
		pause();
		painter.scene(view, x, y, width, height);
	}

	/// Draws the scene with drag, zoom and the reset button.
	void draw(FoliosPainter painter, int x, int y, int width, int height) {
		draw(painter, x, y, width, height, null, null);
	}

	/// Draws the [u0, u1] share of the scene for one part of a split page. Drag and zoom work on
	/// the part's area; the optional [extra] button sits on the [first] part, the reset button on
	/// the [last].
	void drawPart(FoliosPainter painter, int x, int y, int width, int height, float u0, float u1, boolean first, boolean last, Shapes.@Nullable Icon extra, @Nullable Extra action) {
		painter.scroll(x, y, width, height, this::zoomed);
		painter.drag(x, y, width, height, (sideways, up) -> {
			// Setting held keeps pause() from restarting the spin the drag just stopped.
			held = true;
			view.spin(0);
			// Yaw turns 2.5 per unit of sideways drag and pitch 1.5 per unit of upward drag. Pitch
			// is kept within -10 to 80, so the camera can't flip over.
			view.camera(view.yaw() + sideways * 2.5F, Math.max(-10, Math.min(80, view.pitch() + up * 1.5F)));
		});
		pause();
		painter.scene(view, x, y, width, height, u0, u1);
		int size = Shapes.BUTTON;
		if (first && extra != null && action != null) {
			// The hit area starts one pixel above the drawn button and is one pixel taller, so it
			// also covers the row above the icon.
			boolean over = painter.action(x + 2, y + 1, size, size + 1, action.tooltip(), action.run());
			Shapes.button(painter, x + 2, y + 2, extra, over);
		}
		// The reset button only appears after a drag or a zoom.
		if (last && held) {
			int bx = x + width - size - 2;
			boolean over = painter.action(bx, y + 1, size, size + 1,
					Component.translatableWithFallback("folios.reset_view", "Reset view"), () -> {
				held = false;
				// Clearing held hides this button again and hands the spin back to pause().
				view.camera(yaw, pitch).spin(spin).zoom(zoom);
			});
			Shapes.button(painter, bx, y + 2, Shapes.Icon.RESET, over);
		}
	}

	/// [draw] with an optional [extra] button in the top left corner running [action]; the reset
	/// button takes the top right one.
	void draw(FoliosPainter painter, int x, int y, int width, int height, Shapes.@Nullable Icon extra, @Nullable Extra action) {
		painter.scroll(x, y, width, height, this::zoomed);
		painter.drag(x, y, width, height, (sideways, up) -> {
			held = true;
			view.spin(0);
			view.camera(view.yaw() + sideways * 2.5F, Math.max(-10, Math.min(80, view.pitch() + up * 1.5F)));
		});
		pause();
		painter.scene(view, x, y, width, height);
		if (extra != null && action != null) {
			int size = Shapes.BUTTON;
			boolean over = painter.action(x + 2, y + 1, size, size + 1, action.tooltip(), action.run());
			Shapes.button(painter, x + 2, y + 2, extra, over);
		}
		// Nothing to reset until the player has dragged or zoomed.
		if (!held) return;
		int size = Shapes.BUTTON;
		int bx = x + width - size - 2;
		int by = y + 2;
		boolean over = painter.action(bx, by - 1, size, size + 1,
				Component.translatableWithFallback("folios.reset_view", "Reset view"), () -> {
			held = false;
			view.camera(yaw, pitch).spin(spin).zoom(zoom);
		});
		Shapes.button(painter, bx, by, Shapes.Icon.RESET, over);
	}

	/// A corner button's tooltip and action.
	record Extra(Component tooltip, Runnable run) {
	}
}
