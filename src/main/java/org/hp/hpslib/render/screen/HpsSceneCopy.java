/*
 * Copies the colour image currently being rendered into a private TextureTarget of the same size,
 * so later passes can sample the scene. The ready flag marks the copy as valid. captureIfNeeded()
 * copies only while the flag is clear, and invalidate() clears it to force a fresh copy. release()
 * frees the target.
 */
package org.hp.hpslib.render.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public final class HpsSceneCopy {
    private static TextureTarget target;
    private static boolean ready;

    private HpsSceneCopy() {
    }

    public static void capture() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (main == null) {
            return;
        }

        // An active colour override is used in place of the main target's texture.
        GpuTexture source = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride.texture()
                : main.getColorTexture();
        if (source == null) {
            return;
        }

        int width = source.getWidth(0);
        int height = source.getHeight(0);
        if (width <= 0 || height <= 0) {
            return;
        }

        // The target is created on first use and resized whenever the source size changes, so the
        // copy always covers the full image.
        if (target == null) {
            target = new TextureTarget("hpslib_scene_copy", width, height, false);
        } else if (target.width != width || target.height != height) {
            target.resize(width, height);
        }

        GpuTexture dest = target.getColorTexture();
        if (dest == null) {
            return;
        }

        // Copies mip level 0 in full, from origin to origin.
        RenderSystem.getDevice()
                .createCommandEncoder()
                .copyTextureToTexture(source, dest, 0, 0, 0, 0, 0, width, height);
        ready = true;
    }

    public static void captureIfNeeded() {
        if (!isReady()) {
            capture();
        }
    }

    public static boolean isReady() {
        return ready && target != null;
    }

    public static void invalidate() {
        ready = false;
    }

    @Nullable
    public static GpuTextureView textureView() {
        // Returns the view even when not ready, in which case it may hold an earlier frame.
        return target != null ? target.getColorTextureView() : null;
    }

    public static void release() {
        ready = false;
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
    }
}
