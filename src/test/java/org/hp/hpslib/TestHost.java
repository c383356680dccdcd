package org.hp.hpslib;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.hp.hpslib.config.HpsHotConfig;
import org.hp.hpslib.render.bossbar.HpsBossBar;
import org.hp.hpslib.render.screen.HpsScreenFx;
import org.hp.hpslib.render.vfx.HpsVfxRenderTypes;
import org.hp.hpslib.render.vfx.HpsWorldVfx;
import org.hp.hpslib.sound.HpsBossMusic;

/** The host's part for the tests: one real bus with the mod started and its subscribers registered, as the loader does. */
public final class TestHost {
    public static final Minecraft MC = Minecraft.getInstance();
    public static final IEventBus BUS = BusBuilder.builder().build();

    static {
        new Hpslib();
        for (Class<?> subscriber : new Class<?>[]{HpsBossMusic.class, HpsVfxRenderTypes.class, HpsWorldVfx.class,
                HpsScreenFx.class, HpsBossBar.class}) {
            BUS.register(subscriber);
        }
    }

    private TestHost() {
    }

    public static <T extends Event> T post(T event) {
        return BUS.post(event);
    }

    /** A fresh client level with a player at the origin; one tick lets every subscriber see the change. */
    public static ClientLevel enterNewLevel() {
        MC.paused = false;
        MC.options.setSoundSourceVolume(SoundSource.MUSIC, 1.0F);
        MC.level = new ClientLevel();
        MC.player = new Player(MC.level);
        tick(1);
        return MC.level;
    }

    /** One client tick as the game runs it: the tick event, then the sound manager's tick. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MC.level.gameTime++;
            post(new ClientTickEvent.Post());
            MC.getSoundManager().tick();
        }
    }

    /** Writes an owner's config file (null = delete it, so defaults are written again) and makes it re-read now. */
    public static void config(Class<?> owner, String fileName, String text) throws Exception {
        Path file = HpsHotConfig.hpslibFile(fileName);
        Files.createDirectories(file.getParent());
        if (text == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, text);
        }
        Field field = owner.getDeclaredField("hotConfig");
        field.setAccessible(true);
        HpsHotConfig<?> hot = (HpsHotConfig<?>) field.get(null);
        if (hot != null) {
            hot.invalidate();
        }
    }
}
