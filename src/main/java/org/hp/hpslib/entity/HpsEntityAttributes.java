/*
 * Helpers that write living-entity attribute values: base values directly, and modifiers keyed by
 * a string that toModifierId turns into an Identifier. The two ...Once methods first call
 * PlayerPersistentDataUtil.markAppliedOnce with a flag key and stop when it returns false. They
 * then write the attributes and, when max health changes, rescale current health to a ratio read
 * before the write. setPermanentModifier and setTransientModifier share setModifier, which
 * replaces any modifier with the same id, so repeated calls overwrite rather than stack. The
 * public methods return false for a null entity or attribute, an empty key or a non-finite number.
 */
package org.hp.hpslib.entity;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.hp.hpslib.data.PlayerPersistentDataUtil;
import org.jetbrains.annotations.Nullable;

public final class HpsEntityAttributes {
    private HpsEntityAttributes() {
    }

    /**
     * Sets up to five base stats once per flag key, only on the logical server. It returns true
     * whenever the flag step succeeded, even if the entity lacks some attributes. A value is
     * skipped when it is not finite; max health and attack damage must also be above zero, while
     * armor, toughness and knockback resistance accept zero.
     */
    public static boolean applyBaseStatsOnce(
            @Nullable LivingEntity entity,
            @Nullable String appliedFlagKey,
            double maxHealth,
            double attackDamage,
            double armor,
            double armorToughness,
            double knockbackResistance,
            boolean keepHealthRatio
    ) {
        if (entity == null || entity.level().isClientSide() || appliedFlagKey == null || appliedFlagKey.isEmpty()) {
            return false;
        }
        if (!PlayerPersistentDataUtil.markAppliedOnce(entity, appliedFlagKey)) {
            return false;
        }

        // The ratio is read before max health changes so health can be rescaled afterwards; with
        // keepHealthRatio false it is 1, so health is set to the full new maximum.
        float ratio = keepHealthRatio ? HpsCombatUtil.healthRatio(entity) : 1.0F;
        // A non-positive ratio falls back to 1, so the entity ends at its full new maximum instead
        // of the 1.0 floor.
        if (ratio <= 0.0F) {
            ratio = 1.0F;
        }

        boolean healthChanged = false;
        if (Double.isFinite(maxHealth) && maxHealth > 0.0) {
            healthChanged = setBaseValue(entity, Attributes.MAX_HEALTH, maxHealth);
        }
        if (Double.isFinite(attackDamage) && attackDamage > 0.0) {
            setBaseValue(entity, Attributes.ATTACK_DAMAGE, attackDamage);
        }
        if (Double.isFinite(armor) && armor >= 0.0) {
            setBaseValue(entity, Attributes.ARMOR, armor);
        }
        if (Double.isFinite(armorToughness) && armorToughness >= 0.0) {
            setBaseValue(entity, Attributes.ARMOR_TOUGHNESS, armorToughness);
        }
        if (Double.isFinite(knockbackResistance) && knockbackResistance >= 0.0) {
            setBaseValue(entity, Attributes.KNOCKBACK_RESISTANCE, knockbackResistance);
        }

        if (healthChanged) {
            // getMaxHealth now reflects the new base plus any modifiers, so ratio 0.5 and a new
            // max of 40 give 20 health. Capping the ratio at 1 keeps health from exceeding the
            // max, and the floor keeps it from reaching zero.
            float targetHp = Math.max(1.0F, entity.getMaxHealth() * Math.min(1.0F, ratio));
            entity.setHealth(targetHp);
        }
        return true;
    }

    /**
     * Writes the raw base value, under any modifiers; false when getAttribute returns null for
     * this entity.
     */
    public static boolean setBaseValue(@Nullable LivingEntity entity, @Nullable Holder<Attribute> attribute, double value) {
        if (entity == null || attribute == null || !Double.isFinite(value)) {
            return false;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        instance.setBaseValue(value);
        return true;
    }

    public static boolean setPermanentModifier(
            @Nullable LivingEntity entity,
            @Nullable Holder<Attribute> attribute,
            String modifierKey,
            double amount,
            AttributeModifier.Operation operation
    ) {
        return setModifier(entity, attribute, modifierKey, amount, operation, true);
    }

    public static boolean setTransientModifier(
            @Nullable LivingEntity entity,
            @Nullable Holder<Attribute> attribute,
            String modifierKey,
            double amount,
            AttributeModifier.Operation operation
    ) {
        return setModifier(entity, attribute, modifierKey, amount, operation, false);
    }

    public static boolean removeModifier(
            @Nullable LivingEntity entity,
            @Nullable Holder<Attribute> attribute,
            String modifierKey
    ) {
        if (entity == null || attribute == null || modifierKey == null || modifierKey.isEmpty()) {
            return false;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return false;
        }
        Identifier id = toModifierId(modifierKey);
        // Returns true only when a modifier with the derived id existed and was removed, so
        // callers can tell whether anything changed.
        if (instance.getModifier(id) == null) {
            return false;
        }
        instance.removeModifier(id);
        return true;
    }

    /**
     * Adds an ADD_MULTIPLIED_TOTAL modifier once per flag key, which multiplies the final value by
     * 1 plus multiplierDelta: delta 0.5 on a max health of 20 gives 30.
     */
    public static boolean applyMultipliedTotalOnce(
            @Nullable LivingEntity entity,
            String appliedFlagKey,
            @Nullable Holder<Attribute> attribute,
            String modifierKey,
            double multiplierDelta,
            boolean syncHealthRatio
    ) {
        if (entity == null || entity.level().isClientSide() || attribute == null || appliedFlagKey == null || appliedFlagKey.isEmpty()) {
            return false;
        }
        if (!PlayerPersistentDataUtil.markAppliedOnce(entity, appliedFlagKey)) {
            return false;
        }
        float ratio = HpsCombatUtil.healthRatio(entity);
        boolean ok = setPermanentModifier(entity, attribute, modifierKey, multiplierDelta, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Health is rescaled only for max health and only when requested, using the ratio taken
        // before the modifier: 0.5 of a new 30 gives 15, with the same cap and 1.0 floor as
        // applyBaseStatsOnce.
        if (ok && syncHealthRatio && attribute.equals(Attributes.MAX_HEALTH)) {
            entity.setHealth(Math.max(1.0F, entity.getMaxHealth() * Math.min(1.0F, ratio <= 0.0F ? 1.0F : ratio)));
        }
        return ok;
    }

    /**
     * Keys with a colon are first tried as a full namespace:path after lowercasing. Anything else,
     * or a colon key that fails to parse, has every character outside a-z, 0-9, slash, dot,
     * underscore and hyphen replaced by an underscore and goes under hpslib:attr/. "Fire Bonus"
     * becomes hpslib:attr/fire_bonus, and "a b:c" fails to parse and becomes hpslib:attr/a_b_c.
     */
    public static Identifier toModifierId(String key) {
        String trimmed = key.trim().toLowerCase(Locale.ROOT);
        if (trimmed.indexOf(':') >= 0) {
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null) {
                return parsed;
            }
        }
        String sanitized = trimmed.replaceAll("[^a-z0-9/._-]", "_");
        // A whitespace-only key passes the callers' isEmpty check but trims to empty, so all such
        // keys share hpslib:attr/modifier.
        if (sanitized.isEmpty()) {
            sanitized = "modifier";
        }
        return Identifier.fromNamespaceAndPath("hpslib", "attr/" + sanitized);
    }

    private static boolean setModifier(
            @Nullable LivingEntity entity,
            @Nullable Holder<Attribute> attribute,
            String modifierKey,
            double amount,
            AttributeModifier.Operation operation,
            boolean permanent
    ) {
        if (entity == null || attribute == null || modifierKey == null || modifierKey.isEmpty() || !Double.isFinite(amount)) {
            return false;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return false;
        }

        Identifier id = toModifierId(modifierKey);
        // The old modifier with this id is removed first because adding a duplicate id throws;
        // this makes every call a replace.
        instance.removeModifier(id);
        // An amount within 1e-9 of zero only removes the modifier and still returns true, so
        // passing 0 clears the key.
        if (Math.abs(amount) > 1.0E-9) {
            AttributeModifier modifier = new AttributeModifier(id, amount, operation);
            // Permanent modifiers are saved with the entity; transient ones are not.
            if (permanent) {
                instance.addPermanentModifier(modifier);
            } else {
                instance.addTransientModifier(modifier);
            }
        }
        return true;
    }
}
