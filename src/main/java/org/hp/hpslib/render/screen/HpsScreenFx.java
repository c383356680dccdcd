/*
 * Keeps four full-screen overlay channels (flash, vignette, pulse and tint) as static state shared
 * under one lock. The public trigger methods raise a channel's level and colour. Each client tick
 * stores the previous level, then decays a channel or eases it toward a held target. The GUI
 * post-render pass interpolates between the previous and current levels by partial tick and draws
 * solid fills or a stretched soft-edged texture. A hot-reloaded config gates triggers and scales
 * alpha at draw time, and a level change or logout resets every channel.
 */
package org.hp.hpslib.render.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.hp.hpslib.camera.HpsCameraShake;
import org.hp.hpslib.config.HpsHotConfig;
import org.hp.hpslib.media.DynamicTextureUtil;

/**
 * 全局屏幕后效：全屏闪光、边缘暗角、脉冲与色调叠加，统一在 {@link RenderGuiEvent.Post} 中绘制。
 */
@EventBusSubscriber(modid = "hpslib", value = Dist.CLIENT)
public final class HpsScreenFx {
    /**
     * Text for a fresh config file; its keys must match the names that parseConfig reads.
     */
    private static final String DEFAULT_CONFIG_CONTENT = """
            # HPSlib 全局屏幕后效配置 / HPSlib global screen FX configuration
            # 修改保存后约 0.5 秒自动生效，无需重启游戏 / Changes apply automatically within ~0.5s without restarting

            # 是否启用屏幕闪光、暗角与脉冲等全屏特效总开关
            # Master toggle for full-screen flash, vignette, and pulse effects
            enabled=true

            # 全局屏幕特效强度倍率（范围 0.0 ~ 1.5，默认 1.0）
            # Global screen FX intensity multiplier (range 0.0 ~ 1.5, default 1.0)
            intensity=1.0

            # 全屏闪光最大不透明度上限（范围 0.0 ~ 1.0，默认 0.75；光敏玩家可设为 0.0 或调低至 0.25）
            # Maximum full-screen flash opacity cap (range 0.0 ~ 1.0, default 0.75; set 0.0 for photosensitive safety)
            max_flash_alpha=0.75

            # 是否允许显示屏幕边缘暗角与心跳脉冲
            # Whether edge vignette and heartbeat pulse overlays are allowed
            allow_vignette=true
            allow_pulse=true
            """;

    /**
     * Edge length of the square vignette texture, also passed to blit as region and texture size
     * so the whole image is stretched over the screen.
     */
    private static final int VIGNETTE_TEX_SIZE = 128;
    private static final Identifier VIGNETTE_TEX_ID = Identifier.fromNamespaceAndPath("hpslib", "dynamic/soft_vignette");
    /**
     * Levels below this are snapped to zero on tick and skipped at draw, because the
     * multiplicative decays (for example vignette * 0.88) would otherwise never reach exactly
     * zero.
     */
    private static final float MIN_ACTIVE_THRESHOLD = 0.004f;

    /**
     * Guards every channel level, previous level, held target and colour, so tick and render
     * always read a matching pair.
     */
    private static final Object LOCK = new Object();

    /**
     * Current flash level; the prev* fields hold the value from before the last tick so rendering
     * can interpolate between them.
     */
    private static float flash;
    private static float prevFlash;
    private static int flashRgb = 0xFFFFFF;

    private static float vignette;
    private static float prevVignette;
    /**
     * Per-tick target written by sustainVignette; the tick eases vignette toward it and then
     * resets it to zero.
     */
    private static float holdVignette;
    private static int vignetteRgb = 0;

    private static float pulse;
    private static float prevPulse;
    private static int pulseRgb = 0x104060;

    private static float tint;
    private static float prevTint;
    private static float holdTint;
    private static int tintRgb = 0;

    /**
     * Level seen on the previous tick, used to detect a world switch.
     */
    private static ClientLevel lastLevel;

    /**
     * Built lazily on first vignette or pulse draw and then reused.
     */
    private static DynamicTexture vignetteTexture;

    /**
     * Volatile so the unlocked first read in hotConfig() sees a fully built instance.
     */
    private static volatile HpsHotConfig<ScreenFxConfig> hotConfig;

    private HpsScreenFx() {
    }

    public record ScreenFxConfig(boolean enabled, float intensity, float maxFlashAlpha, boolean allowVignette, boolean allowPulse) {
        public static ScreenFxConfig defaults() {
            return new ScreenFxConfig(true, 1.0f, 0.75f, true, true);
        }
    }

    /**
     * 一次性全屏闪光，数 tick 内衰减。
     */
    public static void flash(float amount, int rgb) {
        // Rejects NaN, infinities and non-positive amounts before touching state.
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        ScreenFxConfig cfg = config();
        // Triggers are dropped while disabled; render checks the config again, so a change made
        // later also hides effects already running.
        if (!cfg.enabled() || cfg.intensity() <= 0.0001f || cfg.maxFlashAlpha() <= 0.0001f) {
            return;
        }
        float clamped = Mth.clamp(amount, 0f, 1f);
        synchronized (LOCK) {
            // Only a flash at least as strong as the current one replaces it and its colour.
            // Raising prevFlash too makes it show at full strength at once: from 0/0, flash(0.6)
            // renders 0.6 at any partial tick instead of ramping from 0.
            if (clamped >= flash) {
                flash = clamped;
                prevFlash = Math.max(prevFlash, clamped);
                flashRgb = rgb & 0xFFFFFF;
            }
        }
    }

    /**
     * 基于玩家距离的范围闪烁：坐标与玩家距离越近，屏幕闪烁越剧烈。
     */
    public static void flashAt(Vec3 origin, double radius, float amount, int rgb) {
        if (origin == null || !Double.isFinite(radius) || radius <= 0.0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The distance-derived scale multiplies the amount; a non-positive scale means the player
        // is out of range and nothing fires.
        double dist = Math.sqrt(mc.player.distanceToSqr(origin));
        double scale = HpsCameraShake.distanceFalloff(dist, radius);
        if (scale > 0.0) {
            flash((float) (amount * scale), rgb);
        }
    }

    /**
     * 暗角浓度；每 tick 自然消散。
     */
    public static void vignette(float amount, int rgb) {
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        ScreenFxConfig cfg = config();
        if (!cfg.enabled() || !cfg.allowVignette() || cfg.intensity() <= 0.0001f) {
            return;
        }
        float clamped = Mth.clamp(amount, 0f, 1f);
        synchronized (LOCK) {
            // Unlike flash, prevVignette is left alone, so a new vignette fades in across the
            // interpolated frame.
            if (clamped >= vignette) {
                vignette = clamped;
                vignetteRgb = rgb & 0xFFFFFF;
            }
        }
    }

    /**
     * 持续暗角：强度在 tick 之间平滑插值，避免硬切。
     */
    public static void sustainVignette(float amount, int rgb) {
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        ScreenFxConfig cfg = config();
        if (!cfg.enabled() || !cfg.allowVignette() || cfg.intensity() <= 0.0001f) {
            return;
        }
        float clamped = Mth.clamp(amount, 0f, 1f);
        synchronized (LOCK) {
            // Several calls in one tick keep the strongest target; the caller must call again
            // every tick or the target lapses.
            if (clamped >= holdVignette) {
                holdVignette = clamped;
                vignetteRgb = rgb & 0xFFFFFF;
            }
        }
    }

    /**
     * 边缘脉冲：以暗角形式绘制，逐 tick 衰减。
     */
    public static void pulse(float amount, int rgb) {
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        ScreenFxConfig cfg = config();
        if (!cfg.enabled() || !cfg.allowPulse() || cfg.intensity() <= 0.0001f) {
            return;
        }
        float clamped = Mth.clamp(amount, 0f, 1f);
        synchronized (LOCK) {
            if (clamped >= pulse) {
                pulse = clamped;
                prevPulse = Math.max(prevPulse, clamped);
                pulseRgb = rgb & 0xFFFFFF;
            }
        }
    }

    /**
     * 环境色调：全屏纯色叠加，上限 0.65；调用方应每 tick 续期，否则逐渐消退。
     */
    public static void sustainTint(float amount, int rgb) {
        if (!Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        ScreenFxConfig cfg = config();
        if (!cfg.enabled() || cfg.intensity() <= 0.0001f) {
            return;
        }
        // Tint is capped at 0.65 here and capped again after intensity scaling in render.
        float clamped = Mth.clamp(amount, 0f, 0.65f);
        synchronized (LOCK) {
            if (clamped >= holdTint) {
                holdTint = clamped;
                tintRgb = rgb & 0xFFFFFF;
            }
        }
    }

    /**
     * Colours are kept; only the levels and held targets are zeroed.
     */
    public static void clear() {
        synchronized (LOCK) {
            flash = 0f;
            prevFlash = 0f;
            vignette = 0f;
            prevVignette = 0f;
            holdVignette = 0f;
            pulse = 0f;
            prevPulse = 0f;
            tint = 0f;
            prevTint = 0f;
            holdTint = 0f;
        }
    }

    public static Path getConfigFile() {
        return HpsHotConfig.hpslibFile("screen_fx.toml");
    }

    public static ScreenFxConfig config() {
        return hotConfig().get();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no world or no player, state is wiped so nothing carries over into the next
        // session.
        if (mc.level == null || mc.player == null) {
            lastLevel = null;
            clear();
            return;
        }
        // On a world switch, clear and return before any decay, so the first tick in the new level
        // starts from zero.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            clear();
            HpsSceneCopy.invalidate();
            return;
        }
        // While paused nothing decays, so effects freeze on screen.
        if (mc.isPaused()) {
            return;
        }
        synchronized (LOCK) {
            // Snapshot before changing the levels; render interpolates from these.
            prevFlash = flash;
            prevVignette = vignette;
            prevPulse = pulse;
            prevTint = tint;
            // Multiply-then-subtract decay: 1.0 becomes 0.788, then 0.618, 0.483, and so on,
            // reaching zero on the 13th tick.
            flash = Math.max(0f, flash * 0.80f - 0.012f);
            if (flash < MIN_ACTIVE_THRESHOLD) {
                flash = 0f;
            }
            if (holdVignette > 0f) {
                // Eases 25% of the remaining gap per tick: with a target of 0.8 from 0, the level
                // goes 0.2, 0.35, 0.4625.
                vignette = Mth.lerp(0.25f, vignette, holdVignette);
            } else {
                vignette *= 0.88f;
            }
            if (vignette < MIN_ACTIVE_THRESHOLD) {
                vignette = 0f;
            }
            // Cleared each tick, so a sustained vignette fades out by * 0.88 once its caller stops
            // renewing it.
            holdVignette = 0f;
            pulse = Math.max(0f, pulse * 0.82f - 0.015f);
            if (pulse < MIN_ACTIVE_THRESHOLD) {
                pulse = 0f;
            }
            if (holdTint > 0f) {
                tint = Mth.lerp(0.22f, tint, holdTint);
            } else {
                tint *= 0.88f;
            }
            if (tint < MIN_ACTIVE_THRESHOLD) {
                tint = 0f;
            }
            holdTint = 0f;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Runs every frame before the config check, so the scene copy is invalidated even when
        // effects are off.
        HpsSceneCopy.invalidate();

        ScreenFxConfig cfg = config();
        if (!cfg.enabled() || cfg.intensity() <= 0.0001f) {
            return;
        }
        // Clamped so the interpolation never extrapolates outside the two stored values.
        float pt = Mth.clamp(event.getPartialTick().getGameTimeDeltaPartialTick(false), 0f, 1f);
        float curFlash;
        int curFlashRgb;
        float curVignette;
        int curVignetteRgb;
        float curPulse;
        int curPulseRgb;
        float curTint;
        int curTintRgb;
        // Copies the values under the lock and draws outside it, keeping the lock short.
        synchronized (LOCK) {
            curFlash = Mth.lerp(pt, prevFlash, flash);
            curFlashRgb = flashRgb;
            curVignette = Mth.lerp(pt, prevVignette, vignette);
            curVignetteRgb = vignetteRgb;
            curPulse = Mth.lerp(pt, prevPulse, pulse);
            curPulseRgb = pulseRgb;
            curTint = Mth.lerp(pt, prevTint, tint);
            curTintRgb = tintRgb;
        }
        // Skips all drawing and texture creation when every channel is idle.
        if (curFlash < MIN_ACTIVE_THRESHOLD && curVignette < MIN_ACTIVE_THRESHOLD
                && curPulse < MIN_ACTIVE_THRESHOLD && curTint < MIN_ACTIVE_THRESHOLD) {
            return;
        }
        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float scale = cfg.intensity();

        // Draw order is tint, vignette, pulse, then flash, so the flash sits on top. Intensity can
        // reach 1.5, hence the clamp after scaling.
        float tintAlpha = Mth.clamp(curTint * scale, 0f, 0.65f);
        if (tintAlpha >= MIN_ACTIVE_THRESHOLD) {
            // The alpha goes in the top byte: 0.5 rounds to 128, giving 0x80 followed by the RGB.
            int argb = (Math.round(tintAlpha * 255f) << 24) | curTintRgb;
            graphics.fill(0, 0, width, height, argb);
        }

        if (cfg.allowVignette()) {
            // Vignette and pulse share the texture but have separate ceilings (0.92 and 0.85).
            float vigAlpha = Mth.clamp(curVignette * scale, 0f, 0.92f);
            if (vigAlpha >= MIN_ACTIVE_THRESHOLD) {
                drawVignette(graphics, width, height, curVignetteRgb, vigAlpha);
            }
        }

        if (cfg.allowPulse()) {
            float pulseAlpha = Mth.clamp(curPulse * scale, 0f, 0.85f);
            if (pulseAlpha >= MIN_ACTIVE_THRESHOLD) {
                drawVignette(graphics, width, height, curPulseRgb, pulseAlpha);
            }
        }

        // The configured cap limits the flash; at 0 the alpha stays below the threshold and the
        // flash is never drawn.
        float flashAlpha = Mth.clamp(curFlash * scale, 0f, cfg.maxFlashAlpha());
        if (flashAlpha >= MIN_ACTIVE_THRESHOLD) {
            int argb = (Math.round(flashAlpha * 255f) << 24) | curFlashRgb;
            graphics.fill(0, 0, width, height, argb);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // On logout, besides resetting, the scene copy is released rather than just invalidated.
        lastLevel = null;
        clear();
        HpsSceneCopy.release();
    }

    private static void drawVignette(GuiGraphicsExtractor graphics, int width, int height, int rgb, float alpha) {
        ensureVignetteTexture();
        // The texture is white, so this vertex colour supplies both the hue and the overall
        // strength.
        int argb = (Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
        // Maps the full 128x128 region onto the whole GUI size, stretching the ring to the
        // screen's aspect ratio.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                VIGNETTE_TEX_ID,
                0, 0,
                0f, 0f,
                width, height,
                VIGNETTE_TEX_SIZE, VIGNETTE_TEX_SIZE,
                VIGNETTE_TEX_SIZE, VIGNETTE_TEX_SIZE,
                argb);
    }

    private static void ensureVignetteTexture() {
        if (vignetteTexture != null) {
            return;
        }
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, VIGNETTE_TEX_SIZE, VIGNETTE_TEX_SIZE, false);
        // half is 63.5, so the centre falls between pixels 63 and 64 and nx, ny run from -1 to 1
        // at the outer pixels.
        float half = VIGNETTE_TEX_SIZE * 0.5f - 0.5f;
        for (int y = 0; y < VIGNETTE_TEX_SIZE; y++) {
            float ny = (y - half) / half;
            for (int x = 0; x < VIGNETTE_TEX_SIZE; x++) {
                float nx = (x - half) / half;
                float dist = Mth.sqrt(nx * nx + ny * ny);
                // edge is 0 within radius 0.52 and 1 at radius 1.24. At the middle of a side
                // (radius 1) it is about 0.667.
                float edge = Mth.clamp((dist - 0.52f) / 0.72f, 0f, 1f);
                // A smoothstep curve: edge 0.667 gives an alpha of about 0.741, and the corners
                // (radius about 1.41) are fully opaque.
                float alpha = edge * edge * (3f - 2f * edge);
                int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
                DynamicTextureUtil.setPixelArgb(image, x, y, (a << 24) | 0xFFFFFF);
            }
        }
        // Registered under the fixed id that drawVignette passes to blit, so the id and the
        // texture must stay in step.
        vignetteTexture = DynamicTextureUtil.createDynamicTexture("hpslib_soft_vignette", image, true);
        Minecraft.getInstance().getTextureManager().register(VIGNETTE_TEX_ID, vignetteTexture);
    }

    private static HpsHotConfig<ScreenFxConfig> hotConfig() {
        // Double-checked locking: the fast path skips the lock once the config exists, and the
        // locked recheck makes sure only one HpsHotConfig is ever created.
        HpsHotConfig<ScreenFxConfig> existing = hotConfig;
        if (existing != null) {
            return existing;
        }
        synchronized (HpsScreenFx.class) {
            if (hotConfig == null) {
                hotConfig = new HpsHotConfig<>(
                        getConfigFile(),
                        DEFAULT_CONFIG_CONTENT,
                        ScreenFxConfig::defaults,
                        HpsScreenFx::parseConfig);
            }
            return hotConfig;
        }
    }

    private static ScreenFxConfig parseConfig(Map<String, String> values) {
        // Each key falls back to the value from defaults(), and the two floats are parsed against
        // the same ranges the default file documents.
        ScreenFxConfig defaults = ScreenFxConfig.defaults();
        boolean enabled = HpsHotConfig.parseBoolean(values.get("enabled"), defaults.enabled());
        float intensity = HpsHotConfig.parseFloat(values.get("intensity"), defaults.intensity(), 0.0f, 1.5f);
        float maxFlash = HpsHotConfig.parseFloat(values.get("max_flash_alpha"), defaults.maxFlashAlpha(), 0.0f, 1.0f);
        boolean allowVignette = HpsHotConfig.parseBoolean(values.get("allow_vignette"), defaults.allowVignette());
        boolean allowPulse = HpsHotConfig.parseBoolean(values.get("allow_pulse"), defaults.allowPulse());
        return new ScreenFxConfig(enabled, intensity, maxFlash, allowVignette, allowPulse);
    }
}
