/* Stand-in for Minecraft's attribute modifier (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** An amount applied to an attribute by one operation. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
