/* Stand-in for Minecraft's damage source factory (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Makes the damage sources of a level. */
public class DamageSources {
    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(DamageTypes.MOB_ATTACK, attacker);
    }
}
