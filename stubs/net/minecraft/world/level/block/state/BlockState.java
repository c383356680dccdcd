/* Stand-in for Minecraft's block state (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Air or a block with a collision shape. */
public class BlockState {
    public static final BlockState AIR = new BlockState(true, VoxelShape.empty());

    private final boolean air;
    private final VoxelShape shape;

    public BlockState(boolean air, VoxelShape shape) {
        this.air = air;
        this.shape = shape;
    }

    public boolean isAir() {
        return air;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return shape;
    }
}
