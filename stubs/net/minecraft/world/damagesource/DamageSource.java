/* Stand-in for Minecraft's damage source (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** A damage type and the entity that caused it. */
public class DamageSource {
    private final Identifier type;
    private final Entity entity;

    public DamageSource(Identifier type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public boolean is(Identifier type) {
        return this.type.equals(type);
    }

    public Entity getEntity() {
        return entity;
    }
}
