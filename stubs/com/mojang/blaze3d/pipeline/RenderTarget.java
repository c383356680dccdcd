/* Stand-in for Blaze3D's render target (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A colour texture of width x height texels. */
public abstract class RenderTarget {
    public int width;
    public int height;
    private GpuTextureView colorTextureView;

    protected RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTextureView = new GpuTextureView(new GpuTexture(width, height));
    }

    public GpuTexture getColorTexture() {
        return colorTextureView == null ? null : colorTextureView.texture();
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public void destroyBuffers() {
        colorTextureView = null;
    }
}
