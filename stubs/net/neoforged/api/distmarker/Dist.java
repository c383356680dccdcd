/* Stand-in for NeoForge's physical side marker (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.api.distmarker;

/** Client or dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
