/*
 * Loads a typed settings object from a UTF-8 key=value text file and re-reads it only when the
 * file's modification time or size has changed. A caller builds one instance per file and calls
 * get() repeatedly. get() limits disk checks using lastCheckMillis and writes defaultContent when
 * the file is missing. It then turns the lines into a map through parseKeyValueLines, and the
 * caller's parser turns that map into T. The result and the file stamp it came from are stored
 * together in one immutable CachedSnapshot, so readers always see a matching pair. The static
 * parse helpers let parser functions convert raw strings with fallbacks and clamping.
 */
package org.hp.hpslib.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

import org.hp.hpslib.Hpslib;
import org.jetbrains.annotations.Nullable;

/**
 * 支持热重载的简单配置读取器。
 * <p>
 * 设计要点：
 * <ol>
 *   <li>由调用方提供默认内容与「默认值对象」供首次生成文件、文件缺失时使用；</li>
 *   <li>文件使用 UTF-8 键值行格式（每行 {@code key=value}，{@code #} / {@code ;} 注释）；
 *       通过 {@link #parseKeyValueLines(List, boolean)} 解析；</li>
 *   <li>内置 mtime 与文件大小缓存，避免每次取值都访问磁盘；</li>
 *   <li>可以通过 {@link #invalidate()} 强制下次取值重新读取。</li>
 * </ol>
 */
public final class HpsHotConfig<T> {
    /** 默认重载检测间隔，避免每帧读盘。 */
    public static final long DEFAULT_RELOAD_INTERVAL_MS = 500L;

    private final Path filePath;
    private final String defaultContent;
    private final Supplier<T> defaultsSupplier;
    private final Function<Map<String, String>, T> parser;
    private final long reloadIntervalMs;

    /**
     * Holds the value together with the mtime and size it was read at, and is always replaced
     * whole. A single volatile read therefore gives a consistent triple. Null means nothing has
     * been loaded yet or invalidate() was called.
     */
    private volatile CachedSnapshot<T> cached;
    /**
     * Holds the wall-clock time of the last disk check. get() returns the cached value without
     * touching the disk until reloadIntervalMs has passed since this time.
     */
    private volatile long lastCheckMillis;

    /**
     * @param filePath         配置文件路径。
     * @param defaultContent   首次访问文件不存在时写入磁盘的默认文本内容。
     * @param defaultsSupplier 默认值工厂，文件缺失、整文读取失败时回退到这里。每次取 defaults 都会调用以避免共享可变对象。
     * @param parser           解析函数：输入 key=value 字典（小写 key，去首尾空白，移除 # 行内注释），输出业务 DTO。
     */
    public HpsHotConfig(Path filePath,
                        String defaultContent,
                        Supplier<T> defaultsSupplier,
                        Function<Map<String, String>, T> parser) {
        this(filePath, defaultContent, defaultsSupplier, parser, DEFAULT_RELOAD_INTERVAL_MS);
    }

    public HpsHotConfig(Path filePath,
                        String defaultContent,
                        Supplier<T> defaultsSupplier,
                        Function<Map<String, String>, T> parser,
                        long reloadIntervalMs) {
        this.filePath = Objects.requireNonNull(filePath, "filePath");
        this.defaultContent = Objects.requireNonNull(defaultContent, "defaultContent");
        this.defaultsSupplier = Objects.requireNonNull(defaultsSupplier, "defaultsSupplier");
        this.parser = Objects.requireNonNull(parser, "parser");
        // Intervals below 50 ms are raised to 50, so a zero or negative argument still throttles
        // disk checks; for example, 10 becomes 50.
        this.reloadIntervalMs = Math.max(50L, reloadIntervalMs);
    }

    /** {@code config/hpslib/<fileName>}。 */
    public static Path hpslibFile(String fileName) {
        // Only resolves the path under the loader's config directory and does not create the
        // hpslib folder; ensureDefaultFile creates parent folders on the first write.
        return FMLPaths.CONFIGDIR.get().resolve("hpslib").resolve(Objects.requireNonNull(fileName, "fileName"));
    }

    public Path path() {
        return filePath;
    }

    /**
     * 取出最新的快照。命中缓存时几乎零开销；不存在或被改动时重新读取并解析。
     * 读取失败时回退到 {@code defaultsSupplier.get()}。
     */
    public T get() {
        long now = System.currentTimeMillis();
        CachedSnapshot<T> snapshot = this.cached;
        // Within the interval the snapshot is returned with no file-system access, so an edit is
        // noticed at most reloadIntervalMs later. With the default 500 ms, two calls 300 ms apart
        // both get the first result.
        if (snapshot != null && (now - lastCheckMillis) < reloadIntervalMs) {
            return snapshot.value();
        }
        // The timestamp is set before the disk work, so while a snapshot exists, other callers
        // arriving during a slow read take the fast path instead of also hitting the disk.
        lastCheckMillis = now;
        try {
            if (!Files.exists(filePath)) {
                ensureDefaultFile();
            }
            // A stamp of -1 marks a file that still does not exist after the default write
            // attempt. A snapshot parsed from defaults for a missing file carries the same -1
            // stamp, so it keeps matching until the file appears.
            long mtime = Files.exists(filePath) ? Files.getLastModifiedTime(filePath).toMillis() : -1L;
            long size = Files.exists(filePath) ? Files.size(filePath) : -1L;
            // An unchanged stamp means the parsed value is still current, and only the interval
            // timer has been reset.
            if (snapshot != null && snapshot.lastModifiedMillis() == mtime && snapshot.fileSize() == size) {
                return snapshot.value();
            }
            // The stamp is checked a second time under the instance lock, so when several threads
            // see a changed stamp only one of them parses. The others re-read cached and return
            // it.
            synchronized (this) {
                snapshot = this.cached;
                if (snapshot != null && snapshot.lastModifiedMillis() == mtime && snapshot.fileSize() == size) {
                    return snapshot.value();
                }
                T parsed = parseFile();
                // The stamp is read again after parsing. If the file was edited between the first
                // stamp and the read, the parsed content and this stamp are both the newer ones,
                // so the next check does not parse again. If the file vanished during parsing, the
                // earlier stamp is kept.
                long finalMtime = Files.exists(filePath) ? Files.getLastModifiedTime(filePath).toMillis() : mtime;
                long finalSize = Files.exists(filePath) ? Files.size(filePath) : size;
                cached = new CachedSnapshot<>(parsed, finalMtime, finalSize);
                return parsed;
            }
        } catch (Exception ex) {
            // Reached when a file-system call in get() throws; parseFile handles its own read and
            // parser errors. The fallback is cached with a -1 stamp, so once the interval passes,
            // an existing file gives a different stamp and is parsed again.
            Hpslib.LOGGER.warn("Failed to read hot config {}, falling back to defaults: {}", filePath, ex.getMessage());
            T fallback = defaultsSupplier.get();
            cached = new CachedSnapshot<>(fallback, -1L, -1L);
            return fallback;
        }
    }

    /**
     * Clearing cached makes the next get() skip both the interval check and the stamp comparison,
     * so the file is parsed again even if it has not changed.
     */
    public void invalidate() {
        cached = null;
        lastCheckMillis = 0L;
    }

    /**
     * CREATE_NEW fails if the file already exists, so a file created meanwhile by anyone else is
     * never overwritten. That failure and any other I/O error are swallowed, and get() falls back
     * to defaults if the file is still missing.
     */
    private void ensureDefaultFile() {
        try {
            Path parent = filePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(filePath, defaultContent, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (Exception ignored) {
            // first-write best-effort
        }
    }

    private T parseFile() {
        // The file can be deleted between get()'s check and this read; defaults are used in that
        // case.
        if (!Files.exists(filePath)) {
            return defaultsSupplier.get();
        }
        try {
            List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValueLines(lines, true);
            T parsed = parser.apply(map);
            // A parser that returns null is handled like a failed parse, so T comes from
            // defaultsSupplier instead.
            return parsed != null ? parsed : defaultsSupplier.get();
        } catch (Exception ex) {
            Hpslib.LOGGER.warn("Failed to parse hot config {}: {}", filePath, ex.getMessage());
            return defaultsSupplier.get();
        }
    }

    /**
     * 把 INI 风格行解析成 flat 映射。{@code #} 或 {@code ;} 起始的行、空行被忽略；支持行内 {@code #} 注释。
     *
     * @param lowercaseKeys 是否将 key 转小写。
     */
    public static Map<String, String> parseKeyValueLines(@Nullable List<String> lines, boolean lowercaseKeys) {
        // Always returns a new mutable HashMap, which is empty for null input. Lines are trimmed
        // first, so indented comment lines are skipped too. When a key repeats, the last value
        // wins; with lowercaseKeys, "Speed" and "speed" become the same key.
        Map<String, String> values = new HashMap<>();
        if (lines == null) {
            return values;
        }
        for (String rawLine : lines) {
            if (rawLine == null) {
                continue;
            }
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            int eq = line.indexOf('=');
            // An index of -1 means there is no '=' and 0 means the key is empty; both kinds of
            // line are dropped. Only the first '=' splits the line, so "a=b=c" gives key "a" and
            // value "b=c".
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            if (lowercaseKeys) {
                key = key.toLowerCase(Locale.ROOT);
            }
            // For example, "color = #FF0000" gives the value "#FF0000", and "size = 4 # big" gives
            // "4".
            String val = stripValue(line.substring(eq + 1).trim());
            values.put(key, val);
        }
        return values;
    }

    public static boolean parseBoolean(@Nullable String raw, boolean fallback) {
        // Matching ignores case and surrounding whitespace. Any word outside the two sets, such as
        // "2" or "y", returns fallback, just as null or empty input does.
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "1", "true", "yes", "on" -> true;
            case "0", "false", "no", "off" -> false;
            default -> fallback;
        };
    }

    public static int parseInt(@Nullable String raw, int fallback, int min, int max) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            // Out-of-range numbers are clamped rather than rejected: with min 1 and max 10, "42"
            // gives 10 and "-3" gives 1. Text that is not a number, or a number beyond the int
            // range, makes parseInt throw, so fallback is returned.
            int v = Integer.parseInt(raw.trim());
            return Mth.clamp(v, min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static float parseFloat(@Nullable String raw, float fallback, float min, float max) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            float v = Float.parseFloat(raw.trim());
            // Float.parseFloat accepts "NaN" and "Infinity", so those values are turned into
            // fallback here explicitly rather than being clamped.
            if (!Float.isFinite(v)) {
                return fallback;
            }
            return Mth.clamp(v, min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static double parseDouble(@Nullable String raw, double fallback, double min, double max) {
        if (raw == null || raw.isEmpty()) {
            return fallback;
        }
        try {
            double v = Double.parseDouble(raw.trim());
            // As in parseFloat, NaN and infinities parse successfully and are mapped to fallback
            // before clamping.
            if (!Double.isFinite(v)) {
                return fallback;
            }
            return Mth.clamp(v, min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * 解析 ARGB 颜色字符串。支持 {@code #RRGGBB}、{@code #AARRGGBB}、{@code 0xAARRGGBB}、{@code RRGGBB}、{@code AARRGGBB}。
     * A 缺省为 0xFF。返回 ARGB 整数（{@code 0xAARRGGBB}），解析失败返回 {@code null}。
     */
    @Nullable
    public static Integer parseColor(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return null;
        }
        // Only one prefix, '#' or 0x, is removed. Six remaining digits get an opaque FF alpha in
        // front, eight are read as AARRGGBB, and any other length returns null.
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        if (s.length() == 6) {
            s = "FF" + s;
        } else if (s.length() != 8) {
            return null;
        }
        try {
            // The string is parsed as a long because eight hex digits can exceed
            // Integer.MAX_VALUE. The int cast keeps the low 32 bits, so "FF000000" becomes a
            // negative int with the same ARGB bits.
            long value = Long.parseLong(s, 16);
            return (int) value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** 去除包裹引号与行内注释。值以 {@code #} 开头、长度为 7 或 9 且其后全是十六进制数字时视为颜色值（如 {@code #FFFFFF}），不当作注释。 */
    private static String stripValue(String raw) {
        String s = raw;
        // A value wrapped in matching quotes only loses its quotes, with no comment stripping, so
        // a '#' inside quotes stays: "\"a#b\"" gives "a#b".
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
            return s.substring(1, s.length() - 1).trim();
        }
        int hash = s.indexOf('#');
        if (hash >= 0) {
            // 整个值以 # 开头且长度符合 #RRGGBB / #AARRGGBB 时，视为颜色值而非行内注释。
            if (hash == 0 && isHexColorPrefix(s)) {
                return s;
            }
            // For example, "5 # note" gives "5", and a value starting with '#' whose length is not
            // 7 or 9, such as "#abc", or that is not all hex digits, such as "#note12", becomes
            // empty.
            s = s.substring(0, hash).trim();
        }
        return s;
    }

    private static boolean isHexColorPrefix(String s) {
        int len = s.length();
        // Lengths 7 and 9 are '#' followed by six or eight characters, the two lengths parseColor
        // accepts once the '#' is removed. Those characters must all be hex digits.
        if (len == 7 || len == 9) {
            for (int i = 1; i < len; i++) {
                if (Character.digit(s.charAt(i), 16) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the parsed value with the file's mtime and size when it was read. A stamp of -1 in
     * both fields marks a value that no readable file stamp stands behind.
     */
    private record CachedSnapshot<T>(T value, long lastModifiedMillis, long fileSize) {
    }
}
