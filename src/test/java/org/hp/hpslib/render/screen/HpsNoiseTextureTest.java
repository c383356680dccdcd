/*
 * Checks the shared noise texture, which is generated on first use as a 256 by 256 DynamicTexture
 * registered with the texture manager under a fixed id and rebuilt after release. The pixel checks
 * require opaque alpha, red and green fields that tile seamlessly and each reach 255, a blue field
 * that reaches 0, and identical output on every build.
 */
package org.hp.hpslib.render.screen;

import static org.hp.hpslib.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.Test;

class HpsNoiseTextureTest {
    static int channel(int argb, int shift) {
        // Extracts one 8-bit channel: shift 16 is red, 8 is green and 0 is blue.
        return argb >> shift & 0xFF;
    }

    @Test
    void noiseTextureIsGeneratedOnceRegisteredAndTiles() {
        // Releasing first makes generation happen within this test.
        HpsNoiseTexture.release();
        assertEquals("hpslib:dynamic/shared_noise", HpsNoiseTexture.location().toString());
        DynamicTexture first = MC.getTextureManager().getTexture(HpsNoiseTexture.TEXTURE_ID);
        assertSame(first.getTextureView(), HpsNoiseTexture.textureView(), "generated once");
        NativeImage image = first.getPixels();
        assertEquals(256, image.getWidth());
        assertEquals(256, image.getHeight());

        int maxWrap = 0;
        int maxStep = 0;
        int[] seen = new int[3];
        for (int i = 0; i < 256; i++) {
            for (int shift : new int[]{16, 8}) {
                // Differences across opposite edges, for red and green, are compared with the step
                // between the first two rows inside the image.
                maxWrap = Math.max(maxWrap, Math.abs(channel(image.getPixel(i, 255), shift) - channel(image.getPixel(i, 0), shift)));
                maxWrap = Math.max(maxWrap, Math.abs(channel(image.getPixel(255, i), shift) - channel(image.getPixel(0, i), shift)));
                maxStep = Math.max(maxStep, Math.abs(channel(image.getPixel(i, 1), shift) - channel(image.getPixel(i, 0), shift)));
            }
            for (int x = 0; x < 256; x++) {
                int p = image.getPixel(x, i);
                assertEquals(0xFF, p >>> 24);
                seen[0] |= channel(p, 16) == 255 ? 1 : 0;
                seen[1] |= channel(p, 8) == 255 ? 1 : 0;
                seen[2] |= channel(p, 0) == 0 ? 1 : 0;
            }
        }
        // Wrapping from the last row or column to the first must jump no more than twice an inner
        // step, so tiled copies join without a seam.
        assertTrue(maxWrap <= maxStep * 2, "wraps as smoothly as a step inside: " + maxWrap + " vs " + maxStep);
        assertEquals(1, seen[0] & seen[1] & seen[2], "fbm normalised to full range, cell edges reach 0");

        HpsNoiseTexture.release();
        // Release closes the registered texture.
        assertNull(first.getTextureView(), "released texture closed");
        HpsNoiseTexture.textureView();
        DynamicTexture second = MC.getTextureManager().getTexture(HpsNoiseTexture.TEXTURE_ID);
        assertNotSame(first, second);
        // Every 17th row and 13th column of the rebuilt texture must match the first build.
        for (int y = 0; y < 256; y += 17) {
            for (int x = 0; x < 256; x += 13) {
                assertEquals(image.getPixel(x, y), second.getPixels().getPixel(x, y), "same every build");
            }
        }
    }
}
