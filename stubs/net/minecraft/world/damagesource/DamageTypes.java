/* Stand-in for Minecraft's damage type keys (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;

/** Damage type keys. */
public final class DamageTypes {
    public static final Identifier GENERIC_KILL = Identifier.withDefaultNamespace("generic_kill");
    public static final Identifier FELL_OUT_OF_WORLD = Identifier.withDefaultNamespace("out_of_world");
    public static final Identifier MOB_ATTACK = Identifier.withDefaultNamespace("mob_attack");

    private DamageTypes() {
    }
}
