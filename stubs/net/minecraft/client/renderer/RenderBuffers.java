/* Stand-in for Minecraft's render buffers (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer;

/** Holds the shared buffer source. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
