/* Stand-in for Minecraft's random source (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.util;

import java.util.Random;

/** A seeded random number source. */
public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextFloat;
    }

    float nextFloat();
}
