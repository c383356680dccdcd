package org.hp.hpslib.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class HpsCombatUtilTest {
    /**
     * Full cube, half-height slab, and a block with no collision shape for the ground and clip
     * tests.
     */
    static final BlockState STONE = new BlockState(false, VoxelShape.box(0, 0, 0, 1, 1, 1));
    static final BlockState SLAB = new BlockState(false, VoxelShape.box(0, 0, 0, 1, 0.5, 1));
    static final BlockState GRASS = new BlockState(false, VoxelShape.empty());
    final ServerLevel level = new ServerLevel();
    final LivingEntity boss = at(new LivingEntity(level), 0, 0, 0);

    static <T extends LivingEntity> T at(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        return entity;
    }

    LivingEntity mob(double x, double y, double z) {
        return at(new LivingEntity(level), x, y, z);
    }

    static void assertVec(double x, double y, double z, Vec3 v) {
        assertEquals(x, v.x, 1e-9);
        assertEquals(y, v.y, 1e-9);
        assertEquals(z, v.z, 1e-9);
    }

    @Test
    void bossSkillHitsAndKnocksBackTheTargetsInFront() {
        boss.registerAttribute(Attributes.ATTACK_DAMAGE, 8);
        ServerPlayer front = at(new ServerPlayer(level), 4, 0, 0);
        ServerPlayer behind = at(new ServerPlayer(level), -4, 0, 0);
        List<LivingEntity> targets = HpsCombatUtil.findTargetsInCone(level, boss, boss.position(), new Vec3(1, 0, 0), 8, Math.PI / 4, 2, null);
        assertEquals(List.of(front), targets);
        assertTrue(HpsCombatUtil.hurtWithMultiplier(boss, front, 1.5, 1));
        assertEquals(8f, front.getHealth());
        // Motion and the flag are reset so the check sees only what knockbackFrom sets: 0.8
        // horizontally away from the boss along +x and 0.3 upward.
        front.setDeltaMovement(0, 0, 0);
        front.hurtMarked = false;
        HpsCombatUtil.knockbackFrom(front, boss.position(), 0.8, 0.3, 0.85);
        assertVec(0.8, 0.3, 0, front.getDeltaMovement());
        assertTrue(front.hurtMarked && front.needsSync);
        assertEquals(20f, behind.getHealth());
    }

    @Test
    void healthRatioAttackDamageAndSkillScaling() {
        LivingEntity mob = mob(0, 0, 0);
        // 5 of 20 max health is a ratio of 0.25, and the check holds at exactly 0.25.
        mob.setHealth(5);
        assertEquals(0.25f, HpsCombatUtil.healthRatio(mob));
        assertEquals(0f, HpsCombatUtil.healthRatio(null));
        assertTrue(HpsCombatUtil.isBelowHealthPercent(mob, 0.25f));
        assertFalse(HpsCombatUtil.isBelowHealthPercent(mob, 0.2f));
        mob.setHealth(0);
        assertFalse(HpsCombatUtil.isBelowHealthPercent(mob, 1f), "dead");

        // A missing or zero attack attribute uses the fallback; a NaN fallback becomes 0.
        assertEquals(3.0, HpsCombatUtil.attackDamage(boss, 3), "no attribute: fallback");
        assertEquals(0.0, HpsCombatUtil.attackDamage(boss, Double.NaN));
        boss.registerAttribute(Attributes.ATTACK_DAMAGE, 0);
        assertEquals(3.0, HpsCombatUtil.attackDamage(boss, 3), "zero attack: fallback");
        boss.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8);
        assertEquals(8.0, HpsCombatUtil.attackDamage(boss, 3));
        // Attack 8 times multiplier 2 gives 16; a NaN or negative multiplier gives 0, and 8e300 is
        // clamped to Float.MAX_VALUE.
        assertEquals(16f, HpsCombatUtil.scaledSkillDamage(boss, 2, 3));
        assertEquals(0f, HpsCombatUtil.scaledSkillDamage(boss, Double.NaN, 3));
        assertEquals(0f, HpsCombatUtil.scaledSkillDamage(boss, -1, 3));
        assertEquals(Float.MAX_VALUE, HpsCombatUtil.scaledSkillDamage(boss, 1e300, 3));
        assertEquals(0f, HpsCombatUtil.scaledSkillDamage(null, 2, -1));
    }

    @Test
    void hurtRulesAndDamageCap() {
        DamageSource attack = boss.damageSources().mobAttack(boss);
        LivingEntity client = new LivingEntity(new ClientLevel());
        // Damage on a client-level entity is refused and health is untouched.
        assertFalse(HpsCombatUtil.hurtEntity(client, attack, 5), "client side");
        assertEquals(20f, client.getHealth());
        LivingEntity mob = mob(2, 0, 0);
        assertFalse(HpsCombatUtil.hurtEntity(mob, attack, Float.NaN));
        assertFalse(HpsCombatUtil.hurtEntity(mob, attack, 0));
        assertFalse(HpsCombatUtil.hurtWithMultiplier(boss, mob, 1, 0), "no damage to deal");

        mob.setDeltaMovement(0.1, 0, 0);
        mob.hurtMarked = false;
        // 5 damage takes health from 20 to 15 while the existing motion of 0.1 and the unset hurt
        // flag are kept.
        assertTrue(HpsCombatUtil.hurtNoKnockback(mob, attack, 5));
        assertEquals(15f, mob.getHealth());
        assertVec(0.1, 0, 0, mob.getDeltaMovement());
        assertFalse(mob.hurtMarked);
        assertTrue(HpsCombatUtil.hurtEntity(mob, attack, 5));
        assertTrue(mob.hurtMarked, "plain hurt keeps the game's knockback");

        // Kill and void damage pass uncapped, a cap of 10 limits an attack, and a cap of 0 leaves
        // 100 as it is.
        assertEquals(100f, HpsCombatUtil.capDamage(new DamageSource(DamageTypes.GENERIC_KILL, null), 100, 10));
        assertEquals(100f, HpsCombatUtil.capDamage(new DamageSource(DamageTypes.FELL_OUT_OF_WORLD, null), 100, 10));
        assertEquals(10f, HpsCombatUtil.capDamage(attack, 100, 10));
        assertEquals(100f, HpsCombatUtil.capDamage(attack, 100, 0));
    }

    @Test
    void knockbackAndPullRespectResistanceAndLimits() {
        LivingEntity mob = mob(0, 0, 0);
        mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.5);
        // Direction (3,4) normalises to (0.6,0.8); with resistance 0.5, strength 1 gives (0.3,
        // 0.4) horizontally and 0.4 upward gives 0.2.
        HpsCombatUtil.applyKnockback(mob, 3, 4, 1.0, 0.4);
        assertVec(0.3, 0.2, 0.4, mob.getDeltaMovement());
        assertTrue(mob.needsSync);
        assertFalse(mob.hurtMarked, "only server players are marked");

        mob.setDeltaMovement(0, 0, 0);
        // A zero direction takes a random heading still scaled to 0.5, while 4.0 upward halved to
        // 2.0 is capped at 0.85.
        HpsCombatUtil.applyKnockback(mob, 0, 0, 1.0, 4.0);
        Vec3 m = mob.getDeltaMovement();
        assertEquals(0.5, Math.hypot(m.x, m.z), 1e-6, "random direction at the origin");
        assertEquals(0.85, m.y, 1e-9, "upward cap");
        mob.setDeltaMovement(0, 1.2, 0);
        // Upward motion of 1.2, already above the cap, is left as it is.
        HpsCombatUtil.applyKnockback(mob, 1, 0, 0, 4.0);
        assertEquals(1.2, mob.getDeltaMovement().y, 1e-9, "never lowered by the cap");

        // Full resistance cancels both the knockback and the pull.
        mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);
        mob.setDeltaMovement(0, 0, 0);
        HpsCombatUtil.applyKnockback(mob, 1, 0, 1, 1);
        HpsCombatUtil.pullToward(mob, new Vec3(5, 0, 0), 1, false);
        assertVec(0, 0, 0, mob.getDeltaMovement());

        mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0);
        // A point 0.1 away on each axis produces no pull.
        HpsCombatUtil.pullToward(mob, new Vec3(0.1, 0.1, 0.1), 1, false);
        assertVec(0, 0, 0, mob.getDeltaMovement());
        // With the flag true, the pull has no vertical part although the point is 5 above:
        // strength 2 along +x.
        HpsCombatUtil.pullToward(mob, new Vec3(3, 5, 0), 2, true);
        assertVec(2, 0, 0, mob.getDeltaMovement());
    }

    @Test
    void hostileTargetRules() {
        LivingEntity ally = mob(1, 0, 0);
        boss.team = ally.team = "bosses";
        LivingEntity dead = mob(1, 0, 0);
        dead.setHealth(0);
        LivingEntity removed = mob(1, 0, 0);
        removed.removed = true;
        Player creative = at(new Player(level), 1, 0, 0);
        creative.creative = true;
        Player spectator = at(new Player(level), 1, 0, 0);
        spectator.spectator = true;
        Player player = at(new Player(level), 1, 0, 0);
        // The attacker itself, a teammate, a dead or removed entity, and creative or spectator
        // players are all refused.
        for (LivingEntity e : List.of(boss, ally, dead, removed, creative, spectator)) {
            assertFalse(HpsCombatUtil.isValidHostileTarget(boss, e));
        }
        assertTrue(HpsCombatUtil.isValidHostileTarget(boss, player));
        // With no attacker the teammate counts, since there is no team to compare.
        assertTrue(HpsCombatUtil.isValidHostileTarget(null, ally));
        assertEquals(List.of(player), HpsCombatUtil.findTargetsInRadius(level, boss, new Vec3(0, 0, 0), 3, null));
        assertEquals(List.of(), HpsCombatUtil.findTargetsInRadius(level, boss, new Vec3(0, 0, 0), 3, e -> false));
    }

    @Test
    void shapesSelectTargetsAtTheirEdges() {
        Vec3 o = new Vec3(0, 0, 0);
        // At radius 5 the mob at 5.2 is taken and the one at 5.5 is not.
        LivingEntity in5 = mob(5.2, 0, 0);
        mob(5.5, 0, 0);
        // The low mob is about 3.16 from the centre, inside the sphere.
        LivingEntity low = mob(1, -3, 0);
        assertEquals(List.of(in5, low), HpsCombatUtil.findTargetsInRadius(level, boss, o, 5, null));
        // Raising the argument after the radius from 1 to 3 brings in the mob 3 below.
        assertEquals(List.of(in5), HpsCombatUtil.findTargetsInCylinder(level, boss, o, 5, 1, 2, null));
        assertEquals(List.of(in5, low), HpsCombatUtil.findTargetsInCylinder(level, boss, o, 5, 3, 2, null));

        ServerLevel line = new ServerLevel();
        // For a width of 1, z 1.2 is in and 1.4 out, and past the end at 4 the mob at 5.2 is in
        // and 5.5 out.
        LivingEntity side = at(new LivingEntity(line), 2, 0, 1.2);
        at(new LivingEntity(line), 2, 0, 1.4);
        LivingEntity pastEnd = at(new LivingEntity(line), 5.2, 0, 0);
        at(new LivingEntity(line), 5.5, 0, 0);
        assertEquals(List.of(side, pastEnd), HpsCombatUtil.findTargetsOnSegment(line, null, o, new Vec3(4, 0, 0), 1, null));

        ServerLevel field = new ServerLevel();
        // At x 3, z 2.9 is about 44 degrees off axis, inside the quarter-pi half angle, and z 3.2
        // about 47 degrees is outside; 7.9 lies inside range 8, and the mob behind is excluded.
        LivingEntity edge = at(new LivingEntity(field), 3, 0, 2.9);
        at(new LivingEntity(field), 3, 0, 3.2);
        at(new LivingEntity(field), 3, -3, 0);
        LivingEntity tip = at(new LivingEntity(field), 7.9, 0, 0);
        LivingEntity origin = at(new LivingEntity(field), 0, 0, 0);
        at(new LivingEntity(field), -3, 0, 0);
        // The upward part of the direction (1,5,0) does not stop level targets from being found,
        // while the mob 3 below is left out.
        assertEquals(List.of(edge, tip, origin), HpsCombatUtil.findTargetsInCone(field, null, o, new Vec3(1, 5, 0), 8, Math.PI / 4, 0.5, null));
        // A straight-up direction finds nothing.
        assertEquals(List.of(), HpsCombatUtil.findTargetsInCone(field, null, o, new Vec3(0, 1, 0), 8, 1, 1, null));
    }

    @Test
    void groundClipAndSegmentDistance() {
        for (int y = 0; y < 3; y++) {
            level.setBlock(new BlockPos(0, y, 0), STONE);
        }
        // Starting at 0.4 inside a stone column with top 3, a climb of 2.6 fits a limit of 4 but
        // not 2, so the start height is returned.
        assertEquals(3.0, HpsCombatUtil.findGroundY(level, 0.5, 0.4, 0.5, 4, 4), "climbs out");
        assertEquals(0.4, HpsCombatUtil.findGroundY(level, 0.5, 0.4, 0.5, 2, 4), "climb limit");
        level.setBlock(new BlockPos(3, 1, 0), SLAB);
        level.setBlock(new BlockPos(3, 3, 0), GRASS);
        // From 5 the search passes the grass block, which has no shape, and lands on the slab top
        // at 1.5, a drop of 3.5 that a limit of 2 refuses.
        assertEquals(1.5, HpsCombatUtil.findGroundY(level, 3.5, 5, 0.5, 4, 8), "drops onto a slab past grass");
        assertEquals(5.0, HpsCombatUtil.findGroundY(level, 3.5, 5, 0.5, 4, 2), "drop limit");
        assertVec(3.5, 1.5, 0.5, HpsCombatUtil.snapToGround(level, new Vec3(3.5, 5, 0.5), 4, 8));

        Vec3 from = new Vec3(-5, 1.5, 0.5);
        Vec3 to = new Vec3(5, 1.5, 0.5);
        // At y 1.5 the ray meets the column's face at x 0; at 3.5 it passes above the top of 3.
        assertVec(0, 1.5, 0.5, HpsCombatUtil.clipBlocks(level, from, to, boss));
        assertTrue(HpsCombatUtil.isLineOfSightBlocked(level, from, to, boss));
        Vec3 high = new Vec3(5, 3.5, 0.5);
        assertVec(5, 3.5, 0.5, HpsCombatUtil.clipBlocks(level, new Vec3(-5, 3.5, 0.5), high, boss));
        assertFalse(HpsCombatUtil.isLineOfSightBlocked(level, new Vec3(-5, 3.5, 0.5), high, boss));
        // With no entity given, the clip here returns the end point.
        assertVec(5, 1.5, 0.5, HpsCombatUtil.clipBlocks(level, from, to, null));

        Vec3 a = new Vec3(0, 0, 0);
        Vec3 b = new Vec3(10, 0, 0);
        // (5,3) is 3 above the segment; (13,4) lies past b, so the distance is hypot(3,4) = 5; a
        // zero-length segment measures to the point itself.
        assertEquals(3.0, HpsCombatUtil.segmentDistance(new Vec3(5, 3, 0), a, b), 1e-9);
        assertEquals(5.0, HpsCombatUtil.segmentDistance(new Vec3(13, 4, 0), a, b), 1e-9);
        assertEquals(5.0, HpsCombatUtil.segmentDistance(new Vec3(3, 4, 0), a, a), 1e-9);
    }
}
