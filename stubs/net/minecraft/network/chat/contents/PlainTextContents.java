/* Stand-in for Minecraft's literal text contents (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Literal text. */
public record PlainTextContents(String text) implements ComponentContents {
}
