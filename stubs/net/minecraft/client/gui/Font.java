/* Stand-in for Minecraft's font (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Every character is six pixels wide. */
public class Font {
    public int width(Component text) {
        return text.getString().length() * 6;
    }
}
