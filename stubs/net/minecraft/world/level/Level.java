/* Stand-in for Minecraft's level (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Holds entities and blocks (air where none is set); clip hits the nearest collision box on the ray. */
public abstract class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), BlockState.AIR);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 dir = context.getTo().subtract(from);
        double best = Double.POSITIVE_INFINITY;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            AABB shape = e.getValue().getCollisionShape(this, e.getKey()).bounds();
            if (shape == null) {
                continue;
            }
            BlockPos p = e.getKey();
            double t = shape.move(p.getX(), p.getY(), p.getZ()).clip(from, dir);
            best = Math.min(best, t);
        }
        if (best > 1.0) {
            return new HitResult(HitResult.Type.MISS, context.getTo());
        }
        // Only a type and point come back; the game's result also carries the block position and
        // face.
        return new HitResult(HitResult.Type.BLOCK, from.add(dir.scale(best)));
    }
}
