/* Stand-in for Minecraft's utility class (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Caching of one-argument functions. */
public final class Util {
    private Util() {
    }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new HashMap<>();
        return key -> {
            synchronized (cache) {
                return cache.computeIfAbsent(key, function);
            }
        };
    }
}
