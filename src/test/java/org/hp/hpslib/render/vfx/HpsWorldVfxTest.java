/*
 * Exercises the world effect list. Added effects are ticked in insertion order on each client tick
 * and drawn at the AfterTranslucentParticles stage relative to the camera. An effect is removed
 * when its tick returns false or throws, the list is trimmed to the configured cap, and everything
 * is cleared on disable, level change or logout. The inner Fx effect writes each tick and render
 * to the shared log, so the tests can assert order and removal. The render helper clears the
 * shared buffers and checks that the pose stack comes back to identity.
 */
package org.hp.hpslib.render.vfx;

import static org.hp.hpslib.TestHost.MC;
import static org.hp.hpslib.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.hp.hpslib.TestHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HpsWorldVfxTest {
    final List<String> log = new ArrayList<>();

    /** A test effect: lives `life` ticks, draws one quad at its anchor (or the origin). */
    class Fx implements HpsWorldEffect {
        final String name;
        int life;
        Vec3 anchor;
        /**
         * 64 blocks unless a test changes it, enough for every anchor placed by default.
         */
        double maxDistance = 64;
        boolean disposable = true;
        int priority;
        boolean throwOnTick;
        boolean throwOnRender;
        Runnable onTick;
        RenderType type = HpsVfxRenderTypes.solidTranslucent();

        Fx(String name, int life) {
            this.name = name;
            this.life = life;
        }

        public boolean tick(ClientLevel level) {
            log.add("tick " + name);
            if (throwOnTick) {
                throw new IllegalStateException("boom");
            }
            if (onTick != null) {
                onTick.run();
            }
            // Returns false on the tick that takes life to zero, so a life of 2 is ticked twice
            // and then removed.
            return --life > 0;
        }

        public void render(HpsWorldVfx.RenderContext ctx) {
            if (throwOnRender) {
                throw new IllegalStateException("boom");
            }
            log.add("render " + name);
            // Anchorless effects draw their quad at the world origin.
            Vec3 p = anchor != null ? anchor : new Vec3(0, 0, 0);
            ctx.submit(type, (pose, consumer) -> HpsVfxGeometry.solidQuad(consumer, pose.pose(), p, p.add(1, 0, 0), p.add(1, 0, 1), p.add(0, 0, 1), 0xFFFFFFFF));
        }

        public Vec3 anchorPos() {
            return anchor;
        }

        public double maxRenderDistance() {
            return maxDistance;
        }

        public boolean isDisposable() {
            return disposable;
        }

        public int priority() {
            return priority;
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        TestHost.config(HpsWorldVfx.class, "vfx.toml", null);
        TestHost.enterNewLevel();
        MC.gameRenderer.getMainCamera().position = new Vec3(0, 0, 0);
    }

    static MultiBufferSource.BufferSource render() {
        // The buffer source is shared through MC, so it is emptied first and holds only this
        // render's batches and ended list.
        MultiBufferSource.BufferSource buffers = MC.renderBuffers().bufferSource();
        buffers.buffers.clear();
        buffers.endedBatches.clear();
        PoseStack poseStack = new PoseStack();
        TestHost.post(new RenderLevelStageEvent.AfterTranslucentParticles(poseStack));
        // The stage handler must pop whatever it pushed, leaving the identity matrix.
        assertEquals(new org.joml.Matrix4f(), poseStack.last().pose(), "pose popped");
        return buffers;
    }

    @Test
    void effectsTickRenderAtCameraOriginAndLeaveWhenDone() {
        // With the camera at (10, 5, 0), positions are written relative to it: a at (11, 5, 0)
        // becomes (1, 0, 0) and b at the origin becomes x = -10.
        MC.gameRenderer.getMainCamera().position = new Vec3(10, 5, 0);
        Fx a = new Fx("a", 2);
        a.anchor = new Vec3(11, 5, 0);
        Fx b = new Fx("b", 5);
        HpsWorldVfx.add(a);
        HpsWorldVfx.add(b);
        tick(1);
        MultiBufferSource.BufferSource buffers = render();
        VertexConsumer consumer = buffers.buffers.get(HpsVfxRenderTypes.solidTranslucent());
        // Both quads share one solid translucent batch, with a's four vertices first.
        assertEquals(8, consumer.vertices.size());
        assertEquals(1f, consumer.vertices.get(0).x);
        assertEquals(0f, consumer.vertices.get(0).y);
        assertEquals(-10f, consumer.vertices.get(4).x);
        assertEquals(List.of(HpsVfxRenderTypes.solidTranslucent()), buffers.endedBatches, "each used batch ended once");
        tick(1);
        // a, with a life of 2, is gone after the second tick, so only b remains.
        assertEquals(1, HpsWorldVfx.activeCount());
        // The log shows one render pass between two tick passes, each in insertion order.
        assertEquals(List.of("tick a", "tick b", "render a", "render b", "tick a", "tick b"), log);
    }

    @Test
    void falseOrThrowRemovesAndAddsDuringTickJoinAfterIt() {
        Fx thrower = new Fx("t", 9);
        thrower.throwOnTick = true;
        Fx adder = new Fx("adder", 9);
        adder.onTick = () -> {
            // The adder logs before running this hook, so on its first tick the log already holds
            // 3 entries and "late" is added then. "late" is not ticked in that pass and runs only
            // on the next one.
            if (log.size() == 3) {
                HpsWorldVfx.add(new Fx("late", 9));
            }
        };
        HpsWorldVfx.add(thrower);
        HpsWorldVfx.add(new Fx("once", 1));
        HpsWorldVfx.add(adder);
        tick(1);
        assertEquals(List.of("tick t", "tick once", "tick adder"), log);
        // The thrower and the one-tick effect are gone; the adder and "late" remain.
        assertEquals(2, HpsWorldVfx.activeCount());
        tick(1);
        assertEquals(List.of("tick adder", "tick late"), log.subList(3, 5));
    }

    @Test
    void capDropsLowestPriorityDisposableFirstAndNonDisposableOnlyPastTwiceTheCap() throws Exception {
        // A cap of 1 is clamped to 32, as the next assertion shows.
        TestHost.config(HpsWorldVfx.class, "vfx.toml", "max_effects=1\n");
        for (int i = 0; i < 32; i++) {
            Fx fx = new Fx("k" + i, 99);
            fx.priority = 5;
            HpsWorldVfx.add(fx);
        }
        assertEquals(32, HpsWorldVfx.activeCount(), "clamped to the minimum of 32");
        HpsWorldVfx.clear();
        for (int i = 0; i < 31; i++) {
            Fx fx = new Fx("k" + i, 99);
            fx.priority = 5;
            HpsWorldVfx.add(fx);
        }
        Fx a = new Fx("A", 99);
        Fx b = new Fx("B", 99);
        Fx c = new Fx("C", 99);
        a.priority = c.priority = 3;
        b.priority = 1;
        HpsWorldVfx.add(a);
        HpsWorldVfx.add(b);
        HpsWorldVfx.add(c);
        tick(1);
        // 31 k effects plus A, B and C make 34, two over the cap of 32. B goes first as the lowest
        // priority, then A as the earlier of the tied priority 3 effects; the priority 5 k effects
        // all stay.
        assertEquals(List.of("tick C"), log.stream().filter(s -> !s.contains(" k")).toList(), "lowest first, then the earlier of a tie");

        HpsWorldVfx.clear();
        // Non-disposable effects may reach twice the cap, 64, so the 65th add drops the oldest,
        // n0.
        for (int i = 0; i < 65; i++) {
            Fx fx = new Fx("n" + i, 99);
            fx.disposable = false;
            HpsWorldVfx.add(fx);
        }
        assertEquals(64, HpsWorldVfx.activeCount());
        log.clear();
        tick(1);
        assertEquals("tick n1", log.get(0), "oldest dropped");
    }

    @Test
    void disabledLevelChangeAndLogoutClear() throws Exception {
        HpsWorldVfx.add(new Fx("a", 99));
        TestHost.config(HpsWorldVfx.class, "vfx.toml", "enabled=false\n");
        // A disabled config clears the list on the next tick, and adds made while disabled are
        // ignored.
        tick(1);
        assertEquals(0, HpsWorldVfx.activeCount());
        HpsWorldVfx.add(new Fx("b", 99));
        assertEquals(0, HpsWorldVfx.activeCount(), "add ignored while disabled");
        TestHost.config(HpsWorldVfx.class, "vfx.toml", null);

        HpsWorldVfx.add(new Fx("c", 99));
        MC.level = new ClientLevel();
        // The level swap is seen on this tick and clears c before it is ticked, which is why the
        // log stays empty.
        tick(1);
        assertEquals(0, HpsWorldVfx.activeCount());
        HpsWorldVfx.add(new Fx("d", 99));
        TestHost.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(0, HpsWorldVfx.activeCount());
        assertTrue(log.isEmpty());
    }

    @Test
    void renderCullsByScaledDistanceDrawsAnchorlessAndSurvivesThrows() throws Exception {
        // The scale halves every effect's range of 30 to 15, so near at 14 is drawn and far at 16
        // is culled.
        TestHost.config(HpsWorldVfx.class, "vfx.toml", "render_distance_scale=0.5\n");
        Fx near = new Fx("near", 9);
        near.anchor = new Vec3(14, 0, 0);
        near.maxDistance = 30;
        Fx far = new Fx("far", 9);
        far.anchor = new Vec3(16, 0, 0);
        far.maxDistance = 30;
        Fx broken = new Fx("broken", 9);
        broken.throwOnRender = true;
        Fx glow = new Fx("glow", 9);
        glow.type = HpsVfxRenderTypes.solidAdditiveGlow();
        for (Fx fx : List.of(near, far, broken, new Fx("anchorless", 9), glow)) {
            HpsWorldVfx.add(fx);
        }
        MultiBufferSource.BufferSource buffers = render();
        // The broken effect throws, but the effects after it still render; glow goes to a second
        // batch.
        assertEquals(List.of("render near", "render anchorless", "render glow"), log);
        // Batches end in order of first use.
        assertEquals(List.of(HpsVfxRenderTypes.solidTranslucent(), HpsVfxRenderTypes.solidAdditiveGlow()), buffers.endedBatches);
    }
}
