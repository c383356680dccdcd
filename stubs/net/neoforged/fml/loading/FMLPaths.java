/* Stand-in for FML's well-known paths (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder is the system property hpslib.gameDir (else the working folder); config sits in it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("hpslib.gameDir", ".")).resolve(relative);
    }
}
