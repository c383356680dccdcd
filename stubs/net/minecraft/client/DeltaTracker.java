/* Stand-in for Minecraft's partial-tick tracker (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client;

/** Holds the partial tick of the frame. */
public class DeltaTracker {
    public float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
