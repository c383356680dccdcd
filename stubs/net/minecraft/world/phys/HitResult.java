/* Stand-in for Minecraft's hit result (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.phys;

/** What a ray hit and where. */
public class HitResult {
    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() {
        return type;
    }

    public Vec3 getLocation() {
        return location;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
