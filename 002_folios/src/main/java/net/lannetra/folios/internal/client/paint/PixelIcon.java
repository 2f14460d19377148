package net.lannetra.folios.internal.client.paint;

import net.lannetra.folios.api.client.page.FoliosPainter;
import net.lannetra.folios.api.client.page.FoliosPalette;
import net.lannetra.folios.internal.core.Folios;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/// A small pixel-art icon, drawn from a texture under `textures/gui/icons`.
///
/// The texture is a vertical strip of `frames` frames, each `width` by `height` pixels.
public record PixelIcon(Identifier texture, int width, int height, int frames) {
    /// The rainbow shows for this many seconds, fading in and out over RAINBOW_FADE at each end, and
    /// then rests for RAINBOW_RESTS seconds.
    private static final float RAINBOW_SHOWS = 1.5f;
    private static final float RAINBOW_RESTS = 2.0f;
    private static final float RAINBOW_FADE = 0.3f;

    public static PixelIcon of(String name, int width, int height) {
        return of(name, width, height, 1);
    }

    public static PixelIcon of(String name, int width, int height, int frames) {
        return new PixelIcon(Folios.rl("textures/gui/icons/" + name + ".png"), width, height, frames);
    }

    public void draw(FoliosPainter painter, int x, int y, int color) {
        draw(painter, x, y, 0, color);
    }

    public void draw(FoliosPainter painter, int x, int y, int frame, int color) {
        float v = (float) frame / frames;
        painter.texture(this.texture, x, y, width, height, 0, v, 1, v + 1f / frames, color);
    }

    /// The vanilla-GUI twin of [#draw(FoliosPainter, int, int, int)].
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int color) {
        draw(graphics, x, y, 0, color);
    }

    /// Goes through [ScreenAtlas] when it can, and falls back to a plain blit otherwise.
    public void draw(GuiGraphicsExtractor graphics, int x, int y, int frame, int color) {
        float v = (float) frame / frames;
        if (ScreenAtlas.blit(graphics, this.texture, x, y, x + width, y + height, 0, v, 1, v + 1f / frames, color)) return;
        graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, x, y, 0.0F, frame * height, width, height, width, height, width, height * frames, color);
    }

    /// Draws the icon with a rainbow sweeping diagonally across it while the rainbow is showing, and
    /// plainly in `lit` otherwise.
    public void rainbow(FoliosPainter painter, int x, int y, float seconds, int lit) {
        float bloom = rainbowStrength(seconds);
        if (bloom <= 0) {
            draw(painter, x, y, lit);
            return;
        }
        float stepV = 1f / (height * frames);
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                // One pixel at a time, so each pixel can get its own colour.
                painter.texture(this.texture, x + px, y + py, 1, 1,
                        (float) px / width, py * stepV,
                        (float) (px + 1) / width, (py + 1) * stepV, hue(seconds, px + py, lit, bloom));
            }
        }
    }

    /// The [#rainbow] this icon gets in vanilla's own GUI.
    public void rainbow(GuiGraphicsExtractor graphics, int x, int y, float seconds, int lit) {
        float bloom = rainbowStrength(seconds);
        if (bloom <= 0) {
            draw(graphics, x, y, lit);
            return;
        }
        // One pixel at a time, for the same reason as on the page.
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int color = hue(seconds, px + py, lit, bloom);
                float u = (float) px / width;
                float v = (float) py / (height * frames);
                if (ScreenAtlas.blit(graphics, this.texture, x + px, y + py, x + px + 1, y + py + 1, u, v,
                        u + 1f / width, v + 1f / (height * frames), color)) continue;
                graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture,
                        x + px, y + py, px, py, 1, 1, width, height * frames, color);
            }
        }
    }

    /// The strength of a [#rainbow]: fades in, holds, fades out, and is zero while resting.
    private static float rainbowStrength(float seconds) {
        float t = seconds % (RAINBOW_SHOWS + RAINBOW_RESTS);
        if (t >= RAINBOW_SHOWS) return 0;
        return Math.min(1f, Math.min(t, RAINBOW_SHOWS - t) / RAINBOW_FADE);
    }

    /// The colour of one pixel in the rainbow.
    private static int hue(float seconds, int onDiagonal, int lit, float bloom) {
        int colour = 0xff000000 | Mth.hsvToRgb((seconds * 0.35f + onDiagonal * 0.04f) % 1f, 0.65f, 1f);
        return FoliosPalette.mix(lit, colour, bloom);
    }

    /// The frame of a sweep that plays for `duration` seconds once every `cycle` seconds.
    ///
    /// `-1` outside the sweep.
    public int sweepFrame(float seconds, float cycle, float duration) {
        float t = seconds % cycle;
        return t < duration ? Math.min(frames - 1, (int) (t / duration * frames)) : -1;
    }
}
