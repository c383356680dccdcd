/*
 * Provides stateless helpers that mob skills combine. They scale damage from the attacker's attack
 * attribute and apply it on the server, with or without the game's own knockback. They push or
 * pull targets scaled by knockback resistance, and select hostile targets inside spheres,
 * cylinders, capsules and cones. They also find ground height and block collisions along a line. A
 * typical skill picks targets with a findTargets method, damages each one with hurtWithMultiplier
 * or hurtNoKnockback, and then calls applyKnockback or pullToward. Null arguments give a neutral
 * value, an empty list or no action instead of an exception.
 */
package org.hp.hpslib.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Shared combat helpers for HPS-style mob damage, knockback, targeting, and ground snapping. */
public final class HpsCombatUtil {
    /**
     * Upward velocity cap used by the five-argument applyKnockback overload.
     */
    public static final double DEFAULT_MAX_LAUNCH_VELOCITY = 0.85D;

    private HpsCombatUtil() {
    }

    /**
     * Returns 0 for null input or for a non-finite or non-positive max health, which avoids
     * dividing by zero. Otherwise the ratio is clamped to [0,1]; for example, 15 health out of 20
     * gives 0.75.
     */
    public static float healthRatio(@Nullable LivingEntity entity) {
        if (entity == null) {
            return 0.0F;
        }
        float maxHealth = entity.getMaxHealth();
        if (!Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return 0.0F;
        }
        return Mth.clamp(entity.getHealth() / maxHealth, 0.0F, 1.0F);
    }

    public static boolean isBelowHealthPercent(@Nullable LivingEntity entity, float ratioThreshold) {
        // Dead entities never pass. The comparison is inclusive, so exactly half health passes a
        // threshold of 0.5.
        return entity != null && entity.isAlive() && healthRatio(entity) <= ratioThreshold;
    }


    public static double attackDamage(@Nullable Entity attacker, double fallback) {
        // Entities without the attribute, or with a zero, negative or non-finite value, use the
        // fallback. A bad fallback becomes 0, so the result is always finite and non-negative.
        if (attacker instanceof LivingEntity living && living.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            double value = living.getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (Double.isFinite(value) && value > 0.0D) {
                return value;
            }
        }
        return Double.isFinite(fallback) && fallback > 0.0D ? fallback : 0.0D;
    }

    /**
     * Multiplies attack damage by the multiplier. For example, attack 6 with multiplier 1.5 gives
     * 9.0, and an entity without the attribute with fallbackAttack 4 gives 6.0. Any non-positive
     * or non-finite input gives 0, which the hurt helpers treat as no hit.
     */
    public static float scaledSkillDamage(@Nullable Entity attacker, double multiplier, double fallbackAttack) {
        if (!Double.isFinite(multiplier) || multiplier <= 0.0D) {
            return 0.0F;
        }
        double base = attackDamage(attacker, fallbackAttack);
        if (base <= 0.0D) {
            return 0.0F;
        }
        double result = base * multiplier;
        if (!Double.isFinite(result) || result <= 0.0D) {
            return 0.0F;
        }
        // The result is capped at Float.MAX_VALUE so that casting a huge finite double cannot
        // produce infinity.
        return (float) Math.min(Float.MAX_VALUE, result);
    }

    public static boolean hurtEntity(@Nullable LivingEntity target, @Nullable DamageSource source, float amount) {
        if (target == null || source == null || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        // Damage is applied only on a server level; on a client level this returns false and does
        // nothing.
        if (target.level() instanceof ServerLevel serverLevel) {
            return target.hurtServer(serverLevel, source, amount);
        }
        return false;
    }

    public static boolean hurtWithMultiplier(@Nullable LivingEntity attacker,
                                             @Nullable LivingEntity target,
                                             double multiplier,
                                             double fallbackAttack) {
        if (attacker == null || target == null) {
            return false;
        }
        float damage = scaledSkillDamage(attacker, multiplier, fallbackAttack);
        // A zero result covers both bad multipliers and attackers with no usable attack value, so
        // no damage call is made.
        if (damage <= 0.0F) {
            return false;
        }
        return hurtEntity(target, attacker.damageSources().mobAttack(attacker), damage);
    }

    /**
     * Apply damage without vanilla/enchantment knockback. Some damage sources trigger KB immediately;
     * restore velocity and sync flags afterwards so only our explicit {@link #applyKnockback} takes effect.
     */
    public static boolean hurtNoKnockback(@Nullable LivingEntity target,
                                          @Nullable DamageSource source,
                                          float amount) {
        if (target == null || source == null || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        // Both values are read before the hit so they hold the state from before the damage. A
        // caller that wants a push must call applyKnockback after this method returns, because an
        // earlier push would be undone by the restore.
        Vec3 motion = target.getDeltaMovement();
        boolean marked = target.hurtMarked;
        boolean hit = hurtEntity(target, source, amount);
        if (hit) {
            target.setDeltaMovement(motion);
            target.hurtMarked = marked;
        }
        return hit;
    }

    public static boolean isKillBypassSource(@Nullable DamageSource source) {
        // Kill commands and falling out of the world are recognised here so that capDamage never
        // limits them.
        return source != null && (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD));
    }

    public static float capDamage(@Nullable DamageSource source, float amount, double maxDamage) {
        // A non-positive or non-finite maxDamage means no cap. For example, amount 40 with
        // maxDamage 25 gives 25, while a kill-type source with the same values keeps 40.
        if (maxDamage <= 0.0D || !Double.isFinite(maxDamage) || isKillBypassSource(source)) {
            return amount;
        }
        return Math.min(amount, (float) maxDamage);
    }

    public static double knockbackResistFactor(@Nullable LivingEntity target) {
        if (target == null || target.getAttribute(Attributes.KNOCKBACK_RESISTANCE) == null) {
            return 1.0D;
        }
        double resist = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (!Double.isFinite(resist)) {
            return 1.0D;
        }
        // The factor is the share of the push that gets through. Resistance 0.3 gives a factor of
        // 0.7, resistance 1 or higher gives 0, and a negative resistance is clamped so the factor
        // never goes above 1.
        return Mth.clamp(1.0D - resist, 0.0D, 1.0D);
    }

    public static void applyKnockback(@Nullable LivingEntity target,
                                      double dirX,
                                      double dirZ,
                                      double horizontal,
                                      double vertical) {
        applyKnockback(target, dirX, dirZ, horizontal, vertical, DEFAULT_MAX_LAUNCH_VELOCITY);
    }

    public static void applyKnockback(@Nullable LivingEntity target,
                                      double dirX,
                                      double dirZ,
                                      double horizontal,
                                      double vertical,
                                      double maxUpVelocity) {
        if (target == null || !target.isAlive()) {
            return;
        }
        double factor = knockbackResistFactor(target);
        // Fully resistant targets are skipped completely, so their sync flags are not touched
        // either.
        if (factor <= 0.0001D) {
            return;
        }
        double nx;
        double nz;
        double lenSq = dirX * dirX + dirZ * dirZ;
        // A near-zero direction, such as a target standing exactly on the origin, gets a random
        // horizontal angle. The target is still pushed, and the normalisation never divides by
        // zero.
        if (lenSq < 0.000001D) {
            float angle = target.getRandom().nextFloat() * Mth.TWO_PI;
            nx = Mth.cos(angle);
            nz = Mth.sin(angle);
        } else {
            double inv = 1.0D / Math.sqrt(lenSq);
            nx = dirX * inv;
            nz = dirZ * inv;
        }
        // Negative strengths are treated as 0, so this method only adds velocity along the
        // direction and upward, never backward or downward.
        double pushH = Math.max(0.0D, horizontal) * factor;
        double pushV = Math.max(0.0D, vertical) * factor;
        Vec3 current = target.getDeltaMovement();
        double nextY = current.y + pushV;
        // The cap limits the resulting Y velocity, not the amount added, and never lowers motion
        // that is already faster upward. For example, current 0.2 with push 1.0 and cap 0.85 gives
        // 0.85, while a current 1.0 stays 1.0 whatever the push.
        if (Double.isFinite(maxUpVelocity) && maxUpVelocity > 0.0D && nextY > maxUpVelocity) {
            nextY = Math.max(current.y, maxUpVelocity);
        }
        target.setDeltaMovement(current.x + nx * pushH, nextY, current.z + nz * pushH);
        // needsSync marks the new motion for sending. Server players also get hurtMarked, which
        // carries the velocity change to them.
        target.needsSync = true;
        if (target instanceof ServerPlayer) {
            target.hurtMarked = true;
        }
    }

    public static void knockbackFrom(@Nullable LivingEntity target,
                                     @Nullable Vec3 origin,
                                     double horizontal,
                                     double vertical,
                                     double maxUpVelocity) {
        if (target == null || origin == null) {
            return;
        }
        // The direction runs horizontally from the origin to the target, so the target is pushed
        // away. A target standing on the origin gets a random direction from applyKnockback.
        applyKnockback(target, target.getX() - origin.x, target.getZ() - origin.z,
                horizontal, vertical, maxUpVelocity);
    }

    public static void pullToward(@Nullable LivingEntity target,
                                  @Nullable Vec3 point,
                                  double strength,
                                  boolean horizontalOnly) {
        if (target == null || point == null || !target.isAlive() || strength <= 0.0D) {
            return;
        }
        double factor = knockbackResistFactor(target);
        if (factor <= 0.0001D) {
            return;
        }
        // Unlike applyKnockback, this adds velocity toward the point, including a vertical part
        // unless horizontalOnly is set, and it has no upward cap.
        Vec3 diff = point.subtract(target.position());
        if (horizontalOnly) {
            diff = new Vec3(diff.x, 0.0D, diff.z);
        }
        // Nothing is added within 0.2 blocks of the point, since squared distances below 0.04 are
        // skipped.
        if (diff.lengthSqr() < 0.04D) {
            return;
        }
        Vec3 add = diff.normalize().scale(strength * factor);
        target.setDeltaMovement(target.getDeltaMovement().add(add));
        target.needsSync = true;
        if (target instanceof ServerPlayer) {
            target.hurtMarked = true;
        }
    }

    /**
     * Rejects the attacker itself, its allies according to isAlliedTo, dead or removed entities,
     * and creative or spectator players. A null attacker only skips the ally check.
     */
    public static boolean isValidHostileTarget(@Nullable Entity attacker, @Nullable LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive() || candidate.isRemoved() || candidate == attacker) {
            return false;
        }
        if (attacker != null && attacker.isAlliedTo(candidate)) {
            return false;
        }
        if (candidate instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return true;
    }

    /** Spherical area: use when vertical reach should match horizontal reach. */
    public static List<LivingEntity> findTargetsInRadius(@Nullable Level level,
                                                         @Nullable Entity attacker,
                                                         @Nullable Vec3 center,
                                                         double radius,
                                                         @Nullable Predicate<LivingEntity> extraFilter) {
        if (level == null || center == null || radius <= 0.0D) {
            return Collections.emptyList();
        }
        // The query box extends one block beyond the radius, so entities whose centre lies just
        // outside it still reach the exact test below.
        double rSq = radius * radius;
        AABB box = new AABB(center, center).inflate(radius + 1.0D);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (!isValidHostileTarget(attacker, e)) {
                return false;
            }
            if (extraFilter != null && !extraFilter.test(e)) {
                return false;
            }
            // Distance is measured from the candidate's vertical midpoint, and the allowed
            // distance grows by half its width. For example, radius 3 and width 0.6 give a reach
            // of 3.3, whose square, 10.89, is compared with the squared distance to the midpoint.
            Vec3 mid = e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
            double reach = radius + e.getBbWidth() * 0.5D;
            return mid.distanceToSqr(center) <= Math.max(rSq, reach * reach);
        });
    }

    public static List<LivingEntity> findTargetsInCylinder(@Nullable Level level,
                                                           @Nullable Entity attacker,
                                                           @Nullable Vec3 center,
                                                           double radius,
                                                           double downExtent,
                                                           double upExtent,
                                                           @Nullable Predicate<LivingEntity> extraFilter) {
        if (level == null || center == null || radius <= 0.0D) {
            return Collections.emptyList();
        }
        // The vertical range is exact, with negative extents treated as 0, while the horizontal
        // range is padded by one block. The exact test is a horizontal circle around the feet
        // position, so height matters only through this box.
        AABB box = new AABB(
                center.x - radius - 1.0D,
                center.y - Math.max(0.0D, downExtent),
                center.z - radius - 1.0D,
                center.x + radius + 1.0D,
                center.y + Math.max(0.0D, upExtent),
                center.z + radius + 1.0D);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (!isValidHostileTarget(attacker, e)) {
                return false;
            }
            if (extraFilter != null && !extraFilter.test(e)) {
                return false;
            }
            double dx = e.getX() - center.x;
            double dz = e.getZ() - center.z;
            // For example, radius 4 and width 1.4 give a reach of 4.7. A target at dx 3 and dz 3.5
            // has 21.25, which is at most 22.09, so it is included.
            double reach = radius + e.getBbWidth() * 0.5D;
            return dx * dx + dz * dz <= reach * reach;
        });
    }

    /** Capsule along a linear segment; uses an inflated AABB around the segment as a fast coarse pass. */
    public static List<LivingEntity> findTargetsOnSegment(@Nullable Level level,
                                                          @Nullable Entity attacker,
                                                          @Nullable Vec3 from,
                                                          @Nullable Vec3 to,
                                                          double radius,
                                                          @Nullable Predicate<LivingEntity> extraFilter) {
        if (level == null || from == null || to == null || radius < 0.0D) {
            return Collections.emptyList();
        }
        // Padding by the radius plus 1.5 keeps large entities whose midpoint is near the segment
        // inside the coarse query.
        AABB box = new AABB(from, to).inflate(radius + 1.5D);
        Vec3 dir = to.subtract(from);
        double lenSq = dir.lengthSqr();
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> isValidHostileTarget(attacker, e) && (extraFilter == null || extraFilter.test(e)));
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<LivingEntity> result = new ArrayList<>(candidates.size());
        for (LivingEntity entity : candidates) {
            Vec3 mid = entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
            // t projects the candidate's midpoint onto the segment and is clamped to [0,1], so
            // points past either end measure to the nearer endpoint. A zero-length segment uses
            // from, which turns the shape into a sphere.
            double t = lenSq > 0.000001D
                    ? Mth.clamp(mid.subtract(from).dot(dir) / lenSq, 0.0D, 1.0D)
                    : 0.0D;
            Vec3 closest = from.add(dir.scale(t));
            double reach = radius + entity.getBbWidth() * 0.5D;
            double halfH = entity.getBbHeight() * 0.5D;
            // The tolerance adds half the height squared to the reach squared, which widens the
            // capsule for tall entities. For example, radius 1, width 0.6 and height 1.8 give 1.69
            // + 0.81 = 2.5, so a midpoint about 1.58 blocks from the segment still counts.
            if (closest.distanceToSqr(mid) <= reach * reach + halfH * halfH) {
                result.add(entity);
            }
        }
        return result;
    }

    public static List<LivingEntity> findTargetsInCone(@Nullable Level level,
                                                       @Nullable Entity attacker,
                                                       @Nullable Vec3 origin,
                                                       @Nullable Vec3 forward,
                                                       double range,
                                                       double halfAngleRadians,
                                                       double verticalTolerance,
                                                       @Nullable Predicate<LivingEntity> extraFilter) {
        if (level == null || origin == null || forward == null || range <= 0.0D) {
            return Collections.emptyList();
        }
        // Only the horizontal facing counts, so a forward vector pointing straight up or down
        // returns no targets.
        Vec3 flatForward = new Vec3(forward.x, 0.0D, forward.z);
        if (flatForward.lengthSqr() < 0.000001D) {
            return Collections.emptyList();
        }
        flatForward = flatForward.normalize();
        // The half angle is clamped to [0, π], where π accepts every direction. A half angle of
        // π/4 gives minCos ≈ 0.707.
        double minCos = Math.cos(Mth.clamp(halfAngleRadians, 0.0D, Math.PI));
        // The cone is cut from a cylinder of radius range reaching verticalTolerance both up and
        // down. Candidates here have therefore already passed the hostility check, extraFilter and
        // the width-adjusted distance test.
        List<LivingEntity> cylinder = findTargetsInCylinder(level, attacker, origin, range,
                verticalTolerance, verticalTolerance, extraFilter);
        if (cylinder.isEmpty()) {
            return Collections.emptyList();
        }
        List<LivingEntity> result = new ArrayList<>(cylinder.size());
        for (LivingEntity entity : cylinder) {
            Vec3 toTarget = new Vec3(entity.getX() - origin.x, 0.0D, entity.getZ() - origin.z);
            // A target almost exactly on the origin has no direction, so it is always kept.
            if (toTarget.lengthSqr() < 0.0001D) {
                result.add(entity);
                continue;
            }
            if (toTarget.normalize().dot(flatForward) >= minCos) {
                result.add(entity);
            }
        }
        return result;
    }

    public static double findGroundY(@Nullable Level level,
                                     double x,
                                     double y,
                                     double z,
                                     int maxUp,
                                     int maxDown) {
        if (level == null) {
            return y;
        }
        // Rounding y + 0.5 down selects the starting block; for example, y 64.6 starts in block 65
        // and y 64.4 in block 64.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y + 0.5D), Mth.floor(z));
        // When the starting block is solid, the loop climbs at most maxUp blocks to the first
        // non-solid one and returns the top of the solid block beneath it. If every block checked
        // stays solid, the original y is kept.
        if (solidTopY(level, pos) != null) {
            for (int i = 0; i < Math.max(0, maxUp); i++) {
                pos.move(Direction.UP);
                if (solidTopY(level, pos) == null) {
                    pos.move(Direction.DOWN);
                    Double top = solidTopY(level, pos);
                    return top != null ? top : y;
                }
            }
            return y;
        }
        // Otherwise it scans down at most maxDown blocks and returns the collision top of the
        // first solid one; a full block at y 63 gives 64. A non-positive maxUp or maxDown turns
        // off that direction of the search.
        for (int i = 0; i < Math.max(0, maxDown); i++) {
            pos.move(Direction.DOWN);
            Double top = solidTopY(level, pos);
            if (top != null) {
                return top;
            }
        }
        return y;
    }

    /**
     * Keeps x and z and replaces only y. If no ground is found within the limits, the input y
     * comes back unchanged.
     */
    public static Vec3 snapToGround(@Nullable Level level, Vec3 pos, int maxUp, int maxDown) {
        double groundY = findGroundY(level, pos.x, pos.y, pos.z, maxUp, maxDown);
        return new Vec3(pos.x, groundY, pos.z);
    }

    public static Vec3 clipBlocks(@Nullable Level level,
                                  Vec3 from,
                                  Vec3 to,
                                  @Nullable Entity viewer) {
        // Block collision shapes stop the ray while fluids are ignored. A null level or viewer
        // skips the ray and returns the endpoint, as if nothing were in the way.
        if (level == null || viewer == null) {
            return to;
        }
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, viewer));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    public static boolean isLineOfSightBlocked(@Nullable Level level,
                                               Vec3 from,
                                               Vec3 to,
                                               @Nullable Entity viewer) {
        // A null level or viewer reports a clear line; otherwise any block hit on the collider ray
        // counts as blocked.
        if (level == null || viewer == null) {
            return false;
        }
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, viewer));
        return hit.getType() != HitResult.Type.MISS;
    }

    /**
     * Uses the same clamped projection as findTargetsOnSegment. For example, the point (0,2,5)
     * against the segment (0,0,0)-(0,0,10) gives t 0.5 and a distance of 2, and a zero-length
     * segment returns the distance to a.
     */
    public static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lenSq = ab.lengthSqr();
        if (lenSq < 0.000001D) {
            return point.distanceTo(a);
        }
        double t = Mth.clamp(point.subtract(a).dot(ab) / lenSq, 0.0D, 1.0D);
        return point.distanceTo(a.add(ab.scale(t)));
    }

    @Nullable
    private static Double solidTopY(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air and blocks with an empty collision shape count as not solid. Otherwise the height is
        // the block's y plus the highest point of its shape.
        if (state.isAir()) {
            return null;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return null;
        }
        return pos.getY() + shape.max(Direction.Axis.Y);
    }
}
