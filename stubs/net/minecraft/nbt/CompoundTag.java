/* Stand-in for Minecraft's compound NBT tag (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Named boolean values. */
public class CompoundTag {
    private final Map<String, Boolean> booleans = new HashMap<>();

    public boolean getBooleanOr(String key, boolean fallback) {
        return booleans.getOrDefault(key, fallback);
    }

    public void putBoolean(String key, boolean value) {
        booleans.put(key, value);
    }
}
