/* Stand-in for Minecraft's entity (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Position, box size, motion and flags of one entity in a level. */
public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    /**
     * Every entity's random is seeded with 42, so each entity draws the same numbers; the game
     * seeds entity randoms unpredictably.
     */
    private final RandomSource random = RandomSource.create(42L);
    private final CompoundTag persistentData = new CompoundTag();
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private Vec3 deltaMovement = new Vec3(0.0, 0.0, 0.0);
    public float bbWidth = 0.6F;
    public float bbHeight = 1.8F;
    public boolean removed;
    public boolean silent;
    public String team;
    public boolean hurtMarked;
    public boolean needsSync;

    protected Entity(Level level) {
        this.level = level;
        // Construction adds the entity to its level here; in the game, constructing alone does not
        // add it.
        level.addEntity(this);
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isAlliedTo(Entity other) {
        return team != null && team.equals(other.team);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public AABB getBoundingBox() {
        double half = bbWidth / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + bbHeight, getZ() + half);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
