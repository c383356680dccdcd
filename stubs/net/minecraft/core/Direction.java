/* Stand-in for Minecraft's direction (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.core;

/** The vertical directions and the axes. */
public enum Direction {
    DOWN(-1),
    UP(1);

    final int stepY;

    Direction(int stepY) {
        this.stepY = stepY;
    }

    public enum Axis {
        X,
        Y,
        Z
    }
}
