/*
 * Writes VFX geometry straight into a VertexConsumer and keeps no state between calls apart from
 * three constant axis vectors. Two parallel families exist: textured methods funnel through
 * texturedVertex with a Pose, UVs, fixed light and a fixed up normal, while solid methods funnel
 * through solidVertex with a Matrix4f and only position and colour. Every shape is emitted as
 * groups of four vertices, one quad per group, and triangles are written as quads that repeat one
 * vertex. Shapes built around an arbitrary axis get their frame from perpendicularUnit or
 * perpendicularBasis, ribbons share ribbonTangent, terrain decals share sampleTerrainGrid, and
 * fades go through scaleAlpha and lerpArgb. Most methods return early and write nothing when a
 * size, segment count or colour would make the shape degenerate or fully transparent.
 */
package org.hp.hpslib.render.vfx;

import com.mojang.blaze3d.vertex.PoseStack.Pose;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Pure static geometry helpers for VFX primitives (ARGB colours, textured quads, solid meshes,
 * rings, discs, billboards, beams, and walls).
 */
public final class HpsVfxGeometry {
   /**
    * Packed light value that texturedVertex writes as the light of every textured vertex.
    */
   public static final int FULL_BRIGHT = 15728880;

   /**
    * Unit axes reused as fallback directions and as the horizontal frame that flat rings and
    * dashes sweep through.
    */
   private static final Vec3 AXIS_X = new Vec3(1.0, 0.0, 0.0);
   private static final Vec3 AXIS_Y = new Vec3(0.0, 1.0, 0.0);
   private static final Vec3 AXIS_Z = new Vec3(0.0, 0.0, 1.0);

   private HpsVfxGeometry() {
   }

   /**
    * Puts a 0..1 alpha onto an RGB int. The alpha is rounded and clamped to a byte, and any top
    * byte already in rgb is masked off by the low-24-bit mask. Example: argb(0xFF8000, 0.5f) gives
    * alpha round(127.5) = 128, so the result is 0x80FF8000. An alpha of 2.0 clamps to 255.
    */
   public static int argb(int rgb, float alpha) {
      int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
      return a << 24 | rgb & 0xFFFFFF;
   }

   /**
    * Scales each 0..1 channel to 0..255, then rounds and clamps it on its own, so out-of-range
    * floats saturate instead of spilling into the neighbouring byte. Example: (1, 0.5, 0, 1) gives
    * r 255, g 128, b 0 and a 255, which packs to 0xFFFF8000.
    */
   public static int argb(float red, float green, float blue, float alpha) {
      int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
      int r = Mth.clamp(Math.round(red * 255.0F), 0, 255);
      int g = Mth.clamp(Math.round(green * 255.0F), 0, 255);
      int b = Mth.clamp(Math.round(blue * 255.0F), 0, 255);
      return a << 24 | r << 16 | g << 8 | b;
   }

   /**
    * Multiplies every RGB byte by the clamped alpha and also stores that alpha, so the colour
    * bytes already carry the alpha factor. Example: rgb 0xFF8000 with alpha 0.5 gives a 128, r
    * 128, g 64 and b 0, which packs to 0x80804000.
    */
   public static int premultiplyArgb(int rgb, float alpha) {
      float k = Mth.clamp(alpha, 0.0F, 1.0F);
      int a = Math.round(k * 255.0F);
      int r = Math.round((rgb >>> 16 & 255) * k);
      int g = Math.round((rgb >>> 8 & 255) * k);
      int b = Math.round((rgb & 255) * k);
      return a << 24 | r << 16 | g << 8 | b;
   }

   /**
    * Mixes each channel linearly with t clamped to 0..1. The result carries no alpha byte, because
    * the top byte is left at zero. Example: mixing 0xFF0000 and 0x0000FF at t 0.25 gives r
    * round(191.25) = 191 and b round(63.75) = 64.
    */
   public static int mixRgb(int rgbA, int rgbB, float t) {
      float k = Mth.clamp(t, 0.0F, 1.0F);
      int r = Math.round(Mth.lerp(k, rgbA >>> 16 & 255, rgbB >>> 16 & 255));
      int g = Math.round(Mth.lerp(k, rgbA >>> 8 & 255, rgbB >>> 8 & 255));
      int b = Math.round(Mth.lerp(k, rgbA & 255, rgbB & 255));
      return r << 16 | g << 8 | b;
   }

   /**
    * Writes one vertex with fixed full-bright light, no overlay, and a constant up normal
    * transformed by the pose, whatever way the quad actually faces. Every textured shape in this
    * class passes through here, so changing the light or normal here changes all of them at once.
    */
   public static void texturedVertex(VertexConsumer consumer, Pose pose, double x, double y, double z, float u, float v, int argb) {
      consumer.addVertex(pose, (float)x, (float)y, (float)z)
         .setColor(argb)
         .setUv(u, v)
         .setOverlay(OverlayTexture.NO_OVERLAY)
         .setLight(FULL_BRIGHT)
         .setNormal(pose, 0.0F, 1.0F, 0.0F);
   }

   /**
    * The vertices a, b, c and d map in order to the UV corners (u0,v0), (u1,v0), (u1,v1) and
    * (u0,v1). The quad is skipped only when argb is exactly 0. A colour with zero alpha but
    * non-zero RGB still emits four vertices, whereas the solid methods test the alpha byte
    * instead.
    */
   public static void texturedQuad(VertexConsumer consumer, Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb, boolean doubleSided) {
      if (argb != 0) {
         texturedVertex(consumer, pose, a.x, a.y, a.z, u0, v0, argb);
         texturedVertex(consumer, pose, b.x, b.y, b.z, u1, v0, argb);
         texturedVertex(consumer, pose, c.x, c.y, c.z, u1, v1, argb);
         texturedVertex(consumer, pose, d.x, d.y, d.z, u0, v1, argb);
         // The back face repeats the same four vertices in reverse order, so the opposite winding
         // is also present and the quad still shows from behind when face culling is on.
         if (doubleSided) {
            texturedVertex(consumer, pose, d.x, d.y, d.z, u0, v1, argb);
            texturedVertex(consumer, pose, c.x, c.y, c.z, u1, v1, argb);
            texturedVertex(consumer, pose, b.x, b.y, b.z, u1, v0, argb);
            texturedVertex(consumer, pose, a.x, a.y, a.z, u0, v0, argb);
         }
      }
   }

   /**
    * Uses the same UV layout as texturedQuad, but a and b (the v0 edge) take topArgb while c and d
    * (the v1 edge) take bottomArgb, so colour ramps across the quad. The ring, cylinder, tube,
    * cross-ribbon and dome helpers all depend on this edge-to-colour assignment.
    */
   public static void texturedGradientQuad(
      VertexConsumer consumer,
      Pose pose,
      Vec3 a,
      Vec3 b,
      Vec3 c,
      Vec3 d,
      float u0,
      float v0,
      float u1,
      float v1,
      int topArgb,
      int bottomArgb,
      boolean doubleSided
   ) {
      // The quad is drawn when either colour is non-zero, so a fully zero colour at one end still
      // produces a fade toward it.
      if (topArgb != 0 || bottomArgb != 0) {
         texturedVertex(consumer, pose, a.x, a.y, a.z, u0, v0, topArgb);
         texturedVertex(consumer, pose, b.x, b.y, b.z, u1, v0, topArgb);
         texturedVertex(consumer, pose, c.x, c.y, c.z, u1, v1, bottomArgb);
         texturedVertex(consumer, pose, d.x, d.y, d.z, u0, v1, bottomArgb);
         // The reversed copy keeps each vertex's own colour, so the gradient matches on both
         // faces.
         if (doubleSided) {
            texturedVertex(consumer, pose, d.x, d.y, d.z, u0, v1, bottomArgb);
            texturedVertex(consumer, pose, c.x, c.y, c.z, u1, v1, bottomArgb);
            texturedVertex(consumer, pose, b.x, b.y, b.z, u1, v0, topArgb);
            texturedVertex(consumer, pose, a.x, a.y, a.z, u0, v0, topArgb);
         }
      }
   }

   /**
    * Convenience overload that maps the whole 0..1 texture onto the square.
    */
   public static void texturedGroundQuad(VertexConsumer consumer, Pose pose, Vec3 center, double radius, int argb) {
      texturedGroundQuad(consumer, pose, center, radius, 0.0F, 0.0F, 1.0F, 1.0F, argb);
   }

   /**
    * Lays a horizontal square of side 2*radius centred on center at the height center.y. The
    * corners run -X-Z, +X-Z, +X+Z and then -X+Z. Example: radius 1.5 gives a 3 by 3 square. The
    * square is always single-sided.
    */
   public static void texturedGroundQuad(VertexConsumer consumer, Pose pose, Vec3 center, double radius, float u0, float v0, float u1, float v1, int argb) {
      if (!(radius <= 1.0E-6) && argb != 0) {
         Vec3 a = center.add(-radius, 0.0, -radius);
         Vec3 b = center.add(radius, 0.0, -radius);
         Vec3 c = center.add(radius, 0.0, radius);
         Vec3 d = center.add(-radius, 0.0, radius);
         texturedQuad(consumer, pose, a, b, c, d, u0, v0, u1, v1, argb, false);
      }
   }

   /**
    * Builds an annulus in the XZ plane from segments sectors, each a gradient quad running from
    * the outer edge (outerArgb) to the inner edge (innerArgb). innerLift raises only the inner
    * edge, so a non-zero value turns the flat ring into a shallow cone. Every sector uses the full
    * UV rectangle, so the texture repeats once per sector rather than wrapping once around the
    * ring.
    */
   public static void texturedRing(
      VertexConsumer consumer,
      Pose pose,
      Vec3 center,
      double innerRadius,
      double outerRadius,
      double innerLift,
      int segments,
      float u0,
      float v0,
      float u1,
      float v1,
      int innerArgb,
      int outerArgb
   ) {
      // A negative inner radius is treated as 0, which collapses the inner edge to the centre and
      // gives a filled disc.
      double inner = Math.max(0.0, innerRadius);
      if (segments < 3 || outerRadius <= inner + 1.0E-6 || innerArgb == 0 && outerArgb == 0) {
         return;
      }

      // Example: segments 4 gives a step of π/2, so the sectors span 0..90°, 90..180° and so on,
      // measured from +X toward +Z.
      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         double c0 = Math.cos(a0);
         double s0 = Math.sin(a0);
         double c1 = Math.cos(a1);
         double s1 = Math.sin(a1);
         Vec3 o0 = center.add(c0 * outerRadius, 0.0, s0 * outerRadius);
         Vec3 o1 = center.add(c1 * outerRadius, 0.0, s1 * outerRadius);
         Vec3 i1 = center.add(c1 * inner, innerLift, s1 * inner);
         Vec3 i0 = center.add(c0 * inner, innerLift, s0 * inner);
         // The outer edge is passed first as the top-colour edge and the inner edge second,
         // matching the top/bottom order of texturedGradientQuad.
         texturedGradientQuad(consumer, pose, o0, o1, i1, i0, u0, v0, u1, v1, outerArgb, innerArgb, false);
      }
   }

   /**
    * Builds the side wall of a frustum around the vertical line through center, from center.y up
    * to center.y + height; a negative height builds downward. Each segment takes u from
    * i*uRepeat/segments to (i+1)*uRepeat/segments, so the texture wraps uRepeat times around.
    * Example: uRepeat 2 with 8 segments gives a uStep of 0.25.
    */
   public static void texturedCylinderWall(
      VertexConsumer consumer,
      Pose pose,
      Vec3 center,
      double bottomRadius,
      double topRadius,
      double height,
      int segments,
      float uRepeat,
      float vTop,
      float vBottom,
      int bottomArgb,
      int topArgb
   ) {
      // One radius may be zero, which gives a cone, but not both. Height is tested by magnitude,
      // so only a near-zero height is rejected.
      if (segments < 3
         || Math.abs(height) <= 1.0E-6
         || bottomRadius <= 1.0E-6 && topRadius <= 1.0E-6
         || bottomArgb == 0 && topArgb == 0) {
         return;
      }

      double step = (Math.PI * 2) / segments;
      float uStep = uRepeat / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         double c0 = Math.cos(a0);
         double s0 = Math.sin(a0);
         double c1 = Math.cos(a1);
         double s1 = Math.sin(a1);
         Vec3 t0 = center.add(c0 * topRadius, height, s0 * topRadius);
         Vec3 t1 = center.add(c1 * topRadius, height, s1 * topRadius);
         Vec3 b1 = center.add(c1 * bottomRadius, 0.0, s1 * bottomRadius);
         Vec3 b0 = center.add(c0 * bottomRadius, 0.0, s0 * bottomRadius);
         float u0 = i * uStep;
         float u1 = (i + 1) * uStep;
         // The top edge t0,t1 takes vTop and topArgb, and the bottom edge b1,b0 takes vBottom and
         // bottomArgb.
         texturedGradientQuad(consumer, pose, t0, t1, b1, b0, u0, vTop, u1, vBottom, topArgb, bottomArgb, false);
      }
   }

   /**
    * Builds a tube between two arbitrary points. It makes an orthonormal frame around the from→to
    * axis, then sweeps a circle of startRadius at from and a circle of endRadius at to. u wraps
    * uRepeat times around the tube, and v runs from vStart at from to vEnd at to.
    */
   public static void texturedBeamTube(
      VertexConsumer consumer,
      Pose pose,
      Vec3 from,
      Vec3 to,
      double startRadius,
      double endRadius,
      int segments,
      float uRepeat,
      float vStart,
      float vEnd,
      int startArgb,
      int endArgb
   ) {
      Vec3 v = to.subtract(from);
      // A squared length below 1e-8 means from and to coincide, so there is no axis to normalise.
      if (segments < 3 || v.lengthSqr() < 1.0E-8 || startRadius <= 1.0E-6 && endRadius <= 1.0E-6 || startArgb == 0 && endArgb == 0) {
         return;
      }

      Vec3 axis = v.normalize();
      // right is perpendicular to the axis, and up = right×axis completes the frame, so cos and
      // sin of the angle trace a circle perpendicular to the beam.
      Vec3 right = perpendicularUnit(axis);
      Vec3 up = right.cross(axis).normalize();
      double step = (Math.PI * 2) / segments;
      float uStep = uRepeat / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         Vec3 dir0 = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
         Vec3 dir1 = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
         Vec3 s0 = from.add(dir0.scale(startRadius));
         Vec3 s1 = from.add(dir1.scale(startRadius));
         Vec3 e1 = to.add(dir1.scale(endRadius));
         Vec3 e0 = to.add(dir0.scale(endRadius));
         float u0 = i * uStep;
         float u1 = (i + 1) * uStep;
         texturedGradientQuad(consumer, pose, s0, s1, e1, e0, u0, vStart, u1, vEnd, startArgb, endArgb, false);
      }
   }

   /**
    * Builds two quads that cross at right angles along the segment, each 2*halfWidth wide, so the
    * ribbon keeps a visible width from any viewing angle around its axis. Both quads share the UV
    * rectangle and the start→end colour ramp.
    */
   public static void texturedCrossRibbon(
      VertexConsumer consumer, Pose pose, Vec3 from, Vec3 to, double halfWidth, float u0, float v0, float u1, float v1, int startArgb, int endArgb
   ) {
      Vec3 v = to.subtract(from);
      if (halfWidth <= 1.0E-6 || v.lengthSqr() < 1.0E-8 || startArgb == 0 && endArgb == 0) {
         return;
      }

      Vec3 axis = v.normalize();
      Vec3 first = perpendicularUnit(axis).scale(halfWidth);
      // axis×first is perpendicular to both the axis and the first quad's offset, which places the
      // second quad a quarter turn around the axis.
      Vec3 second = axis.cross(first).normalize().scale(halfWidth);
      texturedGradientQuad(consumer, pose, from.subtract(first), from.add(first), to.add(first), to.subtract(first), u0, v0, u1, v1, startArgb, endArgb, false);
      texturedGradientQuad(consumer, pose, from.subtract(second), from.add(second), to.add(second), to.subtract(second), u0, v0, u1, v1, startArgb, endArgb, false);
   }

   /**
    * Square billboard with the full 0..1 UV range and no back face.
    */
   public static void texturedBillboard(VertexConsumer consumer, Pose pose, Quaternionfc cameraOrientation, Vec3 center, float halfSize, float rollRadians, int argb) {
      texturedBillboard(consumer, pose, cameraOrientation, center, halfSize, halfSize, rollRadians, 0.0F, 0.0F, 1.0F, 1.0F, argb, false);
   }

   /**
    * Camera-facing quad. The local offsets (±halfWidth, ±halfHeight, 0) are rotated by the camera
    * orientation plus roll and then added to center. The corner at local (+halfWidth, +halfHeight)
    * gets (u0,v0), and the corner at (-halfWidth, -halfHeight) gets (u1,v1).
    */
   public static void texturedBillboard(
      VertexConsumer consumer,
      Pose pose,
      Quaternionfc cameraOrientation,
      Vec3 center,
      float halfWidth,
      float halfHeight,
      float rollRadians,
      float u0,
      float v0,
      float u1,
      float v1,
      int argb,
      boolean doubleSided
   ) {
      if (halfWidth <= 1.0E-6F || halfHeight <= 1.0E-6F || argb == 0) {
         return;
      }

      // The orientation is copied into a new Quaternionf because rotateZ changes its receiver,
      // while Quaternionfc offers only read access.
      Quaternionf rot = new Quaternionf(cameraOrientation);
      // Roll is applied after the camera rotation, in the quad's local frame, so it spins the quad
      // within its own plane.
      if (rollRadians != 0.0F) {
         rot.rotateZ(rollRadians);
      }

      Vector3f tl = new Vector3f(halfWidth, halfHeight, 0.0F).rotate(rot);
      Vector3f bl = new Vector3f(halfWidth, -halfHeight, 0.0F).rotate(rot);
      Vector3f br = new Vector3f(-halfWidth, -halfHeight, 0.0F).rotate(rot);
      Vector3f tr = new Vector3f(-halfWidth, halfHeight, 0.0F).rotate(rot);
      Vec3 pTl = center.add(tl.x(), tl.y(), tl.z());
      Vec3 pBl = center.add(bl.x(), bl.y(), bl.z());
      Vec3 pBr = center.add(br.x(), br.y(), br.z());
      Vec3 pTr = center.add(tr.x(), tr.y(), tr.z());
      texturedVertex(consumer, pose, pTl.x, pTl.y, pTl.z, u0, v0, argb);
      texturedVertex(consumer, pose, pBl.x, pBl.y, pBl.z, u0, v1, argb);
      texturedVertex(consumer, pose, pBr.x, pBr.y, pBr.z, u1, v1, argb);
      texturedVertex(consumer, pose, pTr.x, pTr.y, pTr.z, u1, v0, argb);
      if (doubleSided) {
         texturedVertex(consumer, pose, pTr.x, pTr.y, pTr.z, u1, v0, argb);
         texturedVertex(consumer, pose, pBr.x, pBr.y, pBr.z, u1, v1, argb);
         texturedVertex(consumer, pose, pBl.x, pBl.y, pBl.z, u0, v1, argb);
         texturedVertex(consumer, pose, pTl.x, pTl.y, pTl.z, u0, v0, argb);
      }
   }

   /**
    * Writes only position and colour; this class never gives solid vertices any UV, light or
    * normal.
    */
   public static void solidVertex(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z, int argb) {
      consumer.addVertex(matrix, (float)x, (float)y, (float)z).setColor(argb);
   }

   /**
    * Skips the quad when the alpha byte is zero, whatever the RGB. The corners are written in
    * argument order.
    */
   public static void solidQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
      if (argb >>> 24 != 0) {
         solidVertex(consumer, matrix, a.x, a.y, a.z, argb);
         solidVertex(consumer, matrix, b.x, b.y, b.z, argb);
         solidVertex(consumer, matrix, c.x, c.y, c.z, argb);
         solidVertex(consumer, matrix, d.x, d.y, d.z, argb);
      }
   }

   /**
    * a and b take topArgb while c and d take bottomArgb. The quad is written when either alpha
    * byte is non-zero, and it is single-sided.
    */
   public static void solidGradientQuad(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int topArgb, int bottomArgb) {
      if (topArgb >>> 24 != 0 || bottomArgb >>> 24 != 0) {
         solidVertex(consumer, matrix, a.x, a.y, a.z, topArgb);
         solidVertex(consumer, matrix, b.x, b.y, b.z, topArgb);
         solidVertex(consumer, matrix, c.x, c.y, c.z, bottomArgb);
         solidVertex(consumer, matrix, d.x, d.y, d.z, bottomArgb);
      }
   }

   /**
    * Flat annulus in the XZ plane, like texturedRing without lift, with phaseRadians rotating
    * every sector boundary. Example: segments 6 with phase π/6 moves the first boundary from +X to
    * 30°.
    */
   public static void solidFlatRing(
      VertexConsumer consumer, Matrix4f matrix, Vec3 center, double innerRadius, double outerRadius, int segments, double phaseRadians, int innerArgb, int outerArgb
   ) {
      double inner = Math.max(0.0, innerRadius);
      if (segments < 3 || outerRadius <= inner + 1.0E-6 || innerArgb >>> 24 == 0 && outerArgb >>> 24 == 0) {
         return;
      }

      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step + phaseRadians;
         double a1 = (i + 1) * step + phaseRadians;
         // Direction in the XZ plane built from the fixed axes: cos goes along X and sin along Z.
         Vec3 d0 = AXIS_X.scale(Math.cos(a0)).add(AXIS_Z.scale(Math.sin(a0)));
         Vec3 d1 = AXIS_X.scale(Math.cos(a1)).add(AXIS_Z.scale(Math.sin(a1)));
         solidGradientQuad(
            consumer,
            matrix,
            center.add(d0.scale(outerRadius)),
            center.add(d1.scale(outerRadius)),
            center.add(d1.scale(inner)),
            center.add(d0.scale(inner)),
            outerArgb,
            innerArgb
         );
      }
   }

   /**
    * Splits the ring into dashes equal slots, and each dash fills the duty fraction of its slot
    * from the slot's start angle. Example: 8 dashes at duty 0.5 give 45° slots with 22.5° dashes
    * and 22.5° gaps. Duty is clamped to 0.01..1, so a dash never vanishes and never runs into the
    * next slot. Each dash is one quad, so a long dash is a flat chord rather than an arc.
    */
   public static void solidDashedRing(
      VertexConsumer consumer, Matrix4f matrix, Vec3 center, double innerRadius, double outerRadius, int dashes, float dashDutyRatio, double phaseRadians, int argb
   ) {
      double inner = Math.max(0.0, innerRadius);
      float duty = Mth.clamp(dashDutyRatio, 0.01F, 1.0F);
      // A single dash is allowed, unlike the three-segment minimum of the full rings.
      if (dashes < 1 || outerRadius <= inner + 1.0E-6 || argb >>> 24 == 0) {
         return;
      }

      double step = (Math.PI * 2) / dashes;

      for (int i = 0; i < dashes; i++) {
         double a0 = i * step + phaseRadians;
         double a1 = a0 + step * duty;
         Vec3 d0 = AXIS_X.scale(Math.cos(a0)).add(AXIS_Z.scale(Math.sin(a0)));
         Vec3 d1 = AXIS_X.scale(Math.cos(a1)).add(AXIS_Z.scale(Math.sin(a1)));
         // Corners go inner→outer at a0, then outer→inner at a1. This is the same winding as
         // solidFlatRing, just starting one corner earlier.
         solidQuad(
            consumer,
            matrix,
            center.add(d0.scale(inner)),
            center.add(d0.scale(outerRadius)),
            center.add(d1.scale(outerRadius)),
            center.add(d1.scale(inner)),
            argb
         );
      }
   }

   /**
    * Builds a disc as a fan of segments triangles from center to the rim, ramping from the centre
    * colour to the edge colour. Each triangle is written as the quad center, e0, e1, center,
    * repeating the centre so that a four-vertex group draws a triangle.
    */
   public static void solidDisc(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius, int segments, int centerArgb, int edgeArgb) {
      if (segments < 3 || radius <= 1.0E-6 || centerArgb >>> 24 == 0 && edgeArgb >>> 24 == 0) {
         return;
      }

      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         Vec3 e0 = center.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
         Vec3 e1 = center.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
         solidVertex(consumer, matrix, center.x, center.y, center.z, centerArgb);
         solidVertex(consumer, matrix, e0.x, e0.y, e0.z, edgeArgb);
         solidVertex(consumer, matrix, e1.x, e1.y, e1.z, edgeArgb);
         solidVertex(consumer, matrix, center.x, center.y, center.z, centerArgb);
      }
   }

   public static void solidCylinderWall(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 center,
      double bottomRadius,
      double topRadius,
      double height,
      int segments,
      int bottomArgb,
      int topArgb
   ) {
      // A radius of zero at one end is accepted and gives a cone. Height is tested by magnitude,
      // so walls may extend below center.
      if (segments < 3
         || Math.abs(height) <= 1.0E-6
         || bottomRadius <= 1.0E-6 && topRadius <= 1.0E-6
         || bottomArgb >>> 24 == 0 && topArgb >>> 24 == 0) {
         return;
      }

      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         double c0 = Math.cos(a0);
         double s0 = Math.sin(a0);
         double c1 = Math.cos(a1);
         double s1 = Math.sin(a1);
         // The top edge is passed first with topArgb, matching the top/bottom colour order of
         // solidGradientQuad.
         solidGradientQuad(
            consumer,
            matrix,
            center.add(c0 * topRadius, height, s0 * topRadius),
            center.add(c1 * topRadius, height, s1 * topRadius),
            center.add(c1 * bottomRadius, 0.0, s1 * bottomRadius),
            center.add(c0 * bottomRadius, 0.0, s0 * bottomRadius),
            topArgb,
            bottomArgb
         );
      }
   }

   /**
    * Colour-only counterpart of texturedBeamTube, with the same frame and the same vertex order.
    */
   public static void solidBeamTube(
      VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, double startRadius, double endRadius, int segments, int startArgb, int endArgb
   ) {
      Vec3 v = to.subtract(from);
      if (segments < 3 || v.lengthSqr() < 1.0E-8 || startRadius <= 1.0E-6 && endRadius <= 1.0E-6 || startArgb >>> 24 == 0 && endArgb >>> 24 == 0) {
         return;
      }

      Vec3 axis = v.normalize();
      Vec3 right = perpendicularUnit(axis);
      // up = right×axis keeps the frame right-handed and orthogonal to the beam, so each ring of
      // the tube lies in a plane perpendicular to the beam.
      Vec3 up = right.cross(axis).normalize();
      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         Vec3 dir0 = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
         Vec3 dir1 = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
         Vec3 s0 = from.add(dir0.scale(startRadius));
         Vec3 s1 = from.add(dir1.scale(startRadius));
         Vec3 e1 = to.add(dir1.scale(endRadius));
         Vec3 e0 = to.add(dir0.scale(endRadius));
         solidGradientQuad(consumer, matrix, s0, s1, e1, e0, startArgb, endArgb);
      }
   }

   /**
    * Colour-only counterpart of texturedCrossRibbon, ramping from startArgb at from to endArgb at
    * to on both crossed quads.
    */
   public static void solidCrossRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, double halfWidth, int startArgb, int endArgb) {
      Vec3 v = to.subtract(from);
      if (halfWidth <= 1.0E-6 || v.lengthSqr() < 1.0E-8 || startArgb >>> 24 == 0 && endArgb >>> 24 == 0) {
         return;
      }

      Vec3 axis = v.normalize();
      Vec3 first = perpendicularUnit(axis).scale(halfWidth);
      Vec3 second = axis.cross(first).normalize().scale(halfWidth);
      solidGradientQuad(consumer, matrix, from.subtract(first), from.add(first), to.add(first), to.subtract(first), startArgb, endArgb);
      solidGradientQuad(consumer, matrix, from.subtract(second), from.add(second), to.add(second), to.subtract(second), startArgb, endArgb);
   }

   /**
    * Annulus in the plane perpendicular to axis instead of the XZ plane. Angle 0 lies along the
    * perpendicularUnit direction. Example: axis (0,1,0) gives right (0,0,-1), so phase 0 starts
    * toward -Z rather than +X as in solidFlatRing.
    */
   public static void solidAxisRing(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 center,
      Vec3 axis,
      double innerRadius,
      double outerRadius,
      int segments,
      double phaseRadians,
      int innerArgb,
      int outerArgb
   ) {
      double inner = Math.max(0.0, innerRadius);
      if (segments < 3
         || outerRadius <= inner + 1.0E-6
         || axis.lengthSqr() < 1.0E-8
         || innerArgb >>> 24 == 0 && outerArgb >>> 24 == 0) {
         return;
      }

      Vec3 n = axis.normalize();
      Vec3 right = perpendicularUnit(n);
      Vec3 up = right.cross(n).normalize();
      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step + phaseRadians;
         double a1 = (i + 1) * step + phaseRadians;
         Vec3 d0 = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
         Vec3 d1 = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
         solidGradientQuad(
            consumer, matrix, center.add(d0.scale(outerRadius)), center.add(d1.scale(outerRadius)), center.add(d1.scale(inner)), center.add(d0.scale(inner)), outerArgb, innerArgb
         );
      }
   }

   /**
    * Builds a full sphere as latitude bands from the bottom pole (phi -π/2) to the top (π/2), with
    * each band split into segments longitude quads, all in one colour. Example: rings 4 gives a
    * latStep of π/4, with band boundaries at -90°, -45°, 0°, 45° and 90°. The pole bands have a
    * radius of about 0 on one edge, so their quads collapse to triangles.
    */
   public static void solidSphereShell(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius, int rings, int segments, int argb) {
      if (rings < 2 || segments < 3 || radius <= 1.0E-6 || argb >>> 24 == 0) {
         return;
      }

      double latStep = Math.PI / rings;
      double lonStep = (Math.PI * 2) / segments;

      for (int lat = 0; lat < rings; lat++) {
         double phi0 = -Math.PI / 2 + lat * latStep;
         double phi1 = -Math.PI / 2 + (lat + 1) * latStep;
         double y0 = Math.sin(phi0) * radius;
         double y1 = Math.sin(phi1) * radius;
         double r0 = Math.cos(phi0) * radius;
         double r1 = Math.cos(phi1) * radius;

         for (int lon = 0; lon < segments; lon++) {
            double t0 = lon * lonStep;
            double t1 = (lon + 1) * lonStep;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            Vec3 p00 = center.add(c0 * r0, y0, s0 * r0);
            Vec3 p01 = center.add(c1 * r0, y0, s1 * r0);
            Vec3 p11 = center.add(c1 * r1, y1, s1 * r1);
            Vec3 p10 = center.add(c0 * r1, y1, s0 * r1);
            // The order p00, p10, p11, p01 walks each cell lower-left, upper-left, upper-right,
            // lower-right.
            solidQuad(consumer, matrix, p00, p10, p11, p01, argb);
         }
      }
   }

   /**
    * Computes 1-(1-t)³ on a clamped t, which starts fast and ends slowly. Example: t 0.5 gives
    * 0.875.
    */
   public static float easeOutCubic(float t) {
      float k = 1.0F - Mth.clamp(t, 0.0F, 1.0F);
      return 1.0F - k * k * k;
   }

   /**
    * Computes t³ on a clamped t, which starts slowly. Example: t 0.5 gives 0.125.
    */
   public static float easeInCubic(float t) {
      float k = Mth.clamp(t, 0.0F, 1.0F);
      return k * k * k;
   }

   /**
    * Computes 3t²-2t³ on a clamped t, with zero slope at both ends. Example: 0.25 gives 0.15625
    * and 0.5 gives 0.5.
    */
   public static float smoothstep(float t) {
      float k = Mth.clamp(t, 0.0F, 1.0F);
      return k * k * (3.0F - 2.0F * k);
   }

   /**
    * Returns two unit vectors that are perpendicular to the axis and to each other, for placing
    * offsets around it. A null or near-zero axis falls back to X and Z, which is the horizontal
    * plane. Every call returns a fresh two-element array.
    */
   public static Vec3[] perpendicularBasis(Vec3 axis) {
      if (axis == null || axis.lengthSqr() < 1.0E-8) {
         return new Vec3[]{AXIS_X, AXIS_Z};
      }

      Vec3 n = axis.normalize();
      Vec3 right = perpendicularUnit(n);
      Vec3 up = right.cross(n).normalize();
      return new Vec3[]{right, up};
   }

   /**
    * Returns a polyline of segments+1 points with fixed endpoints. Each interior point sits on the
    * straight line at t = i/steps and is pushed sideways in the perpendicular plane by up to
    * ±jitter, scaled by sin(πt) so the offsets shrink toward both ends. Example: segments 4 gives
    * t 0.25, 0.5 and 0.75, with envelopes of about 0.707, 1 and 0.707.
    */
   public static Vec3[] lightningPoints(Vec3 from, Vec3 to, int segments, double jitter, long seed) {
      // Segment counts below 1 are treated as 1, which yields just the two endpoints.
      int steps = Math.max(1, segments);
      Vec3[] points = new Vec3[steps + 1];
      points[0] = from;
      points[steps] = to;
      if (steps == 1) {
         return points;
      }

      Vec3 along = to.subtract(from);
      // When the endpoints coincide there is no direction to build a basis from, so every interior
      // point stays at from.
      if (along.lengthSqr() < 1.0E-8) {
         for (int i = 1; i < steps; i++) {
            points[i] = from;
         }

         return points;
      }

      Vec3[] basis = perpendicularBasis(along);
      // A new Random seeded from seed on every call, so the same seed always gives the same
      // points, whatever other calls happen in between.
      Random random = new Random(seed);

      for (int i = 1; i < steps; i++) {
         double t = i / (double)steps;
         double envelope = Math.sin(Math.PI * t);
         double ox = (random.nextDouble() * 2.0 - 1.0) * jitter * envelope;
         double oy = (random.nextDouble() * 2.0 - 1.0) * jitter * envelope;
         points[i] = from.add(along.scale(t)).add(basis[0].scale(ox)).add(basis[1].scale(oy));
      }

      return points;
   }

   /**
    * Draws the main bolt, then up to branches side branches that start at random interior points
    * of the main path. Each branch runs 22–44% of the full bolt length forward and 14–32%
    * sideways. Branches use half the segments (at least 2), 65% of the jitter and 62% of the
    * width. Both random streams come from seed, so a fixed seed redraws the same bolt every frame.
    */
   public static void solidLightningBolt(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 from,
      Vec3 to,
      int segments,
      double jitter,
      double halfWidth,
      long seed,
      int coreArgb,
      int glowArgb,
      int branches
   ) {
      if (halfWidth <= 1.0E-6 || coreArgb >>> 24 == 0 && glowArgb >>> 24 == 0) {
         return;
      }

      Vec3[] mainPoints = lightningPoints(from, to, segments, jitter, seed);
      drawSolidBoltPath(consumer, matrix, mainPoints, halfWidth, coreArgb, glowArgb);
      // The branch count is clamped to the number of interior points (points.length - 2, which is
      // segments - 1). Example: segments 8 gives 9 points and at most 7 branches, while segments 1
      // gives none.
      int branchCount = Math.max(0, Math.min(branches, Math.max(0, mainPoints.length - 2)));
      if (branchCount <= 0) {
         return;
      }

      // A second stream for branch placement, derived from seed so that it stays repeatable.
      Random random = new Random(seed ^ 0x5deece66dL);
      double totalLen = from.distanceTo(to);
      Vec3 mainDir = to.subtract(from);
      Vec3[] basis = perpendicularBasis(mainDir);

      for (int b = 0; b < branchCount; b++) {
         // nextInt(length - 2) + 1 picks an index from 1 to length - 2, never an endpoint. length
         // - 2 is at least 1 here because branchCount is positive.
         int startIdx = 1 + random.nextInt(mainPoints.length - 2);
         Vec3 origin = mainPoints[startIdx];
         double angle = random.nextDouble() * Math.PI * 2;
         Vec3 sideDir = basis[0].scale(Math.cos(angle)).add(basis[1].scale(Math.sin(angle)));
         // The forward reach uses the unit main direction, and the sideways push uses a random
         // angle in the main path's perpendicular basis, both scaled by totalLen.
         Vec3 branchEnd = origin.add(mainDir.normalize().scale(totalLen * (0.22 + random.nextDouble() * 0.22))).add(sideDir.scale(totalLen * (0.14 + random.nextDouble() * 0.18)));
         // Each branch's seed is offset by 131*(b+1), so branches differ from each other and from
         // the main path while staying repeatable.
         Vec3[] branchPoints = lightningPoints(origin, branchEnd, Math.max(2, segments / 2), jitter * 0.65, seed + 131L * (b + 1));
         drawSolidBoltPath(consumer, matrix, branchPoints, halfWidth * 0.62, coreArgb, glowArgb);
      }
   }

   /**
    * Textured bolt on the same jittered path as the solid version. Each segment is one
    * texturedCrossRibbon carrying the full start→end ramp and UV range, so the colour ramp repeats
    * on every segment instead of spanning the whole bolt. There are no branches and no glow layer.
    */
   public static void texturedLightningBolt(
      VertexConsumer consumer,
      Pose pose,
      Vec3 from,
      Vec3 to,
      int segments,
      double jitter,
      double halfWidth,
      long seed,
      float u0,
      float v0,
      float u1,
      float v1,
      int startArgb,
      int endArgb
   ) {
      if (halfWidth <= 1.0E-6 || startArgb == 0 && endArgb == 0) {
         return;
      }

      Vec3[] points = lightningPoints(from, to, segments, jitter, seed);

      for (int i = 0; i < points.length - 1; i++) {
         texturedCrossRibbon(consumer, pose, points[i], points[i + 1], halfWidth, u0, v0, u1, v1, startArgb, endArgb);
      }
   }

   /**
    * For every segment, writes a glow cross ribbon at 1.9 × halfWidth followed by a core ribbon at
    * halfWidth, each in one flat colour. A layer is left out when its alpha byte is zero. Within
    * each segment the glow comes first, so the core quads follow it in the buffer.
    */
   private static void drawSolidBoltPath(VertexConsumer consumer, Matrix4f matrix, Vec3[] points, double halfWidth, int coreArgb, int glowArgb) {
      for (int i = 0; i < points.length - 1; i++) {
         if (glowArgb >>> 24 != 0) {
            solidCrossRibbon(consumer, matrix, points[i], points[i + 1], halfWidth * 1.9, glowArgb, glowArgb);
         }

         if (coreArgb >>> 24 != 0) {
            solidCrossRibbon(consumer, matrix, points[i], points[i + 1], halfWidth, coreArgb, coreArgb);
         }
      }
   }

   /**
    * Camera-facing strip through the points. At each point the side direction is
    * tangent×(camera−point), so the strip spreads across the view, and consecutive points join
    * into gradient quads from the previous colour to the current one. Only the length of the
    * shortest array is used. Example: 5 points, 4 widths and 6 colours give n = 4 and 3 quads.
    */
   public static void solidRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3[] points, float[] halfWidths, int[] argbs, Vec3 cameraPos) {
      if (points == null || halfWidths == null || argbs == null || points.length < 2) {
         return;
      }

      int n = Math.min(points.length, Math.min(halfWidths.length, argbs.length));
      if (n < 2) {
         return;
      }

      Vec3 prevLeft = null;
      Vec3 prevRight = null;
      int prevArgb = 0;

      for (int i = 0; i < n; i++) {
         Vec3 p = points[i];
         Vec3 tangent = ribbonTangent(points, i, n);
         Vec3 side = tangent.cross(cameraPos.subtract(p));
         // When the camera lies on the tangent line the cross product vanishes, so a perpendicular
         // independent of the camera is used instead.
         if (side.lengthSqr() < 1.0E-8) {
            side = perpendicularUnit(tangent);
         } else {
            side = side.normalize();
         }

         // Negative widths are clamped to zero, which pinches the strip to a line at that point.
         Vec3 offset = side.scale(Math.max(0.0F, halfWidths[i]));
         Vec3 left = p.add(offset);
         Vec3 right = p.subtract(offset);
         int curArgb = argbs[i];
         // The first point only seeds prevLeft and prevRight; quads start at the second point, so
         // n points give n−1 quads.
         if (i > 0) {
            // The previous edge is passed as the top-colour edge and the current edge as the
            // bottom, so colour blends from prevArgb to curArgb along the strip.
            solidGradientQuad(consumer, matrix, prevLeft, prevRight, right, left, prevArgb, curArgb);
         }

         prevLeft = left;
         prevRight = right;
         prevArgb = curArgb;
      }
   }

   /**
    * Same joining as solidRibbon, but the side direction is the horizontal perpendicular of the
    * tangent, so the strip lies flat whatever the camera position.
    */
   public static void solidFlatRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3[] points, float[] halfWidths, int[] argbs) {
      if (points == null || halfWidths == null || argbs == null || points.length < 2) {
         return;
      }

      int n = Math.min(points.length, Math.min(halfWidths.length, argbs.length));
      if (n < 2) {
         return;
      }

      Vec3 prevLeft = null;
      Vec3 prevRight = null;
      int prevArgb = 0;

      for (int i = 0; i < n; i++) {
         Vec3 p = points[i];
         Vec3 tangent = ribbonTangent(points, i, n);
         // (-tz, 0, tx) turns the tangent's XZ part a quarter turn in the horizontal plane. A
         // vertical tangent gives zero length here and falls back to X.
         Vec3 flat = new Vec3(-tangent.z, 0.0, tangent.x);
         flat = flat.lengthSqr() < 1.0E-8 ? AXIS_X : flat.normalize();
         Vec3 offset = flat.scale(Math.max(0.0F, halfWidths[i]));
         Vec3 left = p.add(offset);
         Vec3 right = p.subtract(offset);
         int curArgb = argbs[i];
         if (i > 0) {
            solidGradientQuad(consumer, matrix, prevLeft, prevRight, right, left, prevArgb, curArgb);
         }

         prevLeft = left;
         prevRight = right;
         prevArgb = curArgb;
      }
   }

   /**
    * Camera-facing ribbon built like solidRibbon. u runs from uStart to uEnd by point index, and v
    * is 0 on the left edge and 1 on the right. Example: 5 points with uStart 0 and uEnd 2 give u
    * values 0, 0.5, 1, 1.5 and 2, so the texture repeats twice along the strip whatever the point
    * spacing.
    */
   public static void texturedRibbon(
      VertexConsumer consumer, Pose pose, Vec3[] points, float[] halfWidths, int[] argbs, Vec3 cameraPos, float uStart, float uEnd
   ) {
      if (points == null || halfWidths == null || argbs == null || points.length < 2) {
         return;
      }

      int n = Math.min(points.length, Math.min(halfWidths.length, argbs.length));
      if (n < 2) {
         return;
      }

      Vec3 prevLeft = null;
      Vec3 prevRight = null;
      int prevArgb = 0;
      float prevU = uStart;

      for (int i = 0; i < n; i++) {
         // n is at least 2 at this point, so the division by n−1 never divides by zero.
         float t = (float)i / (n - 1);
         float u = Mth.lerp(t, uStart, uEnd);
         Vec3 p = points[i];
         Vec3 tangent = ribbonTangent(points, i, n);
         Vec3 side = tangent.cross(cameraPos.subtract(p));
         if (side.lengthSqr() < 1.0E-8) {
            side = perpendicularUnit(tangent);
         } else {
            side = side.normalize();
         }

         Vec3 offset = side.scale(Math.max(0.0F, halfWidths[i]));
         Vec3 left = p.add(offset);
         Vec3 right = p.subtract(offset);
         int curArgb = argbs[i];
         // A segment is skipped only when both of its colours are exactly zero. The previous edge,
         // colour and u still advance, so the next drawn segment joins up correctly.
         if (i > 0 && (prevArgb != 0 || curArgb != 0)) {
            texturedVertex(consumer, pose, prevLeft.x, prevLeft.y, prevLeft.z, prevU, 0.0F, prevArgb);
            texturedVertex(consumer, pose, left.x, left.y, left.z, u, 0.0F, curArgb);
            texturedVertex(consumer, pose, right.x, right.y, right.z, u, 1.0F, curArgb);
            texturedVertex(consumer, pose, prevRight.x, prevRight.y, prevRight.z, prevU, 1.0F, prevArgb);
         }

         prevLeft = left;
         prevRight = right;
         prevArgb = curArgb;
         prevU = u;
      }
   }

   /**
    * Flat, horizontal counterpart of texturedRibbon, with the same u and v layout and the same
    * skip rule.
    */
   public static void texturedFlatRibbon(
      VertexConsumer consumer, Pose pose, Vec3[] points, float[] halfWidths, int[] argbs, float uStart, float uEnd
   ) {
      if (points == null || halfWidths == null || argbs == null || points.length < 2) {
         return;
      }

      int n = Math.min(points.length, Math.min(halfWidths.length, argbs.length));
      if (n < 2) {
         return;
      }

      Vec3 prevLeft = null;
      Vec3 prevRight = null;
      int prevArgb = 0;
      float prevU = uStart;

      for (int i = 0; i < n; i++) {
         float t = (float)i / (n - 1);
         float u = Mth.lerp(t, uStart, uEnd);
         Vec3 p = points[i];
         Vec3 tangent = ribbonTangent(points, i, n);
         Vec3 flat = new Vec3(-tangent.z, 0.0, tangent.x);
         flat = flat.lengthSqr() < 1.0E-8 ? AXIS_X : flat.normalize();
         Vec3 offset = flat.scale(Math.max(0.0F, halfWidths[i]));
         Vec3 left = p.add(offset);
         Vec3 right = p.subtract(offset);
         int curArgb = argbs[i];
         if (i > 0 && (prevArgb != 0 || curArgb != 0)) {
            texturedVertex(consumer, pose, prevLeft.x, prevLeft.y, prevLeft.z, prevU, 0.0F, prevArgb);
            texturedVertex(consumer, pose, left.x, left.y, left.z, u, 0.0F, curArgb);
            texturedVertex(consumer, pose, right.x, right.y, right.z, u, 1.0F, curArgb);
            texturedVertex(consumer, pose, prevRight.x, prevRight.y, prevRight.z, prevU, 1.0F, prevArgb);
         }

         prevLeft = left;
         prevRight = right;
         prevArgb = curArgb;
         prevU = u;
      }
   }

   /**
    * Vertical wall along a polyline. Each base point rises by its own height, and consecutive
    * columns form quads top-i, top-i+1, bottom-i+1, bottom-i with per-corner colours. Only the
    * length of the shortest of the four arrays is used. A segment is skipped only when all four of
    * its alpha bytes are zero.
    */
   public static void solidWallStrip(VertexConsumer consumer, Matrix4f matrix, Vec3[] bases, float[] heights, int[] bottomArgbs, int[] topArgbs) {
      if (bases == null || heights == null || bottomArgbs == null || topArgbs == null) {
         return;
      }

      int n = Math.min(bases.length, Math.min(heights.length, Math.min(bottomArgbs.length, topArgbs.length)));
      if (n < 2) {
         return;
      }

      for (int i = 0; i < n - 1; i++) {
         Vec3 b0 = bases[i];
         Vec3 b1 = bases[i + 1];
         Vec3 t0 = b0.add(0.0, heights[i], 0.0);
         Vec3 t1 = b1.add(0.0, heights[i + 1], 0.0);
         if (topArgbs[i] >>> 24 != 0 || topArgbs[i + 1] >>> 24 != 0 || bottomArgbs[i] >>> 24 != 0 || bottomArgbs[i + 1] >>> 24 != 0) {
            solidVertex(consumer, matrix, t0.x, t0.y, t0.z, topArgbs[i]);
            solidVertex(consumer, matrix, t1.x, t1.y, t1.z, topArgbs[i + 1]);
            solidVertex(consumer, matrix, b1.x, b1.y, b1.z, bottomArgbs[i + 1]);
            solidVertex(consumer, matrix, b0.x, b0.y, b0.z, bottomArgbs[i]);
         }
      }
   }

   /**
    * Textured wall. u runs from 0 to uRepeat by point index across n−1 segments, and v is vTop on
    * the raised edge and vBottom at the base. Example: 5 points with uRepeat 2 give u steps of
    * 0.5. Unlike the solid version, every segment is written whatever its colours.
    */
   public static void texturedWallStrip(
      VertexConsumer consumer, Pose pose, Vec3[] bases, float[] heights, int[] bottomArgbs, int[] topArgbs, float uRepeat, float vTop, float vBottom
   ) {
      if (bases == null || heights == null || bottomArgbs == null || topArgbs == null) {
         return;
      }

      int n = Math.min(bases.length, Math.min(heights.length, Math.min(bottomArgbs.length, topArgbs.length)));
      if (n < 2) {
         return;
      }

      for (int i = 0; i < n - 1; i++) {
         float u0 = uRepeat * i / (n - 1);
         float u1 = uRepeat * (i + 1) / (n - 1);
         Vec3 b0 = bases[i];
         Vec3 b1 = bases[i + 1];
         Vec3 t0 = b0.add(0.0, heights[i], 0.0);
         Vec3 t1 = b1.add(0.0, heights[i + 1], 0.0);
         texturedVertex(consumer, pose, t0.x, t0.y, t0.z, u0, vTop, topArgbs[i]);
         texturedVertex(consumer, pose, t1.x, t1.y, t1.z, u1, vTop, topArgbs[i + 1]);
         texturedVertex(consumer, pose, b1.x, b1.y, b1.z, u1, vBottom, bottomArgbs[i + 1]);
         texturedVertex(consumer, pose, b0.x, b0.y, b0.z, u0, vBottom, bottomArgbs[i]);
      }
   }

   /**
    * Partial annulus from startRadians through sweepRadians; a negative sweep runs the other way.
    * With fadeEnds, each boundary's alpha is scaled by sin(πt), so both tips fade to zero while
    * the middle keeps full alpha. Example: segments 4 gives t 0, 0.25, 0.5, 0.75 and 1, with
    * factors 0, 0.707, 1, 0.707 and 0. A single segment is accepted because the arc need not
    * close.
    */
   public static void solidArcBand(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 center,
      double innerRadius,
      double outerRadius,
      double startRadians,
      double sweepRadians,
      int segments,
      int innerArgb,
      int outerArgb,
      boolean fadeEnds
   ) {
      double inner = Math.max(0.0, innerRadius);
      if (segments < 1 || outerRadius <= inner + 1.0E-6 || Math.abs(sweepRadians) < 1.0E-6 || innerArgb >>> 24 == 0 && outerArgb >>> 24 == 0) {
         return;
      }

      for (int i = 0; i < segments; i++) {
         float t0 = i / (float)segments;
         float t1 = (i + 1) / (float)segments;
         double a0 = startRadians + sweepRadians * t0;
         double a1 = startRadians + sweepRadians * t1;
         float end0 = fadeEnds ? (float)Math.sin(Math.PI * t0) : 1.0F;
         float end1 = fadeEnds ? (float)Math.sin(Math.PI * t1) : 1.0F;
         int out0 = scaleAlpha(outerArgb, end0);
         int out1 = scaleAlpha(outerArgb, end1);
         int in0 = scaleAlpha(innerArgb, end0);
         int in1 = scaleAlpha(innerArgb, end1);
         Vec3 o0 = center.add(Math.cos(a0) * outerRadius, 0.0, Math.sin(a0) * outerRadius);
         Vec3 o1 = center.add(Math.cos(a1) * outerRadius, 0.0, Math.sin(a1) * outerRadius);
         Vec3 i1 = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
         Vec3 i0 = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
         // Vertices are written directly rather than through solidGradientQuad, because each
         // corner carries its own faded colour and no alpha test applies per segment.
         solidVertex(consumer, matrix, o0.x, o0.y, o0.z, out0);
         solidVertex(consumer, matrix, o1.x, o1.y, o1.z, out1);
         solidVertex(consumer, matrix, i1.x, i1.y, i1.z, in1);
         solidVertex(consumer, matrix, i0.x, i0.y, i0.z, in0);
      }
   }

   /**
    * Textured arc. u spreads from u0 to u1 along the sweep, v0 is on the outer edge and v1 on the
    * inner edge, and fading follows the same sin(πt) rule as solidArcBand.
    */
   public static void texturedArcBand(
      VertexConsumer consumer,
      Pose pose,
      Vec3 center,
      double innerRadius,
      double outerRadius,
      double startRadians,
      double sweepRadians,
      int segments,
      float u0,
      float v0,
      float u1,
      float v1,
      int innerArgb,
      int outerArgb,
      boolean fadeEnds
   ) {
      double inner = Math.max(0.0, innerRadius);
      if (segments < 1 || outerRadius <= inner + 1.0E-6 || Math.abs(sweepRadians) < 1.0E-6 || innerArgb == 0 && outerArgb == 0) {
         return;
      }

      for (int i = 0; i < segments; i++) {
         float t0 = i / (float)segments;
         float t1 = (i + 1) / (float)segments;
         double a0 = startRadians + sweepRadians * t0;
         double a1 = startRadians + sweepRadians * t1;
         float uA = Mth.lerp(t0, u0, u1);
         float uB = Mth.lerp(t1, u0, u1);
         float end0 = fadeEnds ? (float)Math.sin(Math.PI * t0) : 1.0F;
         float end1 = fadeEnds ? (float)Math.sin(Math.PI * t1) : 1.0F;
         int out0 = scaleAlpha(outerArgb, end0);
         int out1 = scaleAlpha(outerArgb, end1);
         int in0 = scaleAlpha(innerArgb, end0);
         int in1 = scaleAlpha(innerArgb, end1);
         Vec3 o0 = center.add(Math.cos(a0) * outerRadius, 0.0, Math.sin(a0) * outerRadius);
         Vec3 o1 = center.add(Math.cos(a1) * outerRadius, 0.0, Math.sin(a1) * outerRadius);
         Vec3 i1 = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
         Vec3 i0 = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
         texturedVertex(consumer, pose, o0.x, o0.y, o0.z, uA, v0, out0);
         texturedVertex(consumer, pose, o1.x, o1.y, o1.z, uB, v0, out1);
         texturedVertex(consumer, pose, i1.x, i1.y, i1.z, uB, v1, in1);
         texturedVertex(consumer, pose, i0.x, i0.y, i0.z, uA, v1, in0);
      }
   }

   /**
    * Pie slice centred on centerYawRadians and spanning ±halfAngleRadians, drawn as a fan of quads
    * collapsed to triangles from center, as in solidDisc. Example: yaw 0, half-angle π/4 and 2
    * segments give edge angles of −45°, 0° and 45°, measured from +X toward +Z.
    */
   public static void solidSector(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 center,
      double radius,
      double centerYawRadians,
      double halfAngleRadians,
      int segments,
      int centerArgb,
      int edgeArgb
   ) {
      if (segments < 1 || radius <= 1.0E-6 || halfAngleRadians <= 1.0E-6 || centerArgb >>> 24 == 0 && edgeArgb >>> 24 == 0) {
         return;
      }

      double start = centerYawRadians - halfAngleRadians;
      double sweep = halfAngleRadians * 2.0;

      for (int i = 0; i < segments; i++) {
         double a0 = start + sweep * i / segments;
         double a1 = start + sweep * (i + 1) / segments;
         Vec3 e0 = center.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
         Vec3 e1 = center.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
         solidVertex(consumer, matrix, center.x, center.y, center.z, centerArgb);
         solidVertex(consumer, matrix, e0.x, e0.y, e0.z, edgeArgb);
         solidVertex(consumer, matrix, e1.x, e1.y, e1.z, edgeArgb);
         solidVertex(consumer, matrix, center.x, center.y, center.z, centerArgb);
      }
   }

   /**
    * Flat strip from from to to, 2*halfWidth wide, made of a fill quad, two thin border quads and
    * a row of moving arrows. Only the horizontal distance sets the length and direction; the
    * strip's ends keep their own y values. Lengths under 1e-4 write nothing.
    */
   public static void solidLineTelegraph(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, double halfWidth, float arrowPhase, int fillArgb, int borderArgb) {
      double dx = to.x - from.x;
      double dz = to.z - from.z;
      double len = Math.sqrt(dx * dx + dz * dz);
      if (len < 1.0E-4 || halfWidth <= 1.0E-6) {
         return;
      }

      double fx = dx / len;
      double fz = dz / len;
      Vec3 side = new Vec3(-fz * halfWidth, 0.0, fx * halfWidth);
      // The border strips are 12% of halfWidth deep and lie along each long edge, inside the fill.
      Vec3 border = side.scale(0.12);
      solidQuad(consumer, matrix, from.add(side), to.add(side), to.subtract(side), from.subtract(side), fillArgb);
      solidQuad(consumer, matrix, from.add(side), to.add(side), to.add(side).subtract(border), from.add(side).subtract(border), borderArgb);
      solidQuad(consumer, matrix, from.subtract(side), to.subtract(side), to.subtract(side).add(border), from.subtract(side).add(border), borderArgb);
      double spacing = 2.2;
      // Wraps arrowPhase into 0..1 even when it is negative, then scales it by the 2.2 spacing.
      // Example: −0.25 wraps to 0.75, so the first arrow sits 1.65 along the strip. A whole-number
      // change of phase moves the arrows one full spacing and looks the same, so a steadily rising
      // phase animates them forward.
      double shift = (arrowPhase % 1.0F + 1.0F) % 1.0F * spacing;
      double dy = to.y - from.y;
      Vec3 fwd = new Vec3(fx, 0.0, fz);

      for (double d = shift; d < len; d += spacing) {
         double t = d / len;
         // The arrow base follows the interpolated height of the line and sits 0.01 above it, so
         // it lies over the fill.
         Vec3 base = new Vec3(from.x + dx * t, from.y + dy * t + 0.01, from.z + dz * t);
         // The arrow reaches forward 85% of halfWidth, capped at 0.85.
         Vec3 tip = base.add(fwd.scale(Math.min(0.85, halfWidth * 0.85)));
         Vec3 back = fwd.scale(-0.18);
         Vec3 wing = side.scale(0.7);
         // Arrow alpha is the border alpha times 0.8·sin(πt), so arrows fade near both ends of the
         // line.
         int arrowArgb = scaleAlpha(borderArgb, (float)Math.sin(Math.PI * t) * 0.8F);
         // Each arrow is two skewed quads running from the wing points to the shared tip, each
         // 0.18 deep backward, which together form a chevron.
         solidQuad(consumer, matrix, base.add(wing), tip, tip.add(back), base.add(wing).add(back), arrowArgb);
         solidQuad(consumer, matrix, base.subtract(wing), tip, tip.add(back), base.subtract(wing).add(back), arrowArgb);
      }
   }

   /**
    * Billboard that turns only about the vertical axis toward cameraPos and stands from base up to
    * base + height. When the camera is almost straight above or below base (horizontal distance²
    * under 1e-6), the quad falls back to spanning the X axis.
    */
   public static void texturedUprightBillboard(
      VertexConsumer consumer, Pose pose, Vec3 cameraPos, Vec3 base, double halfWidth, double height, float u0, float v0, float u1, float v1, int argb, boolean doubleSided
   ) {
      if (halfWidth <= 1.0E-6 || Math.abs(height) <= 1.0E-6 || argb == 0) {
         return;
      }

      double dx = cameraPos.x - base.x;
      double dz = cameraPos.z - base.z;
      // (-dz, 0, dx) is horizontal and perpendicular to the direction to the camera, so the quad's
      // plane faces the camera horizontally.
      Vec3 right = dx * dx + dz * dz < 1.0E-6 ? AXIS_X : new Vec3(-dz, 0.0, dx).normalize();
      Vec3 offset = right.scale(halfWidth);
      // The top edge comes first, so v0 lands on the top and v1 on the base.
      Vec3 tl = base.subtract(offset).add(0.0, height, 0.0);
      Vec3 tr = base.add(offset).add(0.0, height, 0.0);
      Vec3 br = base.add(offset);
      Vec3 bl = base.subtract(offset);
      texturedQuad(consumer, pose, tl, tr, br, bl, u0, v0, u1, v1, argb, doubleSided);
   }

   /**
    * Grid of cells×cells quads over a square of side 2*halfSize. Each corner is raised to
    * sampler(x,z)+lift so the decal follows uneven ground. Example: cells 4 gives 25 samples and
    * 16 quads. Neighbouring cells read the same corner heights, so they stay joined.
    */
   public static void solidTerrainDecal(
      VertexConsumer consumer, Matrix4f matrix, Vec3 center, double halfSize, int cells, double lift, DoubleBinaryOperator groundYSampler, int argb
   ) {
      if (cells < 1 || halfSize <= 1.0E-6 || argb >>> 24 == 0 || groundYSampler == null) {
         return;
      }

      // Heights are indexed [gz][gx], so cell (gx,gz) reads its corners from rows gz and gz+1.
      double[][] ys = sampleTerrainGrid(center, halfSize, cells, lift, groundYSampler);
      double step = halfSize * 2.0 / cells;
      double minX = center.x - halfSize;
      double minZ = center.z - halfSize;

      for (int gz = 0; gz < cells; gz++) {
         double z0 = minZ + gz * step;
         double z1 = z0 + step;

         for (int gx = 0; gx < cells; gx++) {
            double x0 = minX + gx * step;
            double x1 = x0 + step;
            solidQuad(
               consumer,
               matrix,
               new Vec3(x0, ys[gz][gx], z0),
               new Vec3(x1, ys[gz][gx + 1], z0),
               new Vec3(x1, ys[gz + 1][gx + 1], z1),
               new Vec3(x0, ys[gz + 1][gx], z1),
               argb
            );
         }
      }
   }

   /**
    * Textured decal over the same height grid. The UV rectangle spans the whole decal once, and
    * each cell takes its share. Example: cells 4 with u from 0 to 1 gives cell gx = 1 a u range of
    * 0.25..0.5.
    */
   public static void texturedTerrainDecal(
      VertexConsumer consumer,
      Pose pose,
      Vec3 center,
      double halfSize,
      int cells,
      double lift,
      DoubleBinaryOperator groundYSampler,
      float u0,
      float v0,
      float u1,
      float v1,
      int argb
   ) {
      if (cells < 1 || halfSize <= 1.0E-6 || argb == 0 || groundYSampler == null) {
         return;
      }

      double[][] ys = sampleTerrainGrid(center, halfSize, cells, lift, groundYSampler);
      double step = halfSize * 2.0 / cells;
      double minX = center.x - halfSize;
      double minZ = center.z - halfSize;

      for (int gz = 0; gz < cells; gz++) {
         double z0 = minZ + gz * step;
         double z1 = z0 + step;
         // v is split per row here, while u is split per column in the inner loop.
         float tv0 = Mth.lerp(gz / (float)cells, v0, v1);
         float tv1 = Mth.lerp((gz + 1) / (float)cells, v0, v1);

         for (int gx = 0; gx < cells; gx++) {
            double x0 = minX + gx * step;
            double x1 = x0 + step;
            float tu0 = Mth.lerp(gx / (float)cells, u0, u1);
            float tu1 = Mth.lerp((gx + 1) / (float)cells, u0, u1);
            texturedQuad(
               consumer,
               pose,
               new Vec3(x0, ys[gz][gx], z0),
               new Vec3(x1, ys[gz][gx + 1], z0),
               new Vec3(x1, ys[gz + 1][gx + 1], z1),
               new Vec3(x0, ys[gz + 1][gx], z1),
               tu0,
               tv0,
               tu1,
               tv1,
               argb,
               false
            );
         }
      }
   }

   /**
    * Builds bands helices spaced 2π/bands apart. Each helix climbs height while turning through
    * turns full turns, with its radius lerping from bottom to top. Each step is a vertical strip
    * bandHeight tall above the path, and alpha is scaled by sin(πt) so both ends fade out.
    * Example: bands 3 with turns 1.5 gives helices 120° apart, each sweeping 540°.
    */
   public static void solidSpiral(
      VertexConsumer consumer,
      Matrix4f matrix,
      Vec3 center,
      double bottomRadius,
      double topRadius,
      double height,
      int bands,
      double turns,
      double phaseRadians,
      double bandHeight,
      int steps,
      int argb
   ) {
      // The radii are not checked; zero radii put every band on the vertical axis.
      if (bands < 1 || steps < 2 || Math.abs(height) <= 1.0E-6 || argb >>> 24 == 0) {
         return;
      }

      double bandGap = (Math.PI * 2) / bands;

      for (int b = 0; b < bands; b++) {
         double baseAngle = phaseRadians + b * bandGap;

         for (int i = 0; i < steps; i++) {
            float t0 = i / (float)steps;
            float t1 = (i + 1) / (float)steps;
            // The angle grows linearly with t, so the turn rate stays constant even while the
            // radius changes.
            double a0 = baseAngle + turns * Math.PI * 2 * t0;
            double a1 = baseAngle + turns * Math.PI * 2 * t1;
            double r0 = Mth.lerp(t0, bottomRadius, topRadius);
            double r1 = Mth.lerp(t1, bottomRadius, topRadius);
            double y0 = height * t0;
            double y1 = height * t1;
            int c0 = scaleAlpha(argb, (float)Math.sin(Math.PI * t0));
            int c1 = scaleAlpha(argb, (float)Math.sin(Math.PI * t1));
            Vec3 p0 = center.add(Math.cos(a0) * r0, y0, Math.sin(a0) * r0);
            Vec3 p1 = center.add(Math.cos(a1) * r1, y1, Math.sin(a1) * r1);
            // The upper edge is the path lifted by bandHeight, and the lower edge is the path
            // itself.
            solidVertex(consumer, matrix, p0.x, p0.y + bandHeight, p0.z, c0);
            solidVertex(consumer, matrix, p1.x, p1.y + bandHeight, p1.z, c1);
            solidVertex(consumer, matrix, p1.x, p1.y, p1.z, c1);
            solidVertex(consumer, matrix, p0.x, p0.y, p0.z, c0);
         }
      }
   }

   /**
    * Builds the cone side as a fan reaching from the rim to the tip, ramping from the rim colour
    * to the tip colour. The rim circle lies in the plane perpendicular to base→tip, from
    * perpendicularBasis. No base cap is drawn.
    */
   public static void solidCone(VertexConsumer consumer, Matrix4f matrix, Vec3 base, Vec3 tip, double radius, int segments, int baseArgb, int tipArgb) {
      Vec3 along = tip.subtract(base);
      if (segments < 3 || radius <= 1.0E-6 || along.lengthSqr() < 1.0E-8 || baseArgb >>> 24 == 0 && tipArgb >>> 24 == 0) {
         return;
      }

      Vec3[] basis = perpendicularBasis(along);
      double step = (Math.PI * 2) / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         Vec3 p0 = base.add(basis[0].scale(Math.cos(a0) * radius)).add(basis[1].scale(Math.sin(a0) * radius));
         Vec3 p1 = base.add(basis[0].scale(Math.cos(a1) * radius)).add(basis[1].scale(Math.sin(a1) * radius));
         // Writing the tip twice collapses each quad to a triangle.
         solidVertex(consumer, matrix, tip.x, tip.y, tip.z, tipArgb);
         solidVertex(consumer, matrix, tip.x, tip.y, tip.z, tipArgb);
         solidVertex(consumer, matrix, p1.x, p1.y, p1.z, baseArgb);
         solidVertex(consumer, matrix, p0.x, p0.y, p0.z, baseArgb);
      }
   }

   public static void texturedCone(
      VertexConsumer consumer,
      Pose pose,
      Vec3 base,
      Vec3 tip,
      double radius,
      int segments,
      float uRepeat,
      float vTip,
      float vBase,
      int baseArgb,
      int tipArgb
   ) {
      Vec3 along = tip.subtract(base);
      if (segments < 3 || radius <= 1.0E-6 || along.lengthSqr() < 1.0E-8 || baseArgb == 0 && tipArgb == 0) {
         return;
      }

      Vec3[] basis = perpendicularBasis(along);
      double step = (Math.PI * 2) / segments;
      float uStep = uRepeat / segments;

      for (int i = 0; i < segments; i++) {
         double a0 = i * step;
         double a1 = (i + 1) * step;
         float u0 = i * uStep;
         float u1 = (i + 1) * uStep;
         Vec3 p0 = base.add(basis[0].scale(Math.cos(a0) * radius)).add(basis[1].scale(Math.sin(a0) * radius));
         Vec3 p1 = base.add(basis[0].scale(Math.cos(a1) * radius)).add(basis[1].scale(Math.sin(a1) * radius));
         // The tip's u is the midpoint of the segment's u range, so the texture converges evenly
         // toward the tip.
         texturedVertex(consumer, pose, tip.x, tip.y, tip.z, (u0 + u1) * 0.5F, vTip, tipArgb);
         texturedVertex(consumer, pose, tip.x, tip.y, tip.z, (u0 + u1) * 0.5F, vTip, tipArgb);
         texturedVertex(consumer, pose, p1.x, p1.y, p1.z, u1, vBase, baseArgb);
         texturedVertex(consumer, pose, p0.x, p0.y, p0.z, u0, vBase, baseArgb);
      }
   }

   /**
    * Upper hemisphere built as latitude bands from the equator (phi 0) to the top (π/2), with
    * colour lerped band by band from bottom to top through lerpArgb, alpha included. Example:
    * rings 4 gives k values 0, 0.25, 0.5, 0.75 and 1, with a latStep of π/8.
    */
   public static void solidDome(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius, int rings, int segments, int bottomArgb, int topArgb) {
      if (rings < 2 || segments < 3 || radius <= 1.0E-6 || bottomArgb >>> 24 == 0 && topArgb >>> 24 == 0) {
         return;
      }

      double latStep = Math.PI / 2 / rings;
      double lonStep = (Math.PI * 2) / segments;

      for (int lat = 0; lat < rings; lat++) {
         float k0 = lat / (float)rings;
         float k1 = (lat + 1) / (float)rings;
         int c0 = lerpArgb(bottomArgb, topArgb, k0);
         int c1 = lerpArgb(bottomArgb, topArgb, k1);
         double phi0 = lat * latStep;
         double phi1 = (lat + 1) * latStep;
         double y0 = Math.sin(phi0) * radius;
         double y1 = Math.sin(phi1) * radius;
         double r0 = Math.cos(phi0) * radius;
         double r1 = Math.cos(phi1) * radius;

         for (int lon = 0; lon < segments; lon++) {
            double t0 = lon * lonStep;
            double t1 = (lon + 1) * lonStep;
            Vec3 p00 = center.add(Math.cos(t0) * r0, y0, Math.sin(t0) * r0);
            Vec3 p01 = center.add(Math.cos(t1) * r0, y0, Math.sin(t1) * r0);
            Vec3 p11 = center.add(Math.cos(t1) * r1, y1, Math.sin(t1) * r1);
            Vec3 p10 = center.add(Math.cos(t0) * r1, y1, Math.sin(t0) * r1);
            // The upper edge p10,p11 is passed first with c1, and the lower edge p01,p00 with c0,
            // matching the top/bottom colour order of solidGradientQuad.
            solidGradientQuad(consumer, matrix, p10, p11, p01, p00, c1, c0);
         }
      }
   }

   /**
    * Textured dome. u wraps uRepeat times around, and v = 1 − k + vScroll, so v is 1 + vScroll at
    * the equator and vScroll at the top. Changing vScroll slides the texture vertically.
    */
   public static void texturedDome(
      VertexConsumer consumer, Pose pose, Vec3 center, double radius, int rings, int segments, float uRepeat, float vScroll, int bottomArgb, int topArgb
   ) {
      if (rings < 2 || segments < 3 || radius <= 1.0E-6 || bottomArgb == 0 && topArgb == 0) {
         return;
      }

      double latStep = Math.PI / 2 / rings;
      double lonStep = (Math.PI * 2) / segments;
      float uStep = uRepeat / segments;

      for (int lat = 0; lat < rings; lat++) {
         float k0 = lat / (float)rings;
         float k1 = (lat + 1) / (float)rings;
         int c0 = lerpArgb(bottomArgb, topArgb, k0);
         int c1 = lerpArgb(bottomArgb, topArgb, k1);
         float v0 = 1.0F - k0 + vScroll;
         float v1 = 1.0F - k1 + vScroll;
         double phi0 = lat * latStep;
         double phi1 = (lat + 1) * latStep;
         double y0 = Math.sin(phi0) * radius;
         double y1 = Math.sin(phi1) * radius;
         double r0 = Math.cos(phi0) * radius;
         double r1 = Math.cos(phi1) * radius;

         for (int lon = 0; lon < segments; lon++) {
            double t0 = lon * lonStep;
            double t1 = (lon + 1) * lonStep;
            float u0 = lon * uStep;
            float u1 = (lon + 1) * uStep;
            Vec3 p00 = center.add(Math.cos(t0) * r0, y0, Math.sin(t0) * r0);
            Vec3 p01 = center.add(Math.cos(t1) * r0, y0, Math.sin(t1) * r0);
            Vec3 p11 = center.add(Math.cos(t1) * r1, y1, Math.sin(t1) * r1);
            Vec3 p10 = center.add(Math.cos(t0) * r1, y1, Math.sin(t0) * r1);
            // Upper edge first with v1 and c1, lower edge second with v0 and c0, so both the
            // texture and the colour run upward.
            texturedGradientQuad(consumer, pose, p10, p11, p01, p00, u0, v1, u1, v0, c1, c0, false);
         }
      }
   }

   /**
    * Gives the direction of the polyline at point i. The first point uses a forward difference,
    * the last a backward difference, and the others a central difference across both neighbours. A
    * zero-length result, for example from duplicate points, falls back to +Y. Requires 2 ≤ n ≤
    * points.length.
    */
   private static Vec3 ribbonTangent(Vec3[] points, int i, int n) {
      Vec3 dir;
      if (i == 0) {
         dir = points[1].subtract(points[0]);
      } else if (i == n - 1) {
         dir = points[n - 1].subtract(points[n - 2]);
      } else {
         dir = points[i + 1].subtract(points[i - 1]);
      }

      return dir.lengthSqr() < 1.0E-8 ? AXIS_Y : dir.normalize();
   }

   /**
    * Samples the ground height at the (cells+1)² grid corners and adds lift. The sampler is called
    * exactly (cells+1)² times per decal, row by row along z.
    */
   private static double[][] sampleTerrainGrid(Vec3 center, double halfSize, int cells, double lift, DoubleBinaryOperator sampler) {
      double[][] ys = new double[cells + 1][cells + 1];
      double step = halfSize * 2.0 / cells;
      double minX = center.x - halfSize;
      double minZ = center.z - halfSize;

      for (int gz = 0; gz <= cells; gz++) {
         double wz = minZ + gz * step;

         for (int gx = 0; gx <= cells; gx++) {
            double wx = minX + gx * step;
            ys[gz][gx] = sampler.applyAsDouble(wx, wz) + lift;
         }
      }

      return ys;
   }

   /**
    * Clamps factor to 0..1 and multiplies only the alpha byte, keeping RGB. Example: 0x80FFFFFF
    * with factor 0.5 gives alpha 64, so the result is 0x40FFFFFF.
    */
   private static int scaleAlpha(int argb, float factor) {
      int a = Mth.clamp(Math.round((argb >>> 24 & 255) * Mth.clamp(factor, 0.0F, 1.0F)), 0, 255);
      return a << 24 | argb & 0xFFFFFF;
   }

   /**
    * Lerps all four channels, alpha included, unlike mixRgb, which drops alpha.
    */
   private static int lerpArgb(int argbA, int argbB, float t) {
      float k = Mth.clamp(t, 0.0F, 1.0F);
      int a = Math.round(Mth.lerp(k, argbA >>> 24 & 255, argbB >>> 24 & 255));
      int r = Math.round(Mth.lerp(k, argbA >>> 16 & 255, argbB >>> 16 & 255));
      int g = Math.round(Mth.lerp(k, argbA >>> 8 & 255, argbB >>> 8 & 255));
      int b = Math.round(Mth.lerp(k, argbA & 255, argbB & 255));
      return a << 24 | r << 16 | g << 8 | b;
   }

   // Unit vector perpendicular to the axis; switches reference when the axis is nearly vertical.
   private static Vec3 perpendicularUnit(Vec3 unitAxis) {
      // The reference must not be nearly parallel to the axis, or the cross product shrinks toward
      // zero before normalising. Example: axis (0,1,0) gives (0,0,−1), and axis (1,0,0) gives
      // (0,0,1).
      Vec3 reference = Math.abs(unitAxis.y) > 0.95 ? AXIS_X : AXIS_Y;
      return unitAxis.cross(reference).normalize();
   }
}
