/* Stand-in for Minecraft's render setup and its builder (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** Pipeline, textures by sampler and the flags a builder gave it. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean lightmap,
                          boolean overlay, OutputTarget outputTarget, boolean sortOnUpload, int bufferSize) {

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean lightmap;
        private boolean overlay;
        private OutputTarget outputTarget;
        private boolean sortOnUpload;
        private int bufferSize = 1536;

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder useLightmap() {
            lightmap = true;
            return this;
        }

        public Builder useOverlay() {
            overlay = true;
            return this;
        }

        public Builder setOutputTarget(OutputTarget target) {
            outputTarget = target;
            return this;
        }

        public Builder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public Builder bufferSize(int size) {
            bufferSize = size;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), lightmap, overlay, outputTarget, sortOnUpload, bufferSize);
        }
    }
}
