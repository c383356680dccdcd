/* Stand-in for Blaze3D's GPU texture view (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.textures;

/** A view over one texture. */
public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
