/*
 * Checks the custom boss-bar hook on each CustomizeGuiOverlayEvent.BossEventProgress. Renderers
 * registered by translation key or by matcher with a priority are tried in priority order, and the
 * first that matches alone decides, returning true to cancel the vanilla bar. Renderers get a
 * context with position, a drawing canvas, an increment setter and a shared gauge tracker. The
 * tracker holds a "ghost" of lost progress plus hurt and phase flashes, and it is cleared when the
 * client level changes or the player logs out. The tracker's timing rules and the canvas's
 * dropping, tiling and centring are then checked directly.
 */
package org.hp.hpslib.render.bossbar;

import static org.hp.hpslib.TestHost.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.hp.hpslib.TestHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HpsBossBarTest {
    /**
     * Names of the stub renderers, in the order they ran.
     */
    final List<String> called = new ArrayList<>();
    final LerpingBossEvent bar = new LerpingBossEvent(UUID.randomUUID(), Component.translatable("boss.a"), 1f);
    GuiGraphicsExtractor graphics;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.config(HpsBossBar.class, "bossbar.toml", null);
        // The config is loaded with no file text and a fresh level is entered before each test.
        TestHost.enterNewLevel();
    }

    @AfterEach
    void tearDown() {
        // The registry is static, so every id a test may register is removed; translation-key
        // registrations are stored under "key:" plus the key.
        for (String id : List.of("key:boss.a", "low", "high")) {
            HpsBossBar.unregister(id);
        }
    }

    CustomizeGuiOverlayEvent.BossEventProgress post(LerpingBossEvent boss) {
        // A new graphics object per post means its recorded calls belong to this post only.
        graphics = new GuiGraphicsExtractor(320, 240);
        // The bar is drawn at x 69, y 12 with increment 19 and a partial tick of 0.5.
        return TestHost.post(new CustomizeGuiOverlayEvent.BossEventProgress(graphics, new DeltaTracker(0.5f), boss, 69, 12, 19));
    }

    HpsBossBar.BossBarRenderer renderer(String name, boolean result) {
        return ctx -> {
            called.add(name);
            return result;
        };
    }

    @Test
    void registeredRendererDrawsTheBarAndCancelsVanilla() {
        HpsBossBar.registerByTranslationKey("boss.a", ctx -> {
            // This is recorded as 69, 12, 251, 17: the 182 by 5 box from the bar's corner.
            ctx.canvas().fill(ctx.x(), ctx.y(), ctx.x() + 182, ctx.y() + 5, 0xFF802020);
            // The centre x is 69 + 91 = 160, and y is 12 - 9 = 3. The recorded 142 is 160 minus
            // half the 36-unit width this harness gives the six-character name.
            ctx.canvas().drawCenteredText(ctx.bossEvent().getName(), ctx.x() + 91, ctx.y() - 9, 0xFFFFFFFF, true);
            ctx.setIncrement(30);
            return true;
        });
        var event = post(bar);
        assertTrue(event.isCanceled());
        // setIncrement overrides the 19 given to the event.
        assertEquals(30, event.getIncrement());
        assertEquals(List.of(69, 12, 251, 17, 0xFF802020), graphics.calls.get(0).args());
        assertEquals(List.of("boss.a", 160 - 18, 3, 0xFFFFFFFF, true), graphics.calls.get(1).args());
    }

    @Test
    void sharedGaugeHoldsTheGhostThenShrinksToTheLiveValue() {
        List<BossBarGaugeTracker.Sample> samples = new ArrayList<>();
        HpsBossBar.registerByTranslationKey("boss.a", ctx -> samples.add(ctx.sampleSharedGauge(0)));
        post(bar);
        // The first post recorded full progress; the drop to 0.5 then starts the hurt flash and
        // the held ghost.
        bar.progress = 0.5f;
        // The first loop post comes before any tick, so sample k, for k of 1 or more, is taken k -
        // 1 ticks after the drop.
        for (int i = 0; i < 60; i++) {
            post(bar);
            TestHost.tick(1);
        }
        BossBarGaugeTracker.Sample hit = samples.get(1);
        assertEquals(0.5f, hit.progress());
        assertEquals(1f, hit.ghostProgress());
        assertTrue(hit.holdingGhost());
        assertEquals(1f, hit.hurtFlash());
        assertEquals(1f, samples.get(10).ghostProgress(), "held for 10 ticks");
        // Sample 21 is 20 ticks after the drop: 10 ticks of hold, then 10 ticks shrinking at 0.012
        // each.
        assertEquals(1f - 10 * 0.012f, samples.get(21).ghostProgress(), 1e-4);
        // Shrinking 0.5 at 0.012 per tick takes about 42 ticks after the hold, well before sample
        // 60.
        assertEquals(0.5f, samples.get(60).ghostProgress(), "shrunk to live");
        assertEquals(0f, samples.get(60).hurtFlash());
    }

    @Test
    void firstMatchByPriorityDecidesAlone() {
        HpsBossBar.registerByMatcher("low", b -> true, renderer("low", true), 0);
        HpsBossBar.registerByMatcher("high", b -> true, renderer("high", false), 5);
        // Priority 5 runs first, and its false keeps vanilla without trying the lower renderer.
        assertFalse(post(bar).isCanceled(), "false keeps vanilla");
        assertEquals(List.of("high"), called);

        // The same id replaces the earlier entry; its matcher now refuses, so the priority-0
        // renderer runs and cancels.
        HpsBossBar.registerByMatcher("high", b -> false, renderer("high", true), 5);
        assertTrue(post(bar).isCanceled());
        assertEquals(List.of("high", "low"), called, "re-registering an id replaces it");

        HpsBossBar.unregister("low");
        assertFalse(post(bar).isCanceled());
        // No registration matches, so nothing new runs.
        assertEquals(2, called.size());
    }

    @Test
    void translationKeyIgnoresLiteralNamesAndOtherKeys() {
        HpsBossBar.registerByTranslationKey("boss.a", renderer("a", true));
        // A literal component with the key's text does not match, and neither does another key.
        assertFalse(post(new LerpingBossEvent(UUID.randomUUID(), Component.literal("boss.a"), 1f)).isCanceled());
        assertFalse(post(new LerpingBossEvent(UUID.randomUUID(), Component.translatable("boss.b"), 1f)).isCanceled());
        assertTrue(called.isEmpty());
    }

    @Test
    void disabledConfigLeavesVanillaAlone() throws Exception {
        HpsBossBar.registerByTranslationKey("boss.a", renderer("a", true));
        // Reloading the config with enabled=false skips both the renderers and all drawing.
        TestHost.config(HpsBossBar.class, "bossbar.toml", "enabled=false\n");
        assertFalse(post(bar).isCanceled());
        assertTrue(called.isEmpty());
        assertTrue(graphics.calls.isEmpty());
    }

    @Test
    void sharedTrackerClearedOnLevelChangeAndLogout() {
        // The renderer returns true only when the shared tracker gives a sample, so each post also
        // feeds the tracker.
        HpsBossBar.registerByTranslationKey("boss.a", ctx -> ctx.sampleSharedGauge(0) != null);
        BossBarGaugeTracker tracker = HpsBossBar.sharedTracker();
        long t = MC.level.gameTime;
        float now = t + 0.5f; // render time of every post: game time plus the partial tick
        post(bar);
        bar.progress = 0.2f;
        post(bar);
        // Sampling at the same render time as the last post leaves the 1.0 ghost held.
        assertEquals(1f, tracker.sample(bar.getId(), 0.2f, now, 0).ghostProgress(), "the drop holds the ghost");
        // A new ClientLevel with the same game time; the next post notices the change and clears
        // the tracker.
        MC.level = new ClientLevel();
        MC.level.gameTime = t;
        post(bar);
        assertEquals(0.2f, tracker.sample(bar.getId(), 0.2f, now, 0).ghostProgress(), "a new level starts at the live value");
        bar.progress = 0.1f;
        post(bar);
        // On the same level the entry survives, so the drop to 0.1 holds the 0.2 ghost.
        assertEquals(0.2f, tracker.sample(bar.getId(), 0.1f, now, 0).ghostProgress(), "entry survives on the same level");
        TestHost.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Logging out clears the tracker, so the next sample starts at the live 0.1.
        assertEquals(0.1f, tracker.sample(bar.getId(), 0.1f, now, 0).ghostProgress());
    }

    @Test
    void gaugeRules() {
        UUID id = UUID.randomUUID();
        // As traced below, this tracker has a 10-tick hold, a 0.02 shrink per tick, a 4-tick hurt
        // flash and an 18-tick phase flash.
        BossBarGaugeTracker linear = BossBarGaugeTracker.linear(10f, 0.02f, 4f, 18f);
        linear.sample(id, 0.9f, 0f, 0);
        // The first sample records 0.9, and an equal value two ticks later is not a drop.
        assertEquals(0f, linear.sample(id, 0.9f, 2f, 0).hurtFlash(), "no drop, no flash");
        var hit = linear.sample(id, 0.5f, 100f, 0);
        assertEquals(0.9f, hit.ghostProgress());
        // Two ticks into the 4-tick flash leaves 1 - 2/4 = 0.5.
        assertEquals(0.5f, linear.sample(id, 0.5f, 102f, 0).hurtFlash(), 1e-6);
        assertEquals(0.9f, linear.sample(id, 0.5f, 110f, 0).ghostProgress(), "hold window");
        // The hold ends at 110, and five ticks at 0.02 take the ghost from 0.9 to 0.8.
        assertEquals(0.8f, linear.sample(id, 0.5f, 115f, 0).ghostProgress(), 1e-5, "shrinks from hold end");
        assertEquals(0.5f, linear.sample(id, 0.5f, 150f, 0).ghostProgress(), "clamped at live");

        // The phase rising from 0 to 1 drops the ghost to the live 0.3 and starts the phase flash.
        var phase = linear.sample(id, 0.3f, 151f, 1);
        assertEquals(0.3f, phase.ghostProgress(), "rising phase resets the ghost");
        assertEquals(1f, phase.phaseFlash());
        // Nine ticks into the 18-tick phase flash gives 0.5. Going back to phase 0 does not
        // restart the flash, while rising again at 161 does.
        assertEquals(0.5f, linear.sample(id, 0.3f, 160f, 0).phaseFlash(), 1e-6, "falling phase only recorded");
        assertEquals(1f, linear.sample(id, 0.3f, 161f, 1).phaseFlash());

        // Time 100 comes before the last sample at 161, so the entry is discarded and the ghost
        // starts at the live value.
        assertEquals(0.2f, linear.sample(id, 0.2f, 100f, 1).ghostProgress(), "time reversed: entry pruned");
        linear.sample(id, 0.1f, 101f, 1);
        // A 299-tick gap since the last sample also discards the entry.
        assertEquals(0.1f, linear.sample(id, 0.1f, 400f, 1).ghostProgress(), "stale: entry pruned");

        // This tracker has no hold, and the gap halves each tick.
        BossBarGaugeTracker exp = BossBarGaugeTracker.exponential(0f, 0.5f, 4f, 18f);
        exp.sample(id, 1f, 0f, 0);
        exp.sample(id, 0f, 1f, 0);
        // Although 99 ticks passed, only 5 are applied per call: 0.5^5 = 1/32.
        assertEquals(1f / 32f, exp.sample(id, 0f, 100f, 0).ghostProgress(), 1e-6, "at most 5 ticks a call");
        // Five more ticks give 1/1024, about 0.00098, which is under 0.002, so the ghost snaps to
        // the live 0.
        assertEquals(0f, exp.sample(id, 0f, 105f, 0).ghostProgress(), "gap under 0.002 snaps shut");
    }

    @Test
    void canvasDropsDegenerateDrawsTilesAtEdgesAndCentresText() {
        graphics = new GuiGraphicsExtractor(100, 100);
        HpsBossBarCanvas canvas = new HpsBossBarCanvas(graphics);
        Identifier tex = Identifier.fromNamespaceAndPath("test", "bar");
        // Each of these draws has a zero extent, a zero tile width or a fully transparent colour,
        // so none reaches the graphics.
        canvas.fill(5, 5, 5, 10, 0xFF000000);
        canvas.fill(0, 0, 10, 10, 0x00FFFFFF);
        canvas.blit(tex, 0, 0, 0, 0, 0, 5, 16, 16);
        canvas.blitScaled(tex, 0, 0, 5, 5, 0, 0, 0, 5, 16, 16);
        canvas.blitTinted(tex, 0, 0, 5, 5, 0, 0, 5, 5, 16, 16, 0x00FFFFFF);
        canvas.tileHorizontal(tex, 0, 0, 0, 5, 5, 0, 0, 16, 16);
        assertTrue(graphics.calls.isEmpty());

        // Width 30 from offset 5 in 16-wide tiles gives a first piece of 11 at u 5, a whole tile
        // of 16, then the remaining 3.
        canvas.tileHorizontal(tex, 10, 2, 3f, 30, 5, 16, 5, 64, 16);
        // Offset -3 wraps to u 13, giving a 3-wide piece and then the remaining 1 at u 0.
        canvas.tileHorizontal(tex, 0, 0, 0f, 4, 5, 16, -3, 64, 16);
        // Arguments 1 to 5 of each call are x, y, u, v and width.
        List<List<Object>> blits = graphics.calls.stream().map(c -> c.args().subList(1, 6)).toList();
        assertEquals(List.of(
                List.of(10, 2, 5f, 3f, 11), List.of(21, 2, 0f, 3f, 16), List.of(37, 2, 0f, 3f, 3),
                List.of(0, 0, 13f, 0f, 3), List.of(3, 0, 0f, 0f, 1)), blits);

        graphics.calls.clear();
        // Centred at 100, the text is drawn at 88, which is half of the 24-unit width this harness
        // gives four characters.
        canvas.drawCenteredText(Component.literal("abcd"), 100, 7, 0xFFFFFFFF, false);
        assertEquals(List.of("abcd", 88, 7, 0xFFFFFFFF, false), graphics.calls.get(0).args());
    }
}
