/* Stand-in for the Minecraft client singleton (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;

/** The client's level, player, options and managers, all settable by the host's part. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public Player player;
    public Options options = new Options();
    public GameRenderer gameRenderer = new GameRenderer();
    public Font font = new Font();
    public boolean paused;
    public SoundManager soundManager = new SoundManager();
    public MusicManager musicManager = new MusicManager();
    public RenderBuffers renderBuffers = new RenderBuffers();
    /**
     * The partial tick stays at 0.0 unless the host sets it. In the real client the delta tracker
     * is a timer that advances every frame.
     */
    public DeltaTracker deltaTracker = new DeltaTracker(0.0F);
    /**
     * The main target has a fixed size of 16x9. The real main render target is sized to the game
     * window and resized along with it.
     */
    public RenderTarget mainRenderTarget = new TextureTarget("main", 16, 9, true);
    public TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isPaused() {
        return paused;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
