/* Stand-in for Minecraft's sound event (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by its location. */
public record SoundEvent(Identifier location) {
}
