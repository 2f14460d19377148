// Stand-in for Minecraft's DeltaTracker: how far the game is between two ticks.
package net.minecraft.client;

/** The host sets the partial tick; it is frozen while the game is paused, unless asked to ignore that. */
public class DeltaTracker {
    private float partialTick;
    private boolean paused;

    public float getGameTimeDeltaPartialTick(boolean runsWhenPaused) {
        return paused && !runsWhenPaused ? 1.0F : partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
