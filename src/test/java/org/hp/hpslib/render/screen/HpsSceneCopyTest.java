/*
 * Checks a full-size copy of the scene colour image. Capture copies the main render target, or
 * RenderSystem's output colour override when one is set, into a texture resized to match the
 * source. A ready flag makes captureIfNeeded copy only after invalidate, and release drops both
 * the flag and the texture.
 */
package org.hp.hpslib.render.screen;

import static org.hp.hpslib.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HpsSceneCopyTest {
    @AfterEach
    void tearDown() {
        // The override and the copy are static, so both are reset to keep tests apart.
        RenderSystem.outputColorTextureOverride = null;
        HpsSceneCopy.release();
    }

    static GpuTexture copy() {
        return HpsSceneCopy.textureView().texture();
    }

    @Test
    void captureCopiesTheCurrentColourImage() {
        MC.mainRenderTarget = new TextureTarget("main", 8, 6, true);
        // The bottom-right pixel shows that the copy spans the whole 8 by 6 image.
        MC.mainRenderTarget.getColorTexture().setPixel(7, 5, 0xFF123456);
        HpsSceneCopy.capture();
        assertTrue(HpsSceneCopy.isReady());
        assertEquals(8, copy().getWidth(0));
        assertEquals(6, copy().getHeight(0));
        assertEquals(0xFF123456, copy().getPixel(7, 5));
    }

    @Test
    void resizesWithSourceUsesOverrideAndCapturesOnlyAfterInvalidate() {
        MC.mainRenderTarget = new TextureTarget("main", 4, 4, true);
        HpsSceneCopy.capture();
        MC.mainRenderTarget.resize(10, 3);
        MC.mainRenderTarget.getColorTexture().setPixel(9, 2, 0xFFABCDEF);
        HpsSceneCopy.captureIfNeeded();
        // The copy is still ready, so the resized source is not copied and the width stays 4.
        assertEquals(4, copy().getWidth(0), "ready: no copy");
        HpsSceneCopy.invalidate();
        assertFalse(HpsSceneCopy.isReady());
        // After invalidate, the copy follows the new 10 by 3 size and contents.
        HpsSceneCopy.captureIfNeeded();
        assertEquals(10, copy().getWidth(0));
        assertEquals(0xFFABCDEF, copy().getPixel(9, 2));

        GpuTexture override = new GpuTexture(10, 3);
        override.setPixel(0, 0, 0xFF00FF00);
        RenderSystem.outputColorTextureOverride = new GpuTextureView(override);
        // With an override set, capture reads from it instead of the main target: its green pixel
        // comes through, and the main target's pixel at 9, 2 is gone.
        HpsSceneCopy.capture();
        assertEquals(0xFF00FF00, copy().getPixel(0, 0));
        assertEquals(0, copy().getPixel(9, 2));

        HpsSceneCopy.release();
        assertFalse(HpsSceneCopy.isReady());
        assertNull(HpsSceneCopy.textureView());
    }
}
