/*
 * Checks the VFX render types: the four pipelines posted through the registration event, render
 * types cached per texture, the switch made when IrisApi reports a shader pack, and submit, which
 * hands geometry to the collector's buffers with the pose stack already applied.
 * IrisApi.shaderPackInUse is a static test flag, so it is reset after each test.
 */
package org.hp.hpslib.render.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.hp.hpslib.TestHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HpsVfxRenderTypesTest {
    static final Identifier TEX = Identifier.fromNamespaceAndPath("test", "glow");

    @AfterEach
    void tearDown() {
        // Without this reset, a test that turned on the shader pack flag would change the auto
        // types returned in later tests.
        IrisApi.shaderPackInUse = false;
    }

    @Test
    void pipelinesAreRegisteredWithTheirBlendsAndCulling() {
        // The posted event is returned, and its list keeps the pipelines in registration order.
        List<RenderPipeline> registered = TestHost.post(new RegisterRenderPipelinesEvent()).pipelines;
        assertEquals(List.of(HpsVfxRenderTypes.additiveGlowPipeline(), HpsVfxRenderTypes.legacyEyesPipeline(),
                HpsVfxRenderTypes.solidAdditiveGlowPipeline(), HpsVfxRenderTypes.solidTranslucentPipeline()), registered);
        // Summarises each pipeline as its location, its blend function name or "-" when there is
        // none, its write mask and its culling flag.
        List<String> summary = registered.stream().map(p -> p.getLocation() + " "
                + p.getColorTargetState().blendFunction().map(BlendFunction::name).orElse("-") + " " + p.getColorTargetState().writeMask()
                + " cull=" + p.isCull()).toList();
        assertEquals(List.of(
                "hpslib:pipeline/vfx_additive_glow lightning 7 cull=false",
                "hpslib:pipeline/vfx_legacy_eyes additive 7 cull=true",
                "hpslib:pipeline/vfx_solid_additive_glow lightning 7 cull=false",
                "hpslib:pipeline/vfx_solid_translucent translucent 7 cull=false"), summary);
    }

    @Test
    void factoriesMemoizePerTexture() {
        RenderType glow = HpsVfxRenderTypes.additiveGlow(TEX);
        // A new but equal identifier returns the same type, so the cache compares identifiers by
        // value.
        assertSame(glow, HpsVfxRenderTypes.additiveGlow(Identifier.fromNamespaceAndPath("test", "glow")));
        assertNotSame(glow, HpsVfxRenderTypes.additiveGlow(HpsShaderCompat.WHITE_TEXTURE));
        assertEquals(TEX, glow.setup().textures().get("Sampler0"));
        assertSame(HpsVfxRenderTypes.additiveGlowPipeline(), glow.setup().pipeline());
        assertSame(HpsVfxRenderTypes.legacyEyes(TEX), HpsVfxRenderTypes.legacyEyes(TEX));
        assertTrue(HpsVfxRenderTypes.solidTranslucent().setup().sortOnUpload());
        // shaderSafeSolid returns the very object that HpsShaderCompat.solid gives for the same
        // texture.
        assertSame(HpsShaderCompat.solid(TEX), HpsVfxRenderTypes.shaderSafeSolid(TEX));
        assertThrows(NullPointerException.class, () -> HpsVfxRenderTypes.additiveGlow(null));
    }

    @Test
    void shaderPackDetectionFollowsIrisAndAutoTypesSwitch() {
        assertFalse(HpsShaderCompat.isShaderPackActive());
        // With no shader pack, the auto factories return the same cached plain types.
        assertSame(HpsVfxRenderTypes.additiveGlow(TEX), HpsVfxRenderTypes.autoAdditiveGlow(TEX));
        assertSame(HpsVfxRenderTypes.translucentEmissive(TEX), HpsVfxRenderTypes.autoTranslucentEmissive(TEX));

        IrisApi.shaderPackInUse = true;
        assertTrue(HpsShaderCompat.isShaderPackActive());
        RenderType shaderGlow = HpsVfxRenderTypes.autoAdditiveGlow(TEX);
        // With a pack active, the shader variant has its own name, turns on lightmap and overlay,
        // and asks for a 16384 buffer.
        assertEquals("hpslib_vfx_shader_additive", shaderGlow.name());
        assertTrue(shaderGlow.setup().lightmap() && shaderGlow.setup().overlay());
        assertEquals(16384, shaderGlow.setup().bufferSize());
        assertEquals("hpslib_vfx_shader_translucent", HpsVfxRenderTypes.autoTranslucentEmissive(TEX).name());
    }

    @Test
    void submitHandsGeometryToTheCollectorAndRejectsNulls() {
        OrderedSubmitNodeCollector collector = new OrderedSubmitNodeCollector();
        PoseStack poseStack = new PoseStack();
        // This translation must reach the vertex, so (1, 1, 1) is written as (2, 3, 4).
        poseStack.translate(1, 2, 3);
        RenderType type = HpsVfxRenderTypes.solidAdditiveGlow();
        HpsVfxRenderTypes.submit(collector, poseStack, type, (pose, consumer) ->
                HpsVfxGeometry.solidVertex(consumer, pose.pose(), 1, 1, 1, 0xFF00FF00));
        // The vertex is looked up in the buffer that the collector keeps for this render type.
        var vertex = collector.buffers.getBuffer(type).vertices.get(0);
        assertEquals(List.of(2f, 3f, 4f, 0xFF00FF00), List.of(vertex.x, vertex.y, vertex.z, vertex.color));
        assertThrows(NullPointerException.class, () -> HpsVfxRenderTypes.submit(null, poseStack, type, (p, c) -> { }));
        assertThrows(NullPointerException.class, () -> HpsVfxRenderTypes.submit(collector, poseStack, type, null));
    }
}
