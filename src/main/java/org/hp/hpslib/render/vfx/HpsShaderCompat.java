/*
 * Detects, once per class load, whether a shader pack is active: it looks up the IrisApi class
 * through reflection and caches its instance and its isShaderPackInUse method, then invokes that
 * method on each query. Separately, three memoized factories build render types on stock vanilla
 * pipelines (eyes, translucent emissive, entity solid), one RenderType per texture. These serve
 * callers that must draw while a shader pack is in use. The detection and the factories share no
 * state, and each caller picks between them.
 */
package org.hp.hpslib.render.vfx;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Reflection-based bridge to Iris Shaders, plus render types built on vanilla
 * pipelines for use while a shader pack is active.
 */
public final class HpsShaderCompat {

    public static final Identifier WHITE_TEXTURE =
            Identifier.withDefaultNamespace("textures/misc/white.png");

    /**
     * Set only after the reflective lookup has run, whether it succeeded or failed, so the probe
     * happens once. Being volatile, it is written after irisApi and the method, so a reader that
     * sees true also sees those handles.
     */
    private static volatile boolean checked;
    private static volatile Object irisApi;
    private static volatile Method isShaderPackInUse;

    private HpsShaderCompat() {}

    public static boolean isShaderPackActive() {
        // Double-checked locking: the unsynchronized read keeps later calls lock-free, and the
        // second read inside the lock stops two threads that arrive together from both probing.
        if (!checked) {
            synchronized (HpsShaderCompat.class) {
                if (!checked) {
                    try {
                        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                        irisApi = api.getMethod("getInstance").invoke(null);
                        isShaderPackInUse = api.getMethod("isShaderPackInUse");
                    } catch (Throwable ignored) {
                        irisApi = null;
                        isShaderPackInUse = null;
                    } finally {
                        // Placed in finally so the probe is marked done on every path and is never
                        // retried.
                        checked = true;
                    }
                }
            }
        }
        if (irisApi == null || isShaderPackInUse == null) return false;
        try {
            // Invoked on every call rather than cached, so each answer reflects the method's
            // current result; Boolean.TRUE.equals also turns a null or non-Boolean return into
            // false, and any invocation failure yields false as well.
            return Boolean.TRUE.equals(isShaderPackInUse.invoke(irisApi));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Util.memoize returns the same RenderType for equal texture identifiers, so repeated calls
     * with one texture build the type only once.
     */
    private static final Function<Identifier, RenderType> SHADER_ADDITIVE =
            Util.memoize(tex -> RenderType.create(
                    "hpslib_vfx_shader_additive",
                    RenderSetup.builder(RenderPipelines.EYES)
                            .withTexture("Sampler0", tex)
                            .useLightmap()
                            .useOverlay()
                            .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                            .sortOnUpload()
                            .bufferSize(16384)
                            .createRenderSetup()));

    private static final Function<Identifier, RenderType> SHADER_TRANSLUCENT =
            Util.memoize(tex -> RenderType.create(
                    "hpslib_vfx_shader_translucent",
                    RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE)
                            .withTexture("Sampler0", tex)
                            .useLightmap()
                            .useOverlay()
                            .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                            .sortOnUpload()
                            .bufferSize(16384)
                            .createRenderSetup()));

    /**
     * Unlike the other two factories, this one omits sortOnUpload, since opaque solid geometry
     * does not need to be ordered before upload.
     */
    private static final Function<Identifier, RenderType> SHADER_SOLID =
            Util.memoize(tex -> RenderType.create(
                    "hpslib_vfx_shader_solid",
                    RenderSetup.builder(RenderPipelines.ENTITY_SOLID)
                            .withTexture("Sampler0", tex)
                            .useLightmap()
                            .useOverlay()
                            .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                            .bufferSize(16384)
                            .createRenderSetup()));

    /**
     * The null check runs before the cache lookup, so a null texture fails here with a message
     * naming the argument instead of inside the memoized function.
     */
    public static RenderType additiveGlow(Identifier texture) {
        return SHADER_ADDITIVE.apply(Objects.requireNonNull(texture, "texture"));
    }

    public static RenderType translucentEmissive(Identifier texture) {
        return SHADER_TRANSLUCENT.apply(Objects.requireNonNull(texture, "texture"));
    }

    public static RenderType solid(Identifier texture) {
        return SHADER_SOLID.apply(Objects.requireNonNull(texture, "texture"));
    }
}
