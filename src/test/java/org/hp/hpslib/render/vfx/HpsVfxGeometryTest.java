/*
 * Checks the vertex building helpers by writing into a recording VertexConsumer and reading back
 * the positions, colours, UVs, light, overlay and normals it kept. The identity matrix and pose
 * leave positions in model space unless a test translates them. Each test gets a new instance
 * under JUnit's default lifecycle, so the consumer starts empty.
 */
package org.hp.hpslib.render.vfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class HpsVfxGeometryTest {
    final VertexConsumer out = new VertexConsumer();
    final PoseStack.Pose pose = new PoseStack().last();
    final Matrix4f matrix = new Matrix4f();
    /**
     * The origin, used as the centre or as a collapsed corner in several cases.
     */
    static final Vec3 O = new Vec3(0, 0, 0);

    static float[] xyz(VertexConsumer.Vertex v) {
        return new float[]{v.x, v.y, v.z};
    }

    static double radius(VertexConsumer.Vertex v) {
        // Distance from the Y axis in the XZ plane, since rings, discs and ribbons here lie flat.
        return Math.hypot(v.x, v.z);
    }

    @Test
    void ringTelegraphWritesItsQuadsIntoTheConsumer() {
        // Ring at height 1 with inner radius 2, outer radius 3, six segments and start angle 0.
        // Each segment is one quad, so there are 24 vertices.
        HpsVfxGeometry.solidFlatRing(out, matrix, new Vec3(0, 1, 0), 2.0, 3.0, 6, 0.0, 0x40FF0000, 0xC0FF0000);
        assertEquals(24, out.vertices.size());
        for (int q = 0; q < 6; q++) {
            // Every quad holds outer, outer, inner, inner in that order: the first pair has radius
            // 3 and the outer colour, and the second pair has radius 2 and the inner colour.
            List<VertexConsumer.Vertex> quad = out.vertices.subList(q * 4, q * 4 + 4);
            assertEquals(3.0, radius(quad.get(0)), 1e-5);
            assertEquals(0xC0FF0000, quad.get(1).color);
            assertEquals(2.0, radius(quad.get(2)), 1e-5);
            assertEquals(0x40FF0000, quad.get(3).color);
            assertEquals(1f, quad.get(0).y);
        }
        // Start angle 0 places the first vertex on the positive X axis.
        assertArrayEquals(new float[]{3, 1, 0}, xyz(out.vertices.get(0)), 1e-6f);
    }

    @Test
    void colourHelpers() {
        // The given alpha replaces the existing byte, and 0.5 rounds to 0x80. On the next line, 2
        // is clamped to 0xFF.
        assertEquals(0x80FF8000, HpsVfxGeometry.argb(0x12FF8000, 0.5f));
        assertEquals(0xFFFF8000, HpsVfxGeometry.argb(0xFF8000, 2f));
        // By the expected value, the arguments are red, green, blue and then alpha; -1 clamps to
        // zero and 0.5 rounds to 0x80.
        assertEquals(0xFFFF8000, HpsVfxGeometry.argb(1f, 0.5f, -1f, 1f));
        // Every channel and the alpha are scaled by 0.5: 0xFF becomes 0x80 and 0x80 becomes 0x40.
        assertEquals(0x80804000, HpsVfxGeometry.premultiplyArgb(0xFF8000, 0.5f));
        // At t = 0.25, red is 255 * 0.75 = 191.25, or 0xBF, and blue is 63.75, or 0x40. On the
        // next line t = 3 is clamped to 1.
        assertEquals(0xBF0040, HpsVfxGeometry.mixRgb(0xFF0000, 0x0000FF, 0.25f));
        assertEquals(0x0000FF, HpsVfxGeometry.mixRgb(0xFF0000, 0x0000FF, 3f));
    }

    @Test
    void texturedAndSolidQuadVertices() {
        Vec3 a = new Vec3(0, 0, 0), b = new Vec3(1, 0, 0), c = new Vec3(1, 1, 0), d = new Vec3(0, 1, 0);
        // With the last flag true, the quad is written twice, 8 vertices in all, and the second
        // copy runs in reverse order.
        HpsVfxGeometry.texturedQuad(out, pose, a, b, c, d, 0.1f, 0.2f, 0.3f, 0.4f, 0x80FFFFFF, true);
        assertEquals(8, out.vertices.size());
        VertexConsumer.Vertex v = out.vertices.get(2);
        assertArrayEquals(new float[]{1, 1, 0}, xyz(v));
        // Vertex 2 is corner c, carrying the second UV pair (0.3, 0.4), full bright light, no
        // overlay and the given colour.
        assertEquals(List.of(0.3f, 0.4f, HpsVfxGeometry.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, new Vector3f(0, 1, 0), 0x80FFFFFF),
                List.of(v.u, v.v, v.light, v.overlay, v.normal, v.color));
        assertArrayEquals(new float[]{0, 1, 0}, xyz(out.vertices.get(4)), "back face reversed");

        out.vertices.clear();
        // The translation in the matrix is applied to positions, so b at (1, 0, 0) comes out at
        // (1, 5, 0).
        HpsVfxGeometry.solidQuad(out, new Matrix4f().translate(0, 5, 0), a, b, c, d, 0xFF112233);
        assertEquals(4, out.vertices.size());
        assertArrayEquals(new float[]{1, 5, 0}, xyz(out.vertices.get(1)));
        assertEquals(0xFF112233, out.vertices.get(3).color);
    }

    @Test
    void discFansFromCentreToRim() {
        // Eight segments at 4 vertices each give 32. Each segment starts at the centre with the
        // opaque centre colour, and its next two vertices sit on the rim at radius 2 with the
        // transparent rim colour.
        HpsVfxGeometry.solidDisc(out, matrix, O, 2.0, 8, 0xFFFFFFFF, 0x00FFFFFF);
        assertEquals(32, out.vertices.size());
        for (int i = 0; i < 32; i += 4) {
            assertEquals(0, radius(out.vertices.get(i)), 1e-6);
            assertEquals(2, radius(out.vertices.get(i + 1)), 1e-5);
            assertEquals(2, radius(out.vertices.get(i + 2)), 1e-5);
            assertEquals(0x00FFFFFF, out.vertices.get(i + 1).color);
        }
    }

    @Test
    void billboardFacesTheCamera() {
        // Yaw of 90 degrees, then a pitch of 0.4 radians; forward is the local +Z axis after this
        // rotation.
        Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(90)).rotateX(0.4f);
        Vector3f forward = rotation.transform(new Vector3f(0, 0, 1));
        Vec3 center = new Vec3(3, 2, 1);
        HpsVfxGeometry.texturedBillboard(out, pose, rotation, center, 0.5f, 0f, 0xFFFFFFFF);
        assertEquals(4, out.vertices.size());
        for (VertexConsumer.Vertex v : out.vertices) {
            Vector3f offset = new Vector3f(v.x, v.y, v.z).sub(3, 2, 1);
            // Every corner lies in the plane through the centre that is perpendicular to forward.
            assertEquals(0, offset.dot(forward), 1e-5, "in the plane facing the camera");
            // A half size of 0.5 and a rotation of 0 put the corners at sqrt(0.5² + 0.5²) =
            // sqrt(0.5) from the centre.
            assertEquals(Math.sqrt(0.5), offset.length(), 1e-5);
        }
    }

    @Test
    void lightningPointsAreFixedAtTheEndsAndDeterministicPerSeed() {
        Vec3 from = new Vec3(0, 0, 0), to = new Vec3(0, 10, 0);
        // Four segments give five points: the two ends are the very objects passed in, and the
        // same seed gives the same inner points.
        Vec3[] p = HpsVfxGeometry.lightningPoints(from, to, 4, 1.0, 7L);
        Vec3[] same = HpsVfxGeometry.lightningPoints(from, to, 4, 1.0, 7L);
        Vec3[] other = HpsVfxGeometry.lightningPoints(from, to, 4, 1.0, 8L);
        assertEquals(5, p.length);
        assertTrue(p[0] == from && p[4] == to);
        for (int i = 1; i < 4; i++) {
            assertEquals(same[i].toString(), p[i].toString());
            // Inner points keep the even steps along the line, 2.5 apart over 10 units, so all
            // offsets are sideways.
            assertEquals(i * 2.5, p[i].y, 1e-9, "offsets stay in the perpendicular plane");
            // The sideways offset is bounded by sqrt(2) times a sine envelope that is zero at the
            // ends and largest at the middle point.
            assertTrue(Math.hypot(p[i].x, p[i].z) <= Math.sqrt(2) * Math.sin(Math.PI * i / 4) + 1e-9);
        }
        assertNotEquals(p[2].toString(), other[2].toString());
        // Zero segments still return just the two end points.
        assertEquals(2, HpsVfxGeometry.lightningPoints(from, to, 0, 1.0, 7L).length);
    }

    @Test
    void ribbonJoinsPointsAcrossTheViewAndDecalFollowsTheGround() {
        Vec3[] points = {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(4, 0, 0)};
        // Three points make two segments of 4 vertices. The fourth width of 9 is never used, since
        // every vertex sits 0.5 off the line.
        HpsVfxGeometry.solidRibbon(out, matrix, points, new float[]{0.5f, 0.5f, 0.5f, 9f}, new int[]{0xFF000001, 0xFF000002, 0xFF000003}, new Vec3(2, 10, 0));
        assertEquals(8, out.vertices.size());
        for (VertexConsumer.Vertex v : out.vertices) {
            // The camera is above the line, so the width spreads along Z, across the view.
            assertEquals(0.5f, Math.abs(v.z), 1e-6, "spread across the view (camera above)");
            assertEquals(0f, v.y, 1e-6);
        }
        // The first segment's vertices carry point 0's colour twice and then point 1's colour
        // twice.
        assertEquals(List.of(0xFF000001, 0xFF000001, 0xFF000002, 0xFF000002),
                out.vertices.subList(0, 4).stream().map(v -> v.color).toList());

        out.vertices.clear();
        // Radius 1 with 2 divisions per side makes four quads, 16 vertices, each raised to the
        // height function plus the 0.1 offset.
        HpsVfxGeometry.solidTerrainDecal(out, matrix, O, 1.0, 2, 0.1, (x, z) -> x + 2 * z, 0xFFFFFFFF);
        assertEquals(16, out.vertices.size());
        for (VertexConsumer.Vertex v : out.vertices) {
            assertEquals(v.x + 2 * v.z + 0.1, v.y, 1e-5);
        }
    }

    @Test
    void degenerateInputWritesNothing() {
        Vec3 x = new Vec3(1, 0, 0);
        HpsVfxGeometry.solidFlatRing(out, matrix, O, 2.0, 2.0, 6, 0, -1, -1);
        HpsVfxGeometry.solidFlatRing(out, matrix, O, 1.0, 2.0, 2, 0, -1, -1);
        HpsVfxGeometry.solidFlatRing(out, matrix, O, 1.0, 2.0, 6, 0, 0x00FFFFFF, 0x00FFFFFF);
        HpsVfxGeometry.solidDisc(out, matrix, O, 0, 8, -1, -1);
        HpsVfxGeometry.solidQuad(out, matrix, O, x, x, O, 0x00FFFFFF);
        HpsVfxGeometry.texturedQuad(out, pose, O, x, x, O, 0, 0, 1, 1, 0, false);
        HpsVfxGeometry.texturedGroundQuad(out, pose, O, 0, -1);
        HpsVfxGeometry.texturedBillboard(out, pose, new Quaternionf(), O, 0f, 0f, -1);
        HpsVfxGeometry.solidRibbon(out, matrix, new Vec3[]{O}, new float[]{1}, new int[]{-1}, x);
        HpsVfxGeometry.solidRibbon(out, matrix, null, new float[]{1}, new int[]{-1}, x);
        HpsVfxGeometry.solidTerrainDecal(out, matrix, O, 1.0, 0, 0, (a, b) -> 0, -1);
        HpsVfxGeometry.solidTerrainDecal(out, matrix, O, 1.0, 2, 0, null, -1);
        assertFalse(out.vertices.iterator().hasNext());
    }
}
