/*
 * Exercises boss music through the test host's sound and music managers. Keyed requests carry a
 * priority and a squared distance, and must be renewed within ten ticks. The winning request plays
 * as a tickable sound that fades in, while released or lapsed requests fade out and stop. A new
 * winner waits for the old track to fade out unless the engine already ended it. Vanilla music is
 * stopped at the start and then periodically, and disabling, zero volume or a muted slider give
 * music back, as do level change and logout.
 */
package org.hp.hpslib.sound;

import static org.hp.hpslib.TestHost.MC;
import static org.hp.hpslib.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.hp.hpslib.TestHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HpsBossMusicTest {
    static final SoundEvent A = new SoundEvent(Identifier.fromNamespaceAndPath("test", "a"));
    static final SoundEvent B = new SoundEvent(Identifier.fromNamespaceAndPath("test", "b"));

    @BeforeEach
    void setUp() throws Exception {
        TestHost.config(HpsBossMusic.class, "music.toml", null);
        TestHost.enterNewLevel();
        // The stop counter lives on the shared music manager, so it is zeroed to make the counts
        // in the vanilla music test exact.
        MC.getMusicManager().stopCount = 0;
    }

    static List<AbstractTickableSoundInstance> playing() {
        // Every playing instance is cast to a tickable sound so its volume can be read.
        return MC.getSoundManager().playing.stream().map(s -> (AbstractTickableSoundInstance) s).toList();
    }

    static SoundEvent playingSound() {
        assertEquals(1, playing().size());
        return playing().get(0).getSound();
    }

    static LivingEntity bossAt(double x) {
        LivingEntity boss = new LivingEntity(MC.level);
        boss.setPos(x, 0, 0);
        return boss;
    }

    /**
     * Renews the request before each tick, keeping it from lapsing.
     */
    static void hold(Object key, SoundEvent sound, int priority, double distSq, int ticks) {
        for (int i = 0; i < ticks; i++) {
            HpsBossMusic.request(key, sound, priority, distSq, true);
            tick(1);
        }
    }

    @Test
    void bossRequestPlaysAndFadesInThenReleaseFadesOutAndStops() {
        LivingEntity boss = bossAt(10);
        float last = 0;
        for (int i = 0; i < 30; i++) {
            // 32 is a hearing range: bossAt(10) is inside it, while bossAt(40) in the last test is
            // not.
            HpsBossMusic.request(boss, A, 1, 32);
            tick(1);
            float volume = playing().get(0).getVolume();
            assertTrue(volume > last, "fading in");
            last = volume;
        }
        // Thirty renewed ticks raise the volume strictly each tick, up to full volume.
        assertEquals(1.0f, last, 1e-4);
        assertTrue(HpsBossMusic.isPlaying());
        assertEquals(A, playingSound());

        HpsBossMusic.release(boss);
        // After release the volume drops below 0.75 within 10 ticks and the track has stopped 25
        // ticks later.
        tick(10);
        assertTrue(playing().get(0).getVolume() < 0.75f, "fading out");
        tick(25);
        assertFalse(HpsBossMusic.isPlaying());
        assertTrue(playing().isEmpty());
    }

    @Test
    void higherPriorityWinsThenTheNearer() {
        // The first request is made once and not renewed, but it is still within its ten ticks
        // when the priority 2 request outranks it despite being farther away.
        HpsBossMusic.request("near", A, 1, 4, true);
        hold("far", B, 2, 400, 1);
        assertEquals(B, playingSound());

        TestHost.enterNewLevel();
        HpsBossMusic.request("far", A, 1, 400, true);
        // When priorities are equal, the smaller squared distance, 4 against 400, wins.
        hold("near", B, 1, 4, 1);
        assertEquals(B, playingSound());
    }

    @Test
    void requestNotRefreshedLapsesAfterTenTicks() {
        hold("k", A, 1, 0, 1);
        // Nine ticks have passed since the request, and the volume is still rising.
        tick(8);
        float peak = playing().get(0).getVolume();
        tick(1);
        assertTrue(playing().get(0).getVolume() > peak, "still requested on the 10th tick");
        // On the eleventh tick the request has lapsed, so the volume stops climbing and then
        // falls; the track is gone within 15 more ticks.
        tick(1);
        assertTrue(playing().get(0).getVolume() < peak + 0.04f, "lapsed: fading out");
        tick(15);
        assertTrue(playing().isEmpty());
    }

    @Test
    void newWinnerStartsOnlyAfterOldTrackFadedOut() {
        hold("a", A, 1, 0, 40);
        assertEquals(1.0f, playing().get(0).getVolume(), 1e-4);
        // Ten ticks are not enough for A to fade out from full volume, but after eight more, B has
        // taken over.
        hold("b", B, 5, 0, 10);
        assertEquals(A, playingSound(), "old track still fading");
        hold("b", B, 5, 0, 8);
        assertEquals(B, playingSound());
    }

    @Test
    void trackTheEngineEndedIsReplayedOrReplaced() {
        HpsBossMusic.request("k", A, 1, 0, false);
        tick(1);
        AbstractTickableSoundInstance first = playing().get(0);
        // Emptying the list stands in for the engine dropping a track that has finished.
        MC.getSoundManager().playing.clear(); // the engine drops the track at its natural end
        HpsBossMusic.request("k", A, 1, 0, false);
        tick(1);
        assertEquals(A, playingSound(), "the same sound plays again");
        // The replay is a new sound instance, not the old one restarted.
        assertNotSame(first, playing().get(0));

        MC.getSoundManager().playing.clear();
        hold("b", B, 5, 0, 1);
        assertEquals(B, playingSound(), "the new winner starts without waiting for a fade");
        MC.getSoundManager().playing.clear();
        // isPlaying checks the engine's list itself, so a track that ends between ticks is seen at
        // once.
        assertFalse(HpsBossMusic.isPlaying(), "ended between ticks");
    }

    @Test
    void vanillaMusicStoppedAtStartAndEveryTenTicks() {
        hold("k", A, 1, 0, 1);
        // After 1, 10 and 20 ticks the stop counter reads 1, 2 and 3.
        assertEquals(1, MC.getMusicManager().stopCount);
        hold("k", A, 1, 0, 9);
        assertEquals(2, MC.getMusicManager().stopCount);
        hold("k", A, 1, 0, 10);
        assertEquals(3, MC.getMusicManager().stopCount);
    }

    @Test
    void disabledZeroVolumeOrMutedSliderHandMusicBack() throws Exception {
        // Each of the three ways must stop the track on the very next tick and drop the pending
        // requests.
        for (String setup : new String[]{"enabled=false", "volume=0", "slider"}) {
            TestHost.config(HpsBossMusic.class, "music.toml", null);
            TestHost.enterNewLevel();
            hold("k", A, 1, 0, 5);
            assertTrue(HpsBossMusic.isPlaying());
            if (setup.equals("slider")) {
                MC.options.setSoundSourceVolume(SoundSource.MUSIC, 0f);
            } else {
                TestHost.config(HpsBossMusic.class, "music.toml", setup + "\n");
            }
            hold("k", A, 1, 0, 1);
            assertFalse(HpsBossMusic.isPlaying(), setup);
            assertTrue(playing().isEmpty(), setup);
            // The slider is restored so that the next case starts with music audible.
            MC.options.setSoundSourceVolume(SoundSource.MUSIC, 1f);
            TestHost.config(HpsBossMusic.class, "music.toml", null);
            tick(1);
            assertFalse(HpsBossMusic.isPlaying(), "requests dropped: " + setup);
        }
    }

    @Test
    void levelChangeOrLogoutClearsEverything() {
        hold("k", A, 1, 0, 5);
        // The level swap takes effect on the next tick, which stops the track.
        MC.level = new ClientLevel();
        tick(1);
        assertFalse(HpsBossMusic.isPlaying());
        assertTrue(playing().isEmpty());

        hold("k", A, 1, 0, 3);
        // Logging out stops the track without a tick; the two later ticks show that the request
        // was dropped too, since nothing restarts.
        TestHost.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(playing().isEmpty());
        tick(2);
        assertFalse(HpsBossMusic.isPlaying(), "request cleared too");
    }

    @Test
    void entityFormSkipsBossesThatCannotBeHeard() {
        LivingEntity dead = bossAt(1);
        dead.setHealth(0);
        LivingEntity removed = bossAt(1);
        removed.removed = true;
        LivingEntity silent = bossAt(1);
        silent.silent = true;
        LivingEntity elsewhere = new LivingEntity(new ClientLevel());
        LivingEntity far = bossAt(40);
        // A dead, removed, silent, other-level or out-of-range boss is skipped, so none of these
        // requests starts music.
        for (LivingEntity boss : List.of(dead, removed, silent, elsewhere, far)) {
            HpsBossMusic.request(boss, A, 1, 32);
        }
        tick(1);
        assertFalse(HpsBossMusic.isPlaying());
        // A range of 0 lifts the distance check, so the boss at 40 is heard.
        HpsBossMusic.request(far, A, 1, 0);
        tick(1);
        assertTrue(HpsBossMusic.isPlaying(), "0 = no range limit");
    }
}
