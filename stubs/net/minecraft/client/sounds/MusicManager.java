/* Stand-in for Minecraft's music manager (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.sounds;

/** Counts the stopPlaying() calls. */
public class MusicManager {
    public int stopCount;

    public void stopPlaying() {
        stopCount++;
    }
}
