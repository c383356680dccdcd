/* Stand-in for Minecraft's sound categories (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.sounds;

/** The sound sliders. */
public enum SoundSource {
    MASTER,
    MUSIC
}
