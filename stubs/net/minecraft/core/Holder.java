/* Stand-in for Minecraft's registry holder (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.core;

/** Holds one registered value; compared by identity. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
