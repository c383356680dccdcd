/* Stand-in for Blaze3D's blend function constants (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.pipeline;

/** A named blend mode. */
public record BlendFunction(String name) {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
