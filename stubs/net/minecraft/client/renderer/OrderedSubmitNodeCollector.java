/* Stand-in for Minecraft's submit node collector (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Runs each custom geometry callback at once into a consumer of its render type. */
public class OrderedSubmitNodeCollector {
    public final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), buffers.getBuffer(renderType));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
