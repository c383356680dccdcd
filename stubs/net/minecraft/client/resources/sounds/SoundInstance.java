/* Stand-in for Minecraft's sound instance (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

/** A sound the sound manager can play. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create(System.nanoTime());
    }

    float getVolume();

    boolean canPlaySound();

    boolean canStartSilent();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
