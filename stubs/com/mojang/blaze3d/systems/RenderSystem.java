/* Stand-in for Blaze3D's render system (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

/** The output colour override and the GPU device. */
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }
}
