/* Stand-in for Minecraft's voxel shape (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** One box inside the block (0..1 on each axis), or nothing. */
public class VoxelShape {
    private final AABB bounds;

    private VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public static VoxelShape empty() {
        return new VoxelShape(null);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public AABB bounds() {
        return bounds;
    }

    public boolean isEmpty() {
        return bounds == null;
    }

    public double max(Direction.Axis axis) {
        return switch (axis) {
            case X -> bounds.maxX;
            case Y -> bounds.maxY;
            case Z -> bounds.maxZ;
        };
    }
}
