package net.lannetra.folios.internal.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Util;

/** Spring-driven hover and press motion for the chapter tabs, advanced on the frame
 *  clock with a fixed step. Each tab keeps four floats: position, velocity, press
 *  strength and leftover time. */
public final class TabMotion {
    /** Spring stiffness for a unit mass. */
    private static final float STIFFNESS = 320.0F;
    /** Critical damping (2√k) of the unit mass. */
    private static final float DAMPING = 2.0F * (float) Math.sqrt(STIFFNESS);
    private static final float STEP = 1.0F / 240.0F;
    /** Velocity taken away from the spring when a tab is pressed. */
    private static final float KNOCK = 11.0F;
    /** Seconds for a press to fade out. */
    private static final float PRESS_SECONDS = 0.3F;

    /** Per-tab state: {position, velocity, press, leftover time}. */
    private final Map<String, float[]> tabs = new HashMap<>();
    private long lastFrame = Util.getMillis();
    private float frame;

    /** Records this frame's elapsed time in seconds, clamped to 0.1. */
    public void frame() {
        final long now = Util.getMillis();
        this.frame = Math.min(0.1F, (now - this.lastFrame) / 1000.0F);
        this.lastFrame = now;
    }

    /** Advances one tab's spring toward its target (1.0 for the current tab, 0.55 when
     *  hovered, 0 otherwise), fades its press, and returns the clamped position. */
    public float out(final String tab, final boolean hovered, final boolean here) {
        final float[] s = this.tabs.computeIfAbsent(tab,
                key -> new float[] { here ? 1.0F : 0.0F, 0.0F, 0.0F, 0.0F });
        final float target = here ? 1.0F : hovered ? 0.55F : 0.0F;
        // Fixed steps keep the spring independent of the frame rate.
        s[3] += this.frame;
        while (s[3] >= STEP) {
            s[3] -= STEP;
            final float accel = STIFFNESS * (target - s[0]) - DAMPING * s[1];
            s[1] += accel * STEP;
            s[0] += s[1] * STEP;
        }
        s[2] = Math.max(0.0F, s[2] - this.frame / PRESS_SECONDS);
        // Clamp so an overshoot stays within bounds.
        return Math.max(-0.6F, Math.min(1.4F, s[0]));
    }

    /** The press strength for one tab, smoothstep-eased; 0 for a tab never touched. */
    public float pressed(final String tab) {
        final float[] s = this.tabs.get(tab);
        if (s == null) {
            return 0.0F;
        }
        final float t = s[2];
        return t * t * (3.0F - 2.0F * t);
    }

    /** Knocks the tab's spring back and starts its press at full strength. */
    public void press(final String tab) {
        final float[] s = this.tabs.computeIfAbsent(tab,
                key -> new float[] { 0.0F, 0.0F, 0.0F, 0.0F });
        s[1] -= KNOCK;
        s[2] = 1.0F;
    }

}
