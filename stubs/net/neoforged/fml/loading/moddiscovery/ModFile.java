/* Stand-in for FML's mod file (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.fml.jarcontents.JarContents;

/** A mod jar or folder. */
public class ModFile {
    private final JarContents contents;

    public ModFile(Path path) {
        this.contents = new JarContents(path);
    }

    public JarContents getContents() {
        return contents;
    }
}
