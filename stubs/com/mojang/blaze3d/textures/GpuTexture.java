/* Stand-in for Blaze3D's GPU texture (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.textures;

/** Keeps its size and ARGB texels of mip level 0. */
public class GpuTexture {
    private final int width;
    private final int height;
    private final int[] texels;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.texels = new int[width * height];
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    public int getPixel(int x, int y) {
        return texels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        texels[y * width + x] = argb;
    }
}
