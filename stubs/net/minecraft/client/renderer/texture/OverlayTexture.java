/* Stand-in for Minecraft's overlay texture (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer.texture;

/** The packed "no overlay" coordinates. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
