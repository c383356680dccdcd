/* Stand-in for Minecraft's dynamic texture (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Keeps its label and image, and gives a view of a texture uploaded from the image. */
public class DynamicTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private GpuTextureView textureView;
    public boolean blur;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        GpuTexture texture = new GpuTexture(pixels.getWidth(), pixels.getHeight());
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                texture.setPixel(x, y, pixels.getPixel(x, y));
            }
        }
        this.textureView = new GpuTextureView(texture);
    }

    public String getLabel() {
        return label.get();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public void close() {
        pixels = null;
        textureView = null;
    }
}
