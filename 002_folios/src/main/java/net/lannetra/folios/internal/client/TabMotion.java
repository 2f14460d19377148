package net.lannetra.folios.internal.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tab movement as damped springs rather than fixed-duration tweens: a spring is pulled toward its target, so
 * it can change direction from wherever it is.
 * <p>
 * A press is not a spring but a value set to 1 that eases back to 0 over {@link #PRESS_SECONDS}.
 */
public final class TabMotion {
    private static final float STIFFNESS = 320.0F;
    /** Critical damping for {@link #STIFFNESS}. */
    private static final float DAMPING = 2.0F * (float) Math.sqrt(STIFFNESS);
    /** Fixed simulation step, 1/240 s. */
    private static final float STEP = 0.004166667F;
    /** The velocity kick a press gives the tab. */
    private static final float KNOCK = 11.0F;
    /** How long a press takes to ease back. */
    private static final float PRESS_SECONDS = 0.30F;

    /** Per tab: position, velocity, press, and unspent time. */
    private final Map<String, float[]> tabs = new HashMap<>();
    private long lastFrame = FoliosClock.millis();
    private float frame;

    public void frame() {
        final long now = FoliosClock.millis();
        /* Cap the frame time so a long pause does not run a huge catch-up. */
        frame = Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
    }

    /**
     * How far out a tab stands - 0 resting, 0.55 hovered, 1 current - clamped to -0.6..1.4 so the spring may
     * overshoot a little.
     */
    public float out(final String tab, final boolean hovered, final boolean here) {
        /* A tab first seen while current starts fully out. */
        final float[] state = this.tabs.computeIfAbsent(tab, k -> new float[]{here ? 1.0F : 0.0F, 0.0F, 0.0F, 0.0F});
        final float target = here ? 1.0F : hovered ? 0.55F : 0.0F;

        /* Step the spring in fixed steps for the time that elapsed, carrying the remainder over. */
        state[3] += this.frame;
        while (state[3] >= STEP) {
            state[3] -= STEP;
            final float pull = STIFFNESS * (target - state[0]) - DAMPING * state[1];
            state[1] += pull * STEP;
            state[0] += state[1] * STEP;
        }
        state[2] = Math.max(0.0F, state[2] - this.frame / PRESS_SECONDS);
        return Math.max(-0.6F, Math.min(1.4F, state[0]));
    }

    /** 0..1 while this tab's press is still easing back, smoothstepped. */
    public float pressed(final String tab) {
        final float[] state = this.tabs.get(tab);
        if (state == null) {
            return 0.0F;
        }
        final float t = state[2];
        return t * t * (3.0F - 2.0F * t);
    }

    /** Knock this tab inward and start its press. */
    public void press(final String tab) {
        final float[] state = this.tabs.computeIfAbsent(tab, k -> new float[]{0.0F, 0.0F, 0.0F, 0.0F});
        state[1] -= KNOCK;
        state[2] = 1.0F;
    }
}
