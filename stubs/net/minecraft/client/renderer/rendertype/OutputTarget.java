/* Stand-in for Minecraft's render output targets (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer.rendertype;

/** A named output target. */
public record OutputTarget(String name) {
    public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity");
}
