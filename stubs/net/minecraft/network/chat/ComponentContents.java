/* Stand-in for Minecraft's component contents (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.network.chat;

/** What a component holds. */
public interface ComponentContents {
}
