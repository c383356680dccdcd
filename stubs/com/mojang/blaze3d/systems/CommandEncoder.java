/* Stand-in for Blaze3D's command encoder (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

/** Copies texels between textures on the spot. */
public class CommandEncoder {
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                destination.setPixel(destX + x, destY + y, source.getPixel(sourceX + x, sourceY + y));
            }
        }
    }
}
