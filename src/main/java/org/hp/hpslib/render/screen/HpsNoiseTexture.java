/*
 * Lazily builds one tiling 256x256 RGBA noise texture the first time location() or textureView()
 * is called, registers it with the texture manager under TEXTURE_ID and keeps it in a static
 * field. The red channel holds high-frequency fractal value noise, green holds low-frequency
 * fractal value noise and blue holds cellular edges, each generated as a [0, 1] float array and
 * then packed into pixels. Fixed seeds make every build identical. release() closes the texture
 * and clears the field, so the next accessor call generates and registers it again.
 */
package org.hp.hpslib.render.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.hp.hpslib.Hpslib;
import org.hp.hpslib.media.DynamicTextureUtil;

public final class HpsNoiseTexture {
    public static final int SIZE = 256;
    public static final Identifier TEXTURE_ID = Identifier.fromNamespaceAndPath("hpslib", "dynamic/shared_noise");

    private static DynamicTexture texture;

    private HpsNoiseTexture() {
    }

    public static Identifier location() {
        ensureCreated();
        return TEXTURE_ID;
    }

    public static GpuTextureView textureView() {
        ensureCreated();
        return texture.getTextureView();
    }

    public static void release() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    private static void ensureCreated() {
        if (texture != null) {
            return;
        }

        // The high field uses periods 8, 16, 32, 64 and 128 over five octaves, and the low field
        // uses 4 through 64.
        final float[] fbmHigh = generateFbm(8, 5, 1234L);
        final float[] fbmLow = generateFbm(4, 5, 5678L);
        final float[] cellular = generateVoronoi(10, 91011L);

        // R = high-frequency fbm, G = low-frequency fbm, B = cellular edges
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Pixels are stored row-major, so pixel (3, 2) reads index 2 * 256 + 3 = 515.
                int idx = y * SIZE + x;
                // A value of 1.0 becomes 255 and 0.5 truncates to 127; the clamp keeps the packed
                // byte within 0..255.
                final int r = Mth.clamp((int) (fbmHigh[idx] * 255.0f), 0, 255);
                final int g = Mth.clamp((int) (fbmLow[idx] * 255.0f), 0, 255);
                final int b = Mth.clamp((int) (cellular[idx] * 255.0f), 0, 255);
                final int a = 0xFF;
                DynamicTextureUtil.setPixelArgb(image, x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }

        texture = DynamicTextureUtil.createDynamicTexture("hpslib_shared_noise", image, true);
        Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
        Hpslib.LOGGER.debug("Generated HPSlib shared 256x256 procedural noise texture");
    }

    /**
     * Sums octaves of value noise. Each octave fills a period x period lattice with random floats
     * and bilinearly interpolates it with smoothstep weights. Every octave halves the amplitude
     * (0.5, 0.25, ...) and doubles the period. Indices wrap modulo period, so the result tiles
     * seamlessly.
     */
    private static float[] generateFbm(int basePeriod, int octaves, long seed) {
        final float[] out = new float[SIZE * SIZE];
        float amplitude = 0.5f;
        int period = basePeriod;
        final RandomSource random = RandomSource.create(seed);

        for (int o = 0; o < octaves; o++) {
            float[] lattice = new float[period * period];
            for (int i = 0; i < lattice.length; i++) {
                lattice[i] = random.nextFloat();
            }

            for (int y = 0; y < SIZE; y++) {
                // With period 8 and y = 100, fy = 3.125, giving y0 = 3 and ty = smooth(0.125),
                // about 0.043.
                final float fy = y * (float) period / SIZE;
                final int y0 = (int) fy;
                final float ty = smooth(fy - y0);
                // For the last cell (y0 = period - 1) this wraps to row 0, which makes the top and
                // bottom edges match.
                final int y1 = (y0 + 1) % period;

                for (int x = 0; x < SIZE; x++) {
                    final float fx = x * (float) period / SIZE;
                    final int x0 = (int) fx;
                    final float tx = smooth(fx - x0);
                    final int x1 = (x0 + 1) % period;

                    final float a = Mth.lerp(tx, lattice[y0 * period + x0], lattice[y0 * period + x1]);
                    final float b = Mth.lerp(tx, lattice[y1 * period + x0], lattice[y1 * period + x1]);
                    out[y * SIZE + x] += Mth.lerp(ty, a, b) * amplitude;
                }
            }

            amplitude *= 0.5f;
            period *= 2;
        }

        // Rescale the summed octaves to [0, 1]
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : out) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        // The 0.0001 floor avoids division by zero if every sample were equal.
        final float range = Math.max(max - min, 0.0001f);
        for (int i = 0; i < out.length; i++) {
            out[i] = (out[i] - min) / range;
        }
        return out;
    }

    /**
     * Cellular noise over a grid x grid layout with one random feature point per cell, measured in
     * cell units. The gap between the nearest and second-nearest distances is near zero on the
     * borders between cells and larger inside them. Scaling by 1.5 and clamping maps it to [0, 1].
     */
    private static float[] generateVoronoi(int grid, long seed) {
        final RandomSource random = RandomSource.create(seed);
        final float[] px = new float[grid * grid];
        final float[] py = new float[grid * grid];
        for (int i = 0; i < px.length; i++) {
            px[i] = random.nextFloat();
            py[i] = random.nextFloat();
        }

        final float[] out = new float[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            final float fy = y * (float) grid / SIZE;
            final int cy = (int) fy;
            for (int x = 0; x < SIZE; x++) {
                final float fx = x * (float) grid / SIZE;
                final int cx = (int) fx;
                float f1 = Float.MAX_VALUE;
                float f2 = Float.MAX_VALUE;

                // Nearest and second-nearest feature points in the wrapping 3x3 neighbourhood
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        // The cell index wraps, but the position below uses the unwrapped cx + ox,
                        // so distances stay continuous and the pattern tiles across the border.
                        final int gx = Math.floorMod(cx + ox, grid);
                        final int gy = Math.floorMod(cy + oy, grid);
                        final float sx = (cx + ox) + px[gy * grid + gx];
                        final float sy = (cy + oy) + py[gy * grid + gx];
                        final float d = Mth.sqrt((sx - fx) * (sx - fx) + (sy - fy) * (sy - fy));
                        // This keeps the two smallest distances seen, pushing the old nearest down
                        // to second place.
                        if (d < f1) {
                            f2 = f1;
                            f1 = d;
                        } else if (d < f2) {
                            f2 = d;
                        }
                    }
                }

                out[y * SIZE + x] = Mth.clamp((f2 - f1) * 1.5f, 0.0f, 1.0f);
            }
        }
        return out;
    }

    /**
     * Smoothstep 3t² - 2t³ has zero slope at 0 and 1, which hides creases at lattice cells.
     */
    private static float smooth(float t) {
        return t * t * (3.0f - 2.0f * t);
    }
}
