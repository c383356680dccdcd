/* Stand-in for Minecraft's built-in render pipelines (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer;

import java.util.Optional;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The pipelines and snippet the code builds on. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET =
            new RenderPipeline.Snippet(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), 15));
    public static final RenderPipeline EYES = pipeline("eyes", BlendFunction.ADDITIVE);
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = pipeline("entity_translucent_emissive", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline ENTITY_SOLID = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_solid")).build();
    public static final RenderPipeline GUI_TEXTURED = pipeline("gui_textured", BlendFunction.TRANSLUCENT);

    private RenderPipelines() {
    }

    /**
     * These pipelines carry only a location and a blend mode. The real built-in pipelines also
     * define shaders, a vertex format, samplers and uniforms.
     */
    private static RenderPipeline pipeline(String name, BlendFunction blend) {
        return RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withColorTargetState(new ColorTargetState(Optional.of(blend), 15))
                .build();
    }
}
