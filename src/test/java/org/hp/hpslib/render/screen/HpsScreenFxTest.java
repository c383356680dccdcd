/*
 * Tests the screen overlay effects through the test host: each test loads the effect config,
 * enters a new level, triggers flashes, vignettes, tints or pulses, advances client ticks, and
 * then posts a GUI render event whose recorded draw calls are read back. The frame helper reduces
 * each recorded call to its operation, alpha byte and RGB. It also asserts that every draw covers
 * the full 320 by 240 screen, so the tests only compare the decay and easing arithmetic. Expected
 * alphas are rebuilt here with the same float formulas, so a change to any decay constant must be
 * mirrored in these expressions.
 */
package org.hp.hpslib.render.screen;

import static org.hp.hpslib.TestHost.MC;
import static org.hp.hpslib.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.hp.hpslib.TestHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HpsScreenFxTest {
    /**
     * Identifier the vignette texture is expected under in the texture manager once a vignette has
     * been drawn; the blit check and the texture test both look it up by this value.
     */
    static final Identifier VIGNETTE = Identifier.fromNamespaceAndPath("hpslib", "dynamic/soft_vignette");

    @BeforeEach
    void setUp() throws Exception {
        // The config is reset before the level is entered, so no override from an earlier test
        // carries over. The level change tests show that entering a level clears every active
        // effect.
        TestHost.config(HpsScreenFx.class, "screen_fx.toml", null);
        TestHost.enterNewLevel();
    }

    /** One GUI frame: each draw as [op, alpha, rgb]. */
    static List<List<Object>> frame(float partialTick) {
        // The recording graphics object keeps each draw in calls, and its 320 by 240 size is what
        // the coordinate checks below expect.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
        TestHost.post(new RenderGuiEvent.Post(graphics, new DeltaTracker(partialTick)));
        return graphics.calls.stream().map(c -> {
            boolean fill = c.op().equals("fill");
            if (!fill) {
                // A blit must name the vignette texture and stretch it over the whole screen; the
                // last four values are fixed at 128.
                assertEquals(List.of(VIGNETTE, 0, 0, 0f, 0f, 320, 240, 128, 128, 128, 128), c.args().subList(0, 11));
            } else {
                assertEquals(List.of(0, 0, 320, 240), c.args().subList(0, 4));
            }
            // The colour sits at index 4 for a fill and index 11 for a blit. The unsigned shift
            // keeps the alpha byte positive, so 0x80800000 yields 128 rather than a negative
            // number.
            int argb = (int) c.args().get(fill ? 4 : 11);
            return List.<Object>of(c.op(), argb >>> 24, argb & 0xFFFFFF);
        }).toList();
    }

    /**
     * Rounds the float alpha to a byte, so 0.6 becomes 153 and 0.5 becomes 128 because 127.5
     * rounds up.
     */
    static int alpha(float value) {
        return Math.round(value * 255f);
    }

    @Test
    void triggersDrawDecayAndScaleByDistance() {
        HpsScreenFx.flash(0.6f, 0xFFFFFF);
        HpsScreenFx.vignette(0.5f, 0x800000);
        // The vignette blit comes before the flash fill in this frame.
        assertEquals(List.of(List.of("blit", alpha(0.5f), 0x800000), List.of("fill", alpha(0.6f), 0xFFFFFF)), frame(1f));
        assertTrue(MC.getTextureManager().getTexture(VIGNETTE) != null);
        tick(1);
        // After one tick the vignette is multiplied by 0.88 and the flash goes through value * 0.8
        // - 0.012, so 0.6 becomes 0.468, which is 119 as a byte.
        assertEquals(List.of(List.of("blit", alpha(0.5f * 0.88f), 0x800000), List.of("fill", alpha(0.6f * 0.8f - 0.012f), 0xFFFFFF)), frame(1f));
        // A partial tick of 0.5 lands halfway between the last two tick values: the vignette is
        // halfway from 0.5 to 0.44, and the flash is halfway from 0.6 to 0.468, which is 0.534.
        assertEquals(List.of(List.of("blit", alpha(0.5f * 0.94f), 0x800000), List.of("fill", alpha(0.6f * 0.9f - 0.006f), 0xFFFFFF)), frame(0.5f));

        TestHost.enterNewLevel();
        // The point is 30 blocks from the origin, outside the radius of 12, so nothing is drawn.
        HpsScreenFx.flashAt(new Vec3(30, 0, 0), 12, 1f, 0x00FF00);
        assertTrue(frame(1f).isEmpty(), "out of range");
        // At 6 blocks out of a radius of 12, full strength 1 is halved to 0.5, which is the
        // expected alpha.
        HpsScreenFx.flashAt(new Vec3(0, 0, 6), 12, 1f, 0x00FF00);
        assertEquals(List.of(List.of("fill", alpha(0.5f), 0x00FF00)), frame(1f));
    }

    @Test
    void flashDecaysThenSnapsToZero() {
        HpsScreenFx.flash(0.5f, 0xFFFFFF);
        float expected = 0.5f;
        for (int i = 0; i < 12; i++) {
            tick(1);
            // Each tick applies the flash decay, clamped at zero. From 0.5 the values run 0.388,
            // 0.298, 0.227 and so on.
            expected = Math.max(0f, expected * 0.8f - 0.012f);
            // Values under 0.004 are snapped to zero, which ends the flash on the tenth tick; the
            // remaining loop passes check that the frame stays empty.
            if (expected < 0.004f) {
                expected = 0f;
            }
            List<List<Object>> draws = frame(1f);
            assertEquals(expected == 0f ? List.of() : List.of(List.of("fill", alpha(expected), 0xFFFFFF)), draws);
        }
        assertEquals(0f, expected);
    }

    @Test
    void sustainedChannelsEaseTowardTargetAndFadeOnceDropped() {
        float vig = 0f;
        float tint = 0f;
        for (int i = 0; i < 3; i++) {
            HpsScreenFx.sustainVignette(0.8f, 0x102030);
            HpsScreenFx.sustainTint(1f, 0x405060);
            tick(1);
            // The vignette moves a quarter of the way toward 0.8 each tick, so the first tick
            // gives 0.2.
            vig += 0.25f * (0.8f - vig);
            // The tint moves 22 percent toward 0.65 rather than the requested 1, so the tint
            // target is capped at 0.65; the first tick gives 0.143.
            tint += 0.22f * (0.65f - tint);
        }
        // In this frame the tint fill is drawn before the vignette blit.
        assertEquals(List.of(List.of("fill", alpha(tint), 0x405060), List.of("blit", alpha(vig), 0x102030)), frame(1f));
        // No sustain call comes before this tick, so both channels fall back to the 0.88 per tick
        // fade.
        tick(1);
        assertEquals(List.of(List.of("fill", alpha(tint * 0.88f), 0x405060), List.of("blit", alpha(vig * 0.88f), 0x102030)), frame(1f));
    }

    @Test
    void pulseIsCappedAndOnlyAStrongerTriggerReplacesColour() {
        HpsScreenFx.pulse(1f, 0x00FFFF);
        HpsScreenFx.flash(0.5f, 0xFF0000);
        HpsScreenFx.flash(0.4f, 0x0000FF);
        // The pulse of 1 is capped at 0.85 and drawn with the vignette texture. The weaker 0.4
        // flash changes neither the strength nor the red colour of the 0.5 flash.
        assertEquals(List.of(List.of("blit", alpha(0.85f), 0x00FFFF), List.of("fill", alpha(0.5f), 0xFF0000)), frame(1f));
        HpsScreenFx.flash(0.7f, 0x00FF00);
        // A stronger trigger takes over both strength and colour; index 1 skips the pulse blit.
        assertEquals(List.of("fill", alpha(0.7f), 0x00FF00), frame(1f).get(1));
    }

    @Test
    void configScalesAndGatesEffects() throws Exception {
        // Intensity 0.5 halves the vignette from 0.6 to 0.3, the flash is capped at 0.2 instead of
        // being halved, and the pulse is dropped.
        TestHost.config(HpsScreenFx.class, "screen_fx.toml", "intensity=0.5\nmax_flash_alpha=0.2\nallow_pulse=false\n");
        HpsScreenFx.flash(1f, 0xFFFFFF);
        HpsScreenFx.vignette(0.6f, 0);
        HpsScreenFx.pulse(1f, 0);
        assertEquals(List.of(List.of("blit", alpha(0.3f), 0), List.of("fill", alpha(0.2f), 0xFFFFFF)), frame(1f));

        TestHost.config(HpsScreenFx.class, "screen_fx.toml", "allow_vignette=false\n");
        // The clear removes the effects of the previous block, so an empty frame can only mean
        // that the vignette calls were ignored.
        HpsScreenFx.clear();
        HpsScreenFx.vignette(0.6f, 0);
        HpsScreenFx.sustainVignette(0.6f, 0);
        tick(1);
        assertTrue(frame(1f).isEmpty());

        TestHost.config(HpsScreenFx.class, "screen_fx.toml", "enabled=false\n");
        HpsScreenFx.flash(1f, 0xFFFFFF);
        HpsScreenFx.sustainTint(0.5f, 0);
        tick(1);
        // The defaults are restored before drawing, so the empty frame shows that triggers made
        // while disabled were dropped and not merely hidden.
        TestHost.config(HpsScreenFx.class, "screen_fx.toml", null);
        assertTrue(frame(1f).isEmpty());
    }

    @Test
    void pauseFreezesAndLevelChangeOrLogoutClears() {
        HpsScreenFx.flash(0.5f, 0xFFFFFF);
        MC.paused = true;
        // Five paused ticks leave the flash at its full 0.5.
        tick(5);
        MC.paused = false;
        assertEquals(List.of(List.of("fill", alpha(0.5f), 0xFFFFFF)), frame(1f));

        // The level is swapped directly, and the following tick is what notices the change and
        // clears the effects.
        MC.level = new ClientLevel();
        tick(1);
        assertTrue(frame(1f).isEmpty());

        HpsScreenFx.flash(0.5f, 0xFFFFFF);
        // Logging out clears the effects at once, with no tick in between.
        TestHost.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(frame(1f).isEmpty());
    }

    @Test
    void vignetteTextureAlphaRisesFromCentreToCorners() {
        HpsScreenFx.vignette(0.5f, 0);
        frame(1f);
        NativeImage image = MC.getTextureManager().getTexture(VIGNETTE).getPixels();
        int last = -1;
        // Walks the diagonal from the texture centre at 64 to the corner; the alpha must never
        // fall along the way.
        for (int i = 64; i < 128; i++) {
            int a = image.getPixel(i, i) >>> 24;
            assertTrue(a >= last);
            last = a;
        }
        assertEquals(0, image.getPixel(64, 64) >>> 24);
        assertEquals(255, image.getPixel(0, 0) >>> 24);
        assertEquals(255, image.getPixel(127, 127) >>> 24);
        // The texture is white, so the draw colour alone sets the tint.
        assertEquals(0xFFFFFF, image.getPixel(0, 0) & 0xFFFFFF);
    }
}
