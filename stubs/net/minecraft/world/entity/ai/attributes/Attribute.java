/* Stand-in for Minecraft's attribute (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.entity.ai.attributes;

/** A named attribute. */
public record Attribute(String name) {
}
