/* Stand-in for Blaze3D's render pipeline and its builder (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Keeps the location, colour target state and culling a builder gave it. */
public final class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTargetState;
    private final boolean cull;

    private RenderPipeline(Identifier location, ColorTargetState colorTargetState, boolean cull) {
        this.location = location;
        this.colorTargetState = colorTargetState;
        this.cull = cull;
    }

    /**
     * Only the colour target state of each snippet is taken, so the last snippet wins and any
     * other field a snippet sets is dropped. The real builder merges every field the snippets set,
     * such as shaders, samplers and uniforms.
     */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.colorTargetState = snippet.colorTargetState();
        }
        return builder;
    }

    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.location = location;
        builder.colorTargetState = colorTargetState;
        builder.cull = cull;
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public boolean isCull() {
        return cull;
    }

    /** A shared part of several pipelines. */
    public record Snippet(ColorTargetState colorTargetState) {
    }

    public static final class Builder {
        private Identifier location;
        private ColorTargetState colorTargetState = new ColorTargetState(Optional.empty(), 15);
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, colorTargetState, cull);
        }
    }
}
