/*
 * Picks one piece of boss battle music on the client and plays it, fading tracks in and out.
 * Callers refresh keyed requests, which the client tick ages, ranks by priority and then distance,
 * and maps onto a single TrackSoundInstance. The request map and the active track are shared state
 * guarded by LOCK. A new track starts only after the old one has faded out and reports stopped.
 * Vanilla music is stopped when a track starts and then at regular intervals. Changing world,
 * logging out, or disabling through the hot-reloaded config clears everything.
 */
package org.hp.hpslib.sound;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.hp.hpslib.config.HpsHotConfig;
import org.jetbrains.annotations.Nullable;

/**
 * Boss 战斗音乐统一管理器（客户端）。
 *
 * <p>实体通过 {@link #request(Object, SoundEvent, int, double, boolean)} 周期性登记请求，
 * 离开战斗时调 {@link #release(Object)}。客户端 tick 按优先级 + 距离选出一首播放，
 * 切换时先淡出旧曲目。
 *
 * <ul>
 *   <li>不同 boss 必须使用不同 key，同一 key 会互相覆盖。</li>
 *   <li>priority 大的赢；同 priority 比距离，距离近的赢。</li>
 *   <li>请求需在 {@link #REQUEST_TTL_TICKS} tick 内重新登记，否则自动剔除。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "hpslib", value = Dist.CLIENT)
public final class HpsBossMusic {

    /**
     * The class has only static members, so it is never instantiated.
     */
    private HpsBossMusic() {}

    /**
     * 全局 Boss 音乐配置。由 {@code music.toml} 提供。
     *
     * @param enabled    是否启用 HPSlib 接管的 Boss 战斗音乐
     * @param volume     全局 Boss 音乐音量倍率（0.0~2.0，默认 1.0）
     * @param fadeTicks  音乐淡入/淡出的 tick 数（5~120）
     */
    public record MusicConfig(boolean enabled, float volume, int fadeTicks) {
        /**
         * These defaults serve two roles: the fallback supplier for HpsHotConfig, and the per-key
         * fallback in parseConfig.
         */
        public static MusicConfig defaults() { return new MusicConfig(true, 1.0f, 30); }
    }

    /**
     * 单条活跃请求。需在 {@link #REQUEST_TTL_TICKS} tick 内重新登记刷新，否则自动剔除。
     */
    private static final class ActiveRequest {
        final SoundEvent sound;
        final int priority;
        /** 距离的平方（用于 distance tiebreak）。 */
        final double distanceSq;
        /** 是否循环播放。 */
        final boolean looping;
        /** 剩余 TTL：每 tick 减一，归零后从请求表移除。 */
        int ttl;

        /**
         * The constructor is always given REQUEST_TTL_TICKS. One refresh keeps the request
         * eligible for 10 client ticks, and it is removed on the 11th.
         */
        ActiveRequest(SoundEvent sound, int priority, double distanceSq, boolean looping, int ttl) {
            this.sound = sound;
            this.priority = priority;
            this.distanceSq = distanceSq;
            this.looping = looping;
            this.ttl = ttl;
        }
    }

    /**
     * 每次登记请求时赋予的 TTL（tick）。
     */
    private static final int REQUEST_TTL_TICKS = 10;
    /** 每隔多少 tick 再停一次原版音乐。 */
    private static final int STOP_VANILLA_INTERVAL_TICKS = 10;

    /**
     * This text is handed to HpsHotConfig as the default content. Its keys enabled, volume and
     * fade_ticks must match the keys parseConfig reads.
     */
    private static final String DEFAULT_CONFIG_CONTENT = """
            # HPSlib 全局 Boss 战斗音乐配置 / HPSlib global boss music configuration
            # 修改保存后约 0.5 秒自动生效，无需重启游戏 / Changes apply automatically within ~0.5s without restarting

            # 是否启用由 HPSlib 统一仲裁的 Boss 战斗音乐
            # Master toggle for HPSlib-managed boss battle music
            enabled=true

            # 全局 Boss 音乐音量倍率（范围 0.0 ~ 2.0，默认 1.0；与原版音乐滑块相乘）
            # Global boss music volume multiplier (range 0.0 ~ 2.0, default 1.0)
            volume=1.0

            # 音乐淡入与淡出过渡刻数（范围 5 ~ 120，默认 30 刻约 1.5 秒）
            # Fade-in and fade-out duration in ticks (range 5 ~ 120, default 30 ticks)
            fade_ticks=30
            """;

    /** key → request。注意 key 必须是不同 entity 各自独立；用同一 key 会互相覆盖。 */
    private static final Object LOCK = new Object();
    /**
     * Every read and write of the map happens inside synchronized(LOCK). Keys are matched by
     * equals/hashCode, so the Entity overloads share keys with direct calls that pass the same
     * UUID.
     */
    private static final Map<Object, ActiveRequest> REQUESTS = new HashMap<>();

    /** 当前正在放的曲目及其 SoundEvent；NULL = 没在放。 */
    @Nullable private static TrackSoundInstance activeTrack;
    /**
     * This is set and cleared together with activeTrack. The tick compares it with the winner's
     * sound to choose between keeping the track and switching tracks.
     */
    @Nullable private static SoundEvent activeSoundEvent;
    /** 距离上次对原版 stop 的 tick 数；超过 {@link #STOP_VANILLA_INTERVAL_TICKS} 再发一次。 */
    private static int ticksSinceVanillaSuppress;
    /** 上一 tick 的客户端世界；变化时清空全部音乐。 */
    private static ClientLevel lastLevel;
    /**
     * The field is volatile so that the double-checked lazy init in hotConfig() publishes a fully
     * built instance.
     */
    private static volatile HpsHotConfig<MusicConfig> hotConfig;

    // ─────────────────────── 公共 API ───────────────────────

    /**
     * Entity convenience overload — like the main API, but accepts the entity directly. Auto-skips
     * dead / removed / silent / null cases and uses entity UUID as the key.
     *
     * @param maxRange 距离 boss 超过 {@code maxRange} 就不登记请求。
     *                 0 或负数 = 不限距离。
     */
    public static void request(@Nullable Entity boss, @Nullable SoundEvent sound,
                               int priority, double maxRange) {
        if (boss == null || sound == null) return;
        if (!boss.isAlive() || boss.isRemoved() || boss.isSilent()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // The boss must be in the same level instance the client is rendering.
        if (boss.level() != mc.level) return;

        double dSq = boss.distanceToSqr(mc.player);
        // Distances are compared squared, which avoids a square root. For example, maxRange 32
        // gives a cutoff of 1024.
        if (maxRange > 0 && dSq > maxRange * maxRange) return;

        // looping=true：TTL 限制为 REQUEST_TTL_TICKS，需周期性重新 request() 刷新。
        request(boss.getUUID(), sound, priority, dSq, /*looping*/ true);
    }

    /**
     * 登记/刷新一条 Boss 音乐请求。
     *
     * <p>调用方需要自己管理 sourceKey 的生命周期（不再需要时主动 {@link #release}）。
     *
     * @param sourceKey   请求来源 key；同一只 boss 应使用稳定的 key，不同 boss 用不同 key。
     *                    null 时忽略。
     * @param sound       要播的音乐；null 时忽略。
     * @param priority    大数 = 高优先级。同优先级按 distanceSq 近者优先。
     * @param distanceSq  调用方算好的 boss-到-玩家 距离平方，用于 distance tiebreak；负数按 0 处理。
     * @param looping     是否循环播放。
     */
    public static void request(Object sourceKey, @Nullable SoundEvent sound,
                               int priority, double distanceSq, boolean looping) {
        if (sourceKey == null || sound == null) return;
        synchronized (LOCK) {
            // This replaces any earlier request under the same key and resets its TTL. Negative
            // distances are clamped to 0, so -4 ties with 0.
            REQUESTS.put(sourceKey, new ActiveRequest(sound, priority,
                    Math.max(0, distanceSq), looping, REQUEST_TTL_TICKS));
        }
    }

    /**
     * 主动撤回 boss 的请求。当 boss 死亡/玩家远离/战斗结束时调用。
     */
    public static void release(@Nullable Entity boss) {
        // This uses the UUID, the same key the Entity request overload registers under.
        if (boss != null) release(boss.getUUID());
    }

    /** 撤回指定 source key 的请求（{@link #request(Object, SoundEvent, int, double, boolean)} 登记的 key）。 */
    public static void release(@Nullable Object sourceKey) {
        if (sourceKey == null) return;
        synchronized (LOCK) { REQUESTS.remove(sourceKey); }
    }

    /**
     * 立刻强制结束当前所有音乐并清空请求（不淡出）。世界切换 / 玩家登出时用。
     */
    public static void stopAll() {
        TrackSoundInstance trackToStop;
        synchronized (LOCK) {
            REQUESTS.clear();
            // The track is detached under the lock, then stopped outside it.
            trackToStop = activeTrack;
            activeTrack = null;
            activeSoundEvent = null;
        }
        if (trackToStop != null) {
            trackToStop.forceStop();
            // 同步立刻停声
            var mc = Minecraft.getInstance();
            if (mc != null && mc.getSoundManager() != null) {
                // The sound manager is told to stop right away rather than when it next notices
                // the stopped flag.
                mc.getSoundManager().stop(trackToStop);
            }
        }
    }

    /**
     * 当前是否正在播放某首音乐。
     */
    public static boolean isPlaying() {
        synchronized (LOCK) {
            // The track may already have stopped on its own between ticks, so the stopped flag and
            // the sound manager's active set are checked as well as null.
            return activeTrack != null && !activeTrack.isStopped()
                    && Minecraft.getInstance().getSoundManager().isActive(activeTrack);
        }
    }

    /**
     * 与本类绑定的 music.toml 路径。
     */
    public static Path getConfigFile() {
        return HpsHotConfig.hpslibFile("music.toml");
    }

    /**
     * 返回当前内存中的 MusicConfig。
     */
    public static MusicConfig config() {
        // The first call creates the hot config. Later calls return its latest parsed value.
        return hotConfig().get();
    }

    // ─────────────────────── 内部 tick ───────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // 没进世界：清空残留。
            lastLevel = null;
            stopAll();
            return;
        }
        // On a new level everything is cleared and selection resumes on the next tick.
        if (mc.level != lastLevel) {
            // 进入新世界：清空残留。
            lastLevel = mc.level;
            stopAll();
            return;
        }
        // While paused, TTLs are not decremented, so requests survive the pause.
        if (mc.isPaused()) return;

        MusicConfig cfg = config();
        float mcMusicVol = mc.options.getSoundSourceVolume(SoundSource.MUSIC);
        // HPSlib 总开关 + Boss 音乐音量为 0 + MC 音乐音量为 0 = 我们完全不接管，让原版音乐自由播。
        if (!cfg.enabled() || cfg.volume() <= 0.001f || mcMusicVol <= 0.001f) {
            // 不接管时清理残留请求并结束已播放曲目。
            if (isPlaying()) {
                stopAll();
            } else {
                synchronized (LOCK) { REQUESTS.clear(); }
            }
            return;
        }

        // 找优先 active request
        ActiveRequest winner = null;
        synchronized (LOCK) {
            // 衰减 TTL + 收集最优
            var it = REQUESTS.values().iterator();
            while (it.hasNext()) {
                ActiveRequest r = it.next();
                // Trace for a request set to ttl 10: ticks see 10..1 and decrement them to 9..0,
                // and the tick that sees 0 removes it.
                if (r.ttl <= 0) {
                    // TTL 用完 = 实体没有及时刷新请求 → 从 map 移除。
                    it.remove();
                } else {
                    r.ttl--;
                    // The strictly higher priority wins. On equal priority the strictly smaller
                    // distanceSq wins. For example, (5, 100) loses to (5, 25), and both lose to
                    // (6, 400). On a full tie, the first entry in HashMap iteration order stays
                    // the winner.
                    if (winner == null
                            || r.priority > winner.priority
                            || (r.priority == winner.priority && r.distanceSq < winner.distanceSq)) {
                        winner = r;
                    }
                }
            }

            // active track 已停止（播完或淡出完成）→ 重置 activeTrack。A track that plays to its
            // natural end, or that the engine drops, leaves the stopped flag unset but is no
            // longer active in the sound manager.
            if (activeTrack != null
                    && (activeTrack.isStopped() || !mc.getSoundManager().isActive(activeTrack))) {
                activeTrack = null;
                activeSoundEvent = null;
            }

            if (winner == null) {
                // 没有有效请求 → 淡出当前
                if (activeTrack != null) {
                    // Returning here also skips the periodic vanilla suppression below.
                    activeTrack.updateTarget(true, cfg.fadeTicks(), cfg.volume());
                }
                return;
            }

            // 与当前同一首 → 继续淡入/保持播放，中断进行中的淡出
            if (activeTrack != null && Objects.equals(activeSoundEvent, winner.sound)) {
                // Passing false turns around an in-progress fade-out from the current level.
                activeTrack.updateTarget(false, cfg.fadeTicks(), cfg.volume());
            } else {
                // 不同曲目 → 先淡出旧曲；当前没有曲目 → 播放新曲
                if (activeTrack != null) {
                    // The switch fades out over half the configured time, with a floor of 5 ticks.
                    // For example, 30 gives 15, while 5 gives 2, which is raised to 5. Each tick
                    // repeats this call until the old track stops.
                    int halfFade = Math.max(5, cfg.fadeTicks() / 2);
                    activeTrack.updateTarget(true, halfFade, cfg.volume());
                    // 旧曲淡出停止后，之后的 tick 才会开始新曲
                } else {
                    // A fresh instance is created for every new track. Its fade-in starts at a
                    // progress of 0.02.
                    TrackSoundInstance created = new TrackSoundInstance(winner.sound,
                            winner.looping, cfg.fadeTicks(), cfg.volume());
                    activeTrack = created;
                    activeSoundEvent = winner.sound;
                    // 原版音乐停掉（让位给我们）+ 真正播放
                    mc.getMusicManager().stopPlaying();
                    mc.getSoundManager().play(created);
                    ticksSinceVanillaSuppress = 0;
                }
            }
        }

        // 持续压制原版：每 STOP_VANILLA_INTERVAL_TICKS tick 停一次原版音乐。
        ticksSinceVanillaSuppress++;
        // Any vanilla music that starts again is stopped at least every 10 ticks while a winner
        // exists.
        if (ticksSinceVanillaSuppress >= STOP_VANILLA_INTERVAL_TICKS) {
            ticksSinceVanillaSuppress = 0;
            mc.getMusicManager().stopPlaying();
        }
    }

    /**
     * 玩家登出时调用 {@link #stopAll()}。
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing lastLevel means the next world counts as a change.
        lastLevel = null;
        stopAll();
    }

    /**
     * The volatile read is returned on the fast path. Only the first callers take the class lock.
     */
    private static HpsHotConfig<MusicConfig> hotConfig() {
        HpsHotConfig<MusicConfig> current = hotConfig;
        if (current != null) {
            return current;
        }
        // 懒加载（双重检查）。
        synchronized (HpsBossMusic.class) {
            // This is re-checked under the lock so that only one HpsHotConfig is ever built.
            if (hotConfig == null) {
                hotConfig = new HpsHotConfig<>(getConfigFile(),
                        DEFAULT_CONFIG_CONTENT,
                        MusicConfig::defaults,
                        HpsBossMusic::parseConfig);
            }
            current = hotConfig;
        }
        return current;
    }

    /**
     * Each key is parsed with its default, and the numeric keys also get the bounds 0.0–2.0 and
     * 5–120.
     */
    private static MusicConfig parseConfig(Map<String, String> values) {
        MusicConfig defaults = MusicConfig.defaults();
        boolean enabled = HpsHotConfig.parseBoolean(values.get("enabled"), defaults.enabled());
        float volume = HpsHotConfig.parseFloat(values.get("volume"), defaults.volume(), 0.0f, 2.0f);
        int fadeTicks = HpsHotConfig.parseInt(values.get("fade_ticks"), defaults.fadeTicks(), 5, 120);
        return new MusicConfig(enabled, volume, fadeTicks);
    }

    /**
     * 自定义 SoundInstance —— 用 instance 自身音量达成淡入淡出。
     *
     * <ul>
     *   <li>淡入：每 tick += 1/fadeTicks 直到 1.0</li>
     *   <li>淡出：每 tick -= 1/fadeTicks 直到 0；归零即调 {@link #stop()}</li>
     * </ul>
     */
    private static final class TrackSoundInstance extends AbstractTickableSoundInstance {
        private final SoundEvent soundEvent;
        /** 目标淡入/淡出方向。 */
        private boolean fadingOut;
        /** 淡入/淡出时长（tick）。 */
        private int fadeTicks;
        /** 全局音量倍率（仅在 client tick 写）。 */
        private float volumeMultiplier;
        /**
         * The fade envelope runs from 0 to 1. Output volume is this value times volumeMultiplier.
         */
        private float fadeProgress;

        TrackSoundInstance(SoundEvent sound, boolean looping, int fadeTicks, float volumeMultiplier) {
            // The MUSIC source makes the player's music slider scale the output. NONE attenuation
            // and relative positioning keep it at full level at the listener.
            super(sound, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.soundEvent = sound;
            this.attenuation = Attenuation.NONE;
            this.relative = true; // 跟随玩家
            this.looping = looping;
            this.delay = 0;
            // Clamping to at least 1 keeps the step 1/fadeTicks in tick() finite.
            this.fadeTicks = Math.max(1, fadeTicks);
            this.volumeMultiplier = volumeMultiplier;
            this.fadeProgress = 0.02f; // 起步微弱
            // The track starts audible but faint. With fadeTicks 30 the step is about 0.033, so it
            // reaches 1.0 after 30 ticks.
            this.volume = fadeProgress * volumeMultiplier;
            this.pitch = 1.0f;
        }

        @Override
        public boolean canPlaySound() {
            // No condition ever suppresses this instance.
            return true;
        }

        @Override
        public boolean canStartSilent() {
            // 我们自己 fade；低音量也允许开始播放
            return true;
        }

        /** 更新淡入/淡出目标。仅在 client tick 内调用。 */
        void updateTarget(boolean shouldFadeOut, int fadeTicks, float volumeMultiplier) {
            // fadeProgress is left untouched, so a change of direction continues from the current
            // level.
            this.fadingOut = shouldFadeOut;
            this.fadeTicks = Math.max(1, fadeTicks);
            this.volumeMultiplier = volumeMultiplier;
        }

        /** 强制停止（不淡出），由 {@link HpsBossMusic#stopAll()} 调用。 */
        void forceStop() {
            // The stop is immediate, with no fade.
            this.stop();
        }

        @Override
        public void tick() {
            // The step is taken from the latest fadeTicks, so retargeting mid-fade changes the
            // speed.
            float step = 1.0f / fadeTicks;
            if (fadingOut) {
                fadeProgress = Math.max(0.0f, fadeProgress - step);
                // The 0.005 threshold catches float residue. From 1.0 with fadeTicks 15, the stop
                // happens after about 15 ticks.
                if (fadeProgress <= 0.005f) {
                    volume = 0.0f;
                    // 停止后 onClientTick 检查 isStopped() 会把 activeTrack 置 null。
                    this.stop();
                    return;
                }
            } else {
                // The output below is floored at 0.001. For example, progress 0.02 with multiplier
                // 0.01 gives 0.0002, which is raised to 0.001.
                fadeProgress = Math.min(1.0f, fadeProgress + step);
            }
            // 音量至少保留 0.001。
            volume = Math.max(0.001f, fadeProgress * volumeMultiplier);
        }
    }
}
