/* Stand-in for Minecraft's built-in render type factories (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer.rendertype;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** The vanilla emissive entity type, one per texture. */
public final class RenderTypes {
    private static final Function<Identifier, RenderType> ENTITY_TRANSLUCENT_EMISSIVE =
            Util.memoize(texture -> RenderType.create("entity_translucent_emissive",
                    RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE)
                            .withTexture("Sampler0", texture)
                            .useOverlay()
                            .sortOnUpload()
                            .createRenderSetup()));

    private RenderTypes() {
    }

    public static RenderType entityTranslucentEmissive(Identifier texture, boolean affectsOutline) {
        return ENTITY_TRANSLUCENT_EMISSIVE.apply(texture);
    }
}
