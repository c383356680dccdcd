/*
 * Tests HpsHotConfig: a file-backed setting that writes its default text when the file is missing,
 * caches the parsed value, and re-reads after the reload interval only when the file's modified
 * time changed or after invalidate. Failed or null parses and unreadable files fall back to the
 * supplier. The static parsers turn key=value lines, booleans, clamped numbers and colours into
 * values.
 */
package org.hp.hpslib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HpsHotConfigTest {
    @TempDir
    Path dir;

    /**
     * Default text "name=default", fallback "fallback", and the parsed value is the "name" entry,
     * with the reload interval in milliseconds.
     */
    static HpsHotConfig<String> config(Path file, long intervalMs) {
        return new HpsHotConfig<>(file, "name=default\n", () -> "fallback", m -> m.get("name"), intervalMs);
    }

    @Test
    void writesDefaultsThenPicksUpAnEditAfterTheInterval() throws Exception {
        Path file = HpsHotConfig.hpslibFile("hot_test.toml");
        assertEquals(FMLPaths.CONFIGDIR.get().resolve("hpslib/hot_test.toml"), file);
        Files.deleteIfExists(file);
        HpsHotConfig<String> cfg = new HpsHotConfig<>(file, "name=default\n", () -> "fallback", m -> m.get("name"));
        assertEquals("default", cfg.get());
        assertEquals("name=default\n", Files.readString(file));
        Files.writeString(file, "name=edited value\n");
        // The edit is on disk, but the cached value holds until the interval passes.
        assertEquals("default", cfg.get(), "cached within the interval");
        Thread.sleep(HpsHotConfig.DEFAULT_RELOAD_INTERVAL_MS + 100);
        assertEquals("edited value", cfg.get());
    }

    @Test
    void keepsAnExistingFileAndInvalidateForcesARead() throws Exception {
        Path file = dir.resolve("sub/a.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "name=mine\n");
        HpsHotConfig<String> cfg = config(file, 50);
        assertEquals("mine", cfg.get());
        assertEquals("name=mine\n", Files.readString(file));

        // Restoring the old modified time makes the change invisible to the timed check; only
        // invalidate forces the read.
        FileTime stamp = Files.getLastModifiedTime(file);
        Files.writeString(file, "name=mile\n");
        Files.setLastModifiedTime(file, stamp);
        Thread.sleep(60);
        assertEquals("mine", cfg.get(), "same stamp: not parsed again");
        cfg.invalidate();
        assertEquals("mile", cfg.get());
    }

    @Test
    void failingParserGivesDefaults() throws Exception {
        Path file = dir.resolve("b.toml");
        assertEquals("fallback", new HpsHotConfig<String>(file, "x=1", () -> "fallback", m -> null).get());
        assertEquals("fallback", new HpsHotConfig<String>(file, "x=1", () -> "fallback", m -> {
            throw new IllegalStateException("bad");
        }).get());
        // A path below the file b.toml cannot be a directory, so nothing can be written or read
        // there.
        assertEquals("fallback", config(file.resolve("c.toml"), 50).get(), "file that cannot be written or read");
    }

    @Test
    void keyValueLines() {
        // Dropped: '#' or ';' comments, blanks, lines without '=', and empty keys. Kept: keys
        // lowercased when the flag is true, a later duplicate wins (speed 5 over 4), a split at
        // the first '=', quotes stripped, and '#' followed by 6 or 8 hex digits kept as a colour,
        // while "#abc" is treated as a comment and leaves "".
        Map<String, String> map = HpsHotConfig.parseKeyValueLines(List.of(
                "# comment", "  ; other", "", "noequals", "=empty", " Speed = 4 # fast", "expr=a=b=c",
                "quoted = \"a#b\"", "single='x'", "color = #FF0000", "argb=#80FF0000", "short=#abc", "speed=5"), true);
        assertEquals(Map.of("speed", "5", "expr", "a=b=c", "quoted", "a#b", "single", "x",
                "color", "#FF0000", "argb", "#80FF0000", "short", ""), map);
        assertEquals(Map.of("Key", "v"), HpsHotConfig.parseKeyValueLines(List.of("Key=v"), false));
        assertEquals(Map.of(), HpsHotConfig.parseKeyValueLines(null, true));
    }

    @Test
    void typedParsers() {
        assertEquals(true, HpsHotConfig.parseBoolean(" YES ", false));
        assertEquals(false, HpsHotConfig.parseBoolean("off", true));
        assertEquals(true, HpsHotConfig.parseBoolean("2", true));
        assertEquals(false, HpsHotConfig.parseBoolean(null, false));
        // Values outside the range are clamped, e.g. 42 to 10 and -3 to 1; non-integers and
        // overflow fall back to 3.
        assertEquals(10, HpsHotConfig.parseInt("42", 3, 1, 10));
        assertEquals(1, HpsHotConfig.parseInt(" -3 ", 3, 1, 10));
        assertEquals(3, HpsHotConfig.parseInt("4.5", 3, 1, 10));
        assertEquals(3, HpsHotConfig.parseInt("99999999999", 3, 1, 10));
        // NaN and infinities give the default instead of being clamped.
        assertEquals(2.0f, HpsHotConfig.parseFloat("7", 1f, 0f, 2f));
        assertEquals(1f, HpsHotConfig.parseFloat("NaN", 1f, 0f, 2f));
        assertEquals(1f, HpsHotConfig.parseFloat("Infinity", 1f, 0f, 2f));
        assertEquals(0.25, HpsHotConfig.parseDouble("0.1", 1, 0.25, 2));
        assertEquals(1.0, HpsHotConfig.parseDouble("-Infinity", 1, 0.25, 2));
        assertEquals(1.0, HpsHotConfig.parseDouble("abc", 1, 0.25, 2));
        // Six hex digits get alpha FF, eight are kept as they are, and the prefix may be '#', '0x'
        // or none; other lengths or non-hex text give null.
        assertEquals(0xFFFF0000, HpsHotConfig.parseColor("#FF0000"));
        assertEquals(0x80FF0000, HpsHotConfig.parseColor("0x80FF0000"));
        assertEquals(0xFF00FF00, HpsHotConfig.parseColor(" 00ff00 "));
        assertEquals(0xFF000000, HpsHotConfig.parseColor("FF000000"));
        assertNull(HpsHotConfig.parseColor("#abc"));
        assertNull(HpsHotConfig.parseColor("#GG0000"));
        assertNull(HpsHotConfig.parseColor(""));
        assertNull(HpsHotConfig.parseColor(null));
    }
}
