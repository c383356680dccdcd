/* Stand-in for Minecraft's chat component (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Text with literal or translatable contents; a translatable one reads as its key. */
public class Component {
    private final ComponentContents contents;

    private Component(ComponentContents contents) {
        this.contents = contents;
    }

    public static Component literal(String text) {
        return new Component(new PlainTextContents(text));
    }

    public static Component translatable(String key) {
        return new Component(new TranslatableContents(key));
    }

    public ComponentContents getContents() {
        return contents;
    }

    public String getString() {
        return contents instanceof TranslatableContents t ? t.getKey() : ((PlainTextContents) contents).text();
    }
}
