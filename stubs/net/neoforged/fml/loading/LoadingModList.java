/* Stand-in for FML's list of mods being loaded (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.fml.loading;

import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** Mod files by mod id; none until the host sets a list. */
public class LoadingModList {
    private static LoadingModList current;
    private final Map<String, ModFileInfo> files;

    public LoadingModList(Map<String, ModFileInfo> files) {
        this.files = Map.copyOf(files);
    }

    public static LoadingModList get() {
        return current;
    }

    public static void set(LoadingModList list) {
        current = list;
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
