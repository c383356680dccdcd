/* Stand-in for NeoForge's pipeline registration event (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.neoforged.bus.api.Event;

/** Keeps the pipelines registered through it. */
public class RegisterRenderPipelinesEvent extends Event {
    public final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }
}
