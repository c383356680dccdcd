/* Stand-in for FML's mod file info (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.fml.loading.moddiscovery;

/** The file one mod came from. */
public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
