/*
 * Marks one-time work on an entity through flags kept in its persistent data, so the work is not
 * repeated for the same flag key on the same entity.
 */
package org.hp.hpslib.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * 实体持久数据工具 / Entity persistent data helpers.
 */
public final class PlayerPersistentDataUtil {
    private PlayerPersistentDataUtil() {
    }

    /**
     * 首次标记返回 true；该实体已带有同名标记时返回 false。
     */
    public static boolean markAppliedOnce(Entity entity, String flagKey) {
        CompoundTag data = entity.getPersistentData();
        if (data.getBooleanOr(flagKey, false)) {
            return false;
        }
        data.putBoolean(flagKey, true);
        return true;
    }
}
