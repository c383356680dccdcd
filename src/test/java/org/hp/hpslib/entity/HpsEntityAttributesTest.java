/*
 * Checks a helper that writes base stats and attribute modifiers onto a LivingEntity on a server
 * level. Base stats and multiplied-total boosts apply at most once per key, and each key is
 * recorded as a boolean flag in the entity's persistent data. They refuse to run on a client level
 * or with a blank key. Modifiers are addressed by an id derived from a free-form key, so setting
 * the same key again replaces the earlier modifier. JUnit builds a new test instance for each
 * method, so every test starts with its own fresh boss.
 */
package org.hp.hpslib.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class HpsEntityAttributesTest {
    final LivingEntity boss = new LivingEntity(new ServerLevel());

    @Test
    void baseStatsApplyOncePerKeyKeepingTheHealthRatio() {
        // Attack damage must be registered first; the other test shows setBaseValue returning
        // false when the entity lacks that attribute.
        boss.registerAttribute(Attributes.ATTACK_DAMAGE, 2);
        boss.setHealth(10);
        assertTrue(HpsEntityAttributes.applyBaseStatsOnce(boss, "mod:boss_stats", 300, 12, 10, 4, 0.8, true));
        assertEquals(300f, boss.getMaxHealth());
        // Health 10 of the default maximum 20 is half, and the final true keeps that ratio, so
        // raising the maximum to 300 gives 150.
        assertEquals(150f, boss.getHealth());
        assertEquals(12.0, boss.getAttributeValue(Attributes.ATTACK_DAMAGE));
        assertEquals(10.0, boss.getAttributeValue(Attributes.ARMOR));
        assertEquals(4.0, boss.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        assertEquals(0.8, boss.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));

        // The key is already flagged, so the call returns false and none of the new values are
        // written.
        assertFalse(HpsEntityAttributes.applyBaseStatsOnce(boss, "mod:boss_stats", 50, 1, 1, 1, 0, false));
        assertEquals(300f, boss.getMaxHealth());
        assertTrue(boss.getPersistentData().getBooleanOr("mod:boss_stats", false), "flag in persistent data");

        // A new key applies again; the negative and NaN values are expected to be skipped, and
        // false for the ratio sets health to the new maximum.
        assertTrue(HpsEntityAttributes.applyBaseStatsOnce(boss, "mod:phase2", 400, -1, Double.NaN, -1, -1, false));
        assertEquals(400f, boss.getHealth(), "full health without the ratio");
        assertEquals(12.0, boss.getAttributeValue(Attributes.ATTACK_DAMAGE), "bad values skipped");
        assertEquals(10.0, boss.getAttributeValue(Attributes.ARMOR));
    }

    @Test
    void notAppliedOnTheClientOrWithoutAKey() {
        LivingEntity client = new LivingEntity(new ClientLevel());
        assertFalse(HpsEntityAttributes.applyBaseStatsOnce(client, "k", 300, 1, 1, 1, 1, true));
        assertEquals(20f, client.getMaxHealth());
        assertFalse(client.getPersistentData().getBooleanOr("k", false));
        assertFalse(HpsEntityAttributes.applyBaseStatsOnce(boss, "", 300, 1, 1, 1, 1, true));
        assertFalse(HpsEntityAttributes.applyMultipliedTotalOnce(client, "k", Attributes.MAX_HEALTH, "m", 1, true));
        // This test's boss never registered attack damage, so there is no attribute instance to
        // write to.
        assertFalse(HpsEntityAttributes.setBaseValue(boss, Attributes.ATTACK_DAMAGE, 5), "attribute missing");
        assertFalse(HpsEntityAttributes.setBaseValue(boss, Attributes.ARMOR, Double.POSITIVE_INFINITY));
    }

    @Test
    void modifiersReplaceByIdAndZeroRemoves() {
        AttributeInstance armor = boss.getAttribute(Attributes.ARMOR);
        // Ids are lowercased, so "Rage" and "rage" name the same modifier.
        Identifier id = HpsEntityAttributes.toModifierId("Rage");
        assertTrue(HpsEntityAttributes.setPermanentModifier(boss, Attributes.ARMOR, "Rage", 5, Operation.ADD_VALUE));
        // The same id replaces rather than stacks, so armour reads 7, not 12.
        assertTrue(HpsEntityAttributes.setPermanentModifier(boss, Attributes.ARMOR, "rage", 7, Operation.ADD_VALUE));
        assertEquals(7.0, armor.getValue());
        assertTrue(armor.permanent.contains(id));
        // A transient modifier with the same id takes the place of the permanent one, which leaves
        // the permanent set.
        assertTrue(HpsEntityAttributes.setTransientModifier(boss, Attributes.ARMOR, "rage", 3, Operation.ADD_VALUE));
        assertFalse(armor.permanent.contains(id));
        assertEquals(3.0, armor.getValue());
        // An amount of zero removes the modifier and still counts as success, while NaN is
        // refused.
        assertTrue(HpsEntityAttributes.setPermanentModifier(boss, Attributes.ARMOR, "rage", 0, Operation.ADD_VALUE));
        assertNull(armor.getModifier(id));
        assertFalse(HpsEntityAttributes.setPermanentModifier(boss, Attributes.ARMOR, "rage", Double.NaN, Operation.ADD_VALUE));

        // Nothing is left under that id, so removal reports false.
        assertFalse(HpsEntityAttributes.removeModifier(boss, Attributes.ARMOR, "rage"));
        HpsEntityAttributes.setTransientModifier(boss, Attributes.ARMOR, "rage", 2, Operation.ADD_VALUE);
        assertTrue(HpsEntityAttributes.removeModifier(boss, Attributes.ARMOR, "rage"));
        assertEquals(0.0, armor.getValue());
    }

    @Test
    void multipliedTotalOnceRescalesHealth() {
        boss.setHealth(10);
        // ADD_MULTIPLIED_TOTAL with 0.5 scales the base 20 by 1.5 to 30, and health 10 of 20 keeps
        // its half ratio as 15.
        assertTrue(HpsEntityAttributes.applyMultipliedTotalOnce(boss, "mod:hard", Attributes.MAX_HEALTH, "hard", 0.5, true));
        assertEquals(30f, boss.getMaxHealth());
        assertEquals(15f, boss.getHealth());
        assertEquals(Operation.ADD_MULTIPLIED_TOTAL, boss.getAttribute(Attributes.MAX_HEALTH).getModifier(HpsEntityAttributes.toModifierId("hard")).operation());
        assertFalse(HpsEntityAttributes.applyMultipliedTotalOnce(boss, "mod:hard", Attributes.MAX_HEALTH, "hard", 0.5, true));
        assertEquals(30f, boss.getMaxHealth());
    }

    @Test
    void modifierIdsForNamespacedSanitisedAndBlankKeys() {
        // A key that already parses as a namespaced id is trimmed and lowercased and kept.
        assertEquals("mymod:boss.hp", HpsEntityAttributes.toModifierId(" MyMod:Boss.HP ").toString());
        // Otherwise the key goes under hpslib:attr/, with each character outside the allowed set
        // (here the colon, the space and the "!") turned into an underscore; a blank key falls
        // back to "modifier".
        assertEquals("hpslib:attr/bad_na_me", HpsEntityAttributes.toModifierId("bad:Na me").toString());
        assertEquals("hpslib:attr/boss_hp_", HpsEntityAttributes.toModifierId("Boss HP!").toString());
        assertEquals("hpslib:attr/modifier", HpsEntityAttributes.toModifierId("   ").toString());
    }
}
