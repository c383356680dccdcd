/*
 * Checks that the packaged metadata agrees with the code: the modId in neoforge.mods.toml equals
 * Hpslib's @Mod value, and the mixin config it names points to a plugin class that has a public
 * no-argument constructor and implements IMixinConfigPlugin, with the ftbquests mixin package.
 */
package org.hp.hpslib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.common.Mod;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class HpslibStartTest {
    private static String resource(String name) throws Exception {
        try (InputStream in = Hpslib.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns group 1 of the first match; a missing match fails the test with the pattern as its
     * message.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    @Test
    void loaderFindsTheModAndItsMixinPlugin() throws Exception {
        String modsToml = resource("META-INF/neoforge.mods.toml");
        assertEquals(Hpslib.class.getAnnotation(Mod.class).value(), find("modId=\"([^\"]+)\"", modsToml));
        // The config value is itself a classpath resource path, which is read next.
        String mixins = resource(find("config=\"([^\"]+)\"", modsToml));
        Object plugin = Class.forName(find("\"plugin\":\\s*\"([^\"]+)\"", mixins)).getConstructor().newInstance();
        assertTrue(plugin instanceof IMixinConfigPlugin);
        assertEquals("org.hp.hpslib.mixin.ftbquests", find("\"package\":\\s*\"([^\"]+)\"", mixins));
    }
}
