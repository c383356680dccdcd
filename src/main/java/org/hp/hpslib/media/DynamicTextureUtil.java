/*
 * Helpers for textures built on the CPU: setPixelArgb writes one ARGB pixel into a NativeImage,
 * and createDynamicTexture wraps a finished image in a labelled DynamicTexture that the caller
 * then registers with the texture manager.
 */
package org.hp.hpslib.media;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * 动态贴图工具 / Dynamic texture helpers.
 */
public final class DynamicTextureUtil {
    private DynamicTextureUtil() {
    }

    /** 写入一个 {@code 0xAARRGGBB} 像素。 */
    public static void setPixelArgb(NativeImage image, int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }

    /**
     * @param label 贴图标签（调试用）。
     * @param image 已填好像素的图像，所有权交给返回的贴图。
     * @param blur  是否线性过滤（拉伸时平滑）。
     */
    public static DynamicTexture createDynamicTexture(String label, NativeImage image, boolean blur) {
        DynamicTexture texture = new DynamicTexture(() -> label, image);
        texture.setFilter(blur, false);
        return texture;
    }
}
