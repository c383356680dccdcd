/* Stand-in for Minecraft's living entity (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Health and attributes (max health 20, armor, toughness, knockback resistance; others once registered).
 * A hit lowers health and, when an entity caused it, pushes the target 0.4 away from it and marks it hurt.
 */
public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;

    public LivingEntity(Level level) {
        super(level);
        registerAttribute(Attributes.MAX_HEALTH, 20.0);
        registerAttribute(Attributes.ARMOR, 0.0);
        registerAttribute(Attributes.ARMOR_TOUGHNESS, 0.0);
        registerAttribute(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        health = getMaxHealth();
    }

    public void registerAttribute(Holder<Attribute> attribute, double base) {
        attributes.put(attribute, new AttributeInstance(base));
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.get(attribute).getValue();
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        // The full amount comes off health: unlike the game, armor, toughness and the cooldown
        // between hits are ignored.
        setHealth(health - amount);
        if (source.getEntity() != null) {
            Vec3 away = new Vec3(getX() - source.getEntity().getX(), 0.0, getZ() - source.getEntity().getZ());
            if (away.lengthSqr() > 1.0E-6) {
                away = away.normalize().scale(0.4);
                // This replaces motion outright and ignores knockback resistance, which the game's
                // knockback applies.
                setDeltaMovement(away.x, 0.4, away.z);
            }
            hurtMarked = true;
        }
        return true;
    }
}
