/* Stand-in for Blaze3D's vertex consumer (host stub for building and testing hpslib; not the game's code). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keeps every vertex written, its position already multiplied by the pose or matrix. */
public class VertexConsumer {
    public final List<Vertex> vertices = new ArrayList<>();

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    public VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(new Vector3f(x, y, z));
        vertices.add(new Vertex(p.x, p.y, p.z));
        return this;
    }

    public VertexConsumer setColor(int argb) {
        current().color = argb;
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        current().overlay = overlay;
        return this;
    }

    public VertexConsumer setLight(int light) {
        current().light = light;
        return this;
    }

    /**
     * The pose argument is ignored and the normal is stored as given. The real vertex consumer
     * transforms the normal by the pose's normal matrix.
     */
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        current().normal = new Vector3f(x, y, z);
        return this;
    }

    private Vertex current() {
        return vertices.get(vertices.size() - 1);
    }

    /** One written vertex. */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int color;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public Vector3f normal;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
