/*
 * Builds four custom render pipelines from vanilla bases, registers them through NeoForge's
 * RegisterRenderPipelinesEvent on the client, and wraps them in RenderTypes: two memoized per
 * texture and two untextured singletons. The auto helpers ask HpsShaderCompat on every call
 * whether a shader pack is active and, if so, return its vanilla-pipeline types instead. The
 * shaderSafe helpers always delegate to those types. submit then hands whichever type was chosen,
 * with a callback that emits vertices, to the submit-node collector. The pipelines are static
 * fields, so they already exist when the event handler registers them.
 */
package org.hp.hpslib.render.vfx;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.hp.hpslib.Hpslib;

/**
 * Pipeline-backed centralized RenderType registry for HPSlib VFX rendering.
 *
 * <p>The custom pipelines are registered through {@link RegisterRenderPipelinesEvent}.
 */
@EventBusSubscriber(modid = "hpslib", value = Dist.CLIENT)
public final class HpsVfxRenderTypes {

    /**
     * Copies the vanilla eyes pipeline, swaps its blend for LIGHTNING and turns culling off so
     * both faces of a quad are drawn; the hpslib location gives it its own identity at
     * registration.
     */
    private static final RenderPipeline ADDITIVE_GLOW_PIPELINE = RenderPipelines.EYES.toBuilder()
            .withLocation(Identifier.fromNamespaceAndPath("hpslib", "pipeline/vfx_additive_glow"))
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), 7))
            .withCull(false)
            .build();

    /**
     * Keeps the eyes pipeline's culling and changes only the location and the blend, which becomes
     * ADDITIVE.
     */
    private static final RenderPipeline LEGACY_EYES_PIPELINE = RenderPipelines.EYES.toBuilder()
            .withLocation(Identifier.fromNamespaceAndPath("hpslib", "pipeline/vfx_legacy_eyes"))
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), 7))
            .build();

    /**
     * Built from the debug filled snippet rather than the eyes pipeline, and its RenderType binds
     * no texture, so it suits flat-coloured glow geometry.
     */
    private static final RenderPipeline SOLID_ADDITIVE_GLOW_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("hpslib", "pipeline/vfx_solid_additive_glow"))
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), 7))
            .withCull(false)
            .build();

    /**
     * Same base and culling as the solid glow pipeline, but with the TRANSLUCENT blend, so colours
     * mix by alpha instead of adding up.
     */
    private static final RenderPipeline SOLID_TRANSLUCENT_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("hpslib", "pipeline/vfx_solid_translucent"))
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), 7))
            .withCull(false)
            .build();

    /**
     * Memoized per texture identifier, so each distinct texture yields one cached RenderType built
     * on the shared pipeline.
     */
    private static final Function<Identifier, RenderType> ADDITIVE_GLOW =
            Util.memoize(tex -> RenderType.create(
                    "hpslib_vfx_additive_glow",
                    RenderSetup.builder(ADDITIVE_GLOW_PIPELINE)
                            .withTexture("Sampler0", tex)
                            .createRenderSetup()));

    private static final Function<Identifier, RenderType> LEGACY_EYES =
            Util.memoize(tex -> RenderType.create(
                    "hpslib_vfx_legacy_eyes",
                    RenderSetup.builder(LEGACY_EYES_PIPELINE)
                            .withTexture("Sampler0", tex)
                            .createRenderSetup()));

    /**
     * A single instance is enough because no texture varies per call.
     */
    private static final RenderType SOLID_ADDITIVE_GLOW =
            RenderType.create(
                    "hpslib_vfx_solid_additive_glow",
                    RenderSetup.builder(SOLID_ADDITIVE_GLOW_PIPELINE).createRenderSetup());

    /**
     * sortOnUpload orders the translucent geometry before upload so overlapping layers blend
     * correctly; the additive singleton above skips it.
     */
    private static final RenderType SOLID_TRANSLUCENT =
            RenderType.create(
                    "hpslib_vfx_solid_translucent",
                    RenderSetup.builder(SOLID_TRANSLUCENT_PIPELINE)
                            .sortOnUpload()
                            .createRenderSetup());

    private HpsVfxRenderTypes() {}

    /**
     * Run by the event bus through the class-level EventBusSubscriber annotation; every pipeline
     * field above has to be registered here, and adding one means adding a call and updating the
     * count in the log line.
     */
    @SubscribeEvent
    public static void onRegisterPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(ADDITIVE_GLOW_PIPELINE);
        event.registerPipeline(LEGACY_EYES_PIPELINE);
        event.registerPipeline(SOLID_ADDITIVE_GLOW_PIPELINE);
        event.registerPipeline(SOLID_TRANSLUCENT_PIPELINE);
        Hpslib.LOGGER.debug("Registered 4 HPSlib VFX render pipelines");
    }

    /** Memoized pipeline-backed additive glow (lightning blend, no cull). */
    public static RenderType additiveGlow(Identifier texture) {
        return ADDITIVE_GLOW.apply(Objects.requireNonNull(texture, "texture"));
    }

    /** Memoized legacy additive path (additive blend on the eyes pipeline). */
    public static RenderType legacyEyes(Identifier texture) {
        return LEGACY_EYES.apply(Objects.requireNonNull(texture, "texture"));
    }

    /** Emissive translucent entity type that does not affect the outline. */
    public static RenderType translucentEmissive(Identifier texture) {
        return translucentEmissive(texture, false);
    }

    /**
     * Emissive translucent entity type with explicit outline control.
     */
    public static RenderType translucentEmissive(Identifier texture, boolean affectsOutline) {
        // Not memoized in this class; each call delegates to the vanilla RenderTypes factory with
        // the outline flag passed through.
        return RenderTypes.entityTranslucentEmissive(
                Objects.requireNonNull(texture, "texture"), affectsOutline);
    }

    /** Untextured additive glow (lightning blend, no cull). */
    public static RenderType solidAdditiveGlow() {
        return SOLID_ADDITIVE_GLOW;
    }

    /** Untextured translucent surface (translucent blend, no cull). */
    public static RenderType solidTranslucent() {
        return SOLID_TRANSLUCENT;
    }

    // ---- Convenience helpers (auto-dispatch when a shader pack is detected) ----

    /** Uses the shader-compatible type while a shader pack is active, otherwise the custom pipeline. */
    public static RenderType autoAdditiveGlow(Identifier texture) {
        // The shader-pack check runs on every call, so a RenderType a caller keeps stays on the
        // branch chosen when it was fetched, even after the pack state changes.
        return HpsShaderCompat.isShaderPackActive()
                ? HpsShaderCompat.additiveGlow(texture)
                : additiveGlow(texture);
    }

    /** Same as {@link #autoAdditiveGlow} but for the emissive translucent path. */
    public static RenderType autoTranslucentEmissive(Identifier texture) {
        // The non-shader branch goes through the one-argument overload, so the outline flag is
        // always false on this path.
        return HpsShaderCompat.isShaderPackActive()
                ? HpsShaderCompat.translucentEmissive(texture)
                : translucentEmissive(texture);
    }

    /**
     * Always uses the shader-compatible additive type, whether or not a shader pack is active.
     */
    public static RenderType shaderSafeAdditiveGlow(Identifier texture) {
        return HpsShaderCompat.additiveGlow(texture);
    }

    /** Same as {@link #shaderSafeAdditiveGlow} but for the translucent emissive path. */
    public static RenderType shaderSafeTranslucent(Identifier texture) {
        return HpsShaderCompat.translucentEmissive(texture);
    }

    /**
     * Shader-compatible solid-surface render type.
     */
    public static RenderType shaderSafeSolid(Identifier texture) {
        // Unlike the additive and translucent paths, this one has no auto variant here.
        return HpsShaderCompat.solid(texture);
    }

    /**
     * Submits geometry at the given pose stack using the provided render type.
     *
     * @param collector  the submit-node collector
     * @param poseStack  the current pose stack
     * @param renderType the RenderType to render with
     * @param drawer     callback that emits vertices into the consumer
     */
    public static void submit(
            OrderedSubmitNodeCollector collector,
            PoseStack poseStack,
            RenderType renderType,
            BiConsumer<PoseStack.Pose, VertexConsumer> drawer) {
        Objects.requireNonNull(collector, "collector");
        Objects.requireNonNull(poseStack, "poseStack");
        Objects.requireNonNull(renderType, "renderType");
        Objects.requireNonNull(drawer, "drawer");
        // The nulls are rejected first so a bad argument fails in this method rather than inside
        // the collector, and the method reference adapts the BiConsumer to the callback type that
        // submitCustomGeometry expects.
        collector.submitCustomGeometry(poseStack, renderType, drawer::accept);
    }

    // ---- Pipeline accessors ----

    public static RenderPipeline additiveGlowPipeline() {
        // These accessors return the same instances that onRegisterPipelines registers, for
        // callers that build their own RenderSetup on them.
        return ADDITIVE_GLOW_PIPELINE;
    }

    public static RenderPipeline legacyEyesPipeline() {
        return LEGACY_EYES_PIPELINE;
    }

    public static RenderPipeline solidAdditiveGlowPipeline() {
        return SOLID_ADDITIVE_GLOW_PIPELINE;
    }

    public static RenderPipeline solidTranslucentPipeline() {
        return SOLID_TRANSLUCENT_PIPELINE;
    }
}
