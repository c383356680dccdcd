/* Stand-in for Blaze3D's texture render target (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.pipeline;

/** A named off-screen render target. */
public class TextureTarget extends RenderTarget {
    public final String name;

    public TextureTarget(String name, int width, int height, boolean useDepth) {
        super(width, height);
        this.name = name;
    }
}
