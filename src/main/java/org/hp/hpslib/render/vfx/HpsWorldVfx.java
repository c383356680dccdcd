/*
 * Runs client-side world-space 3D effects that other code hands over through add(). Each client
 * tick merges queued effects into the live list, ticks them, drops any that return false or throw,
 * and then trims the list to the configured cap. After translucent particles are drawn, each frame
 * copies the live list under LOCK and renders it outside the lock, through one RenderContext whose
 * pose stack is shifted to the camera origin. A new client world, logout, or disabling in vfx.toml
 * clears every effect. The settings are read lazily from a hot-reloaded config object.
 */
package org.hp.hpslib.render.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.hp.hpslib.Hpslib;
import org.hp.hpslib.config.HpsHotConfig;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * HPSlib 全局客户端世界 3D 特效调度器 / HPSlib-managed client world-space 3D VFX scheduler.
 *
 * <p>宿主模组以 {@link HpsWorldEffect} 把特效交给 HPSlib 托管：每个客户端 tick 调用
 * {@link HpsWorldEffect#tick(ClientLevel)} 推进状态（返回 false 即移除），在半透明粒子渲染之后
 * 调用 {@link HpsWorldEffect#render(RenderContext)} 绘制。</p>
 *
 * <p><b>热更新</b>：由 {@link HpsHotConfig} 管理的 {@code vfx.toml}（{@code enabled}
 * 全局开关、{@code max_effects} 存活上限、{@code render_distance_scale} 可见距离倍率）。</p>
 */
@EventBusSubscriber(modid = "hpslib", value = Dist.CLIENT)
public final class HpsWorldVfx {
    /**
     * Handed to HpsHotConfig as the default file text; its keys and ranges match what parseConfig
     * reads.
     */
    private static final String DEFAULT_CONFIG_CONTENT =
            "# HPSlib 全局客户端世界特效调度配置 / HPSlib global world VFX scheduler configuration\n"
                    + "# 修改保存后约 0.5 秒自动生效，无需重启游戏 / Changes apply automatically within ~0.5s without restarting\n"
                    + "\n"
                    + "# 是否启用由 HPSlib 托管的世界 3D 特效（设为 false 可在低配机器上整体关闭）\n"
                    + "# Master toggle for HPSlib-managed world 3D VFX\n"
                    + "enabled=true\n"
                    + "\n"
                    + "# 同时存活的托管世界特效最大数量（范围 32 ~ 2048，默认 384；超限时优先保留预警类关键特效）\n"
                    + "# Maximum concurrent managed world VFX instances (range 32 ~ 2048, default 384)\n"
                    + "max_effects=384\n"
                    + "\n"
                    + "# 特效渲染可见距离倍率（范围 0.25 ~ 2.0，默认 1.0）\n"
                    + "# Render distance multiplier for managed world VFX (range 0.25 ~ 2.0, default 1.0)\n"
                    + "render_distance_scale=1.0\n";

    /**
     * Guards ACTIVE, PENDING and ticking; lastLevel and the render path's camera state are not
     * under it.
     */
    private static final Object LOCK = new Object();
    /**
     * Kept in insertion order, which enforceCapLocked relies on: index 0 is treated as the oldest,
     * and ties on priority go to the earlier entry.
     */
    private static final List<HpsWorldEffect> ACTIVE = new ArrayList<>();
    /** tick 进行中新加入的特效暂存于此，避免并发修改 {@link #ACTIVE}。 */
    private static final List<HpsWorldEffect> PENDING = new ArrayList<>();
    /**
     * True only while removeIf runs in onClientTick. The lock is reentrant, so an effect calling
     * add() from its own tick re-enters on the same thread and would change ACTIVE mid-iteration;
     * this flag sends it to PENDING instead.
     */
    private static boolean ticking;
    /**
     * Tracks the world seen on the previous tick so a world switch can be detected by reference
     * comparison.
     */
    private static ClientLevel lastLevel;

    /**
     * Volatile so the double-checked lazy initialisation in hotConfig() publishes a fully built
     * object to other threads.
     */
    private static volatile HpsHotConfig<VfxConfig> hotConfig;

    private HpsWorldVfx() {
    }

    /** 调度器配置快照（来自 vfx.toml）。 */
    public record VfxConfig(boolean enabled, int maxEffects, float renderDistanceScale) {
        /** 默认配置：启用、384 上限、1.0 倍率。 */
        public static VfxConfig defaults() {
            // Also supplies the fallback values that parseConfig hands to the parse helpers for
            // each key.
            return new VfxConfig(true, 384, 1.0f);
        }
    }

    /**
     * 特效单帧渲染上下文 / One-frame render context for world-space 3D VFX.
     *
     * <p>{@link #poseStack} 已平移到相机原点；{@link #submit} 使用的渲染类型会在本帧所有特效渲染完毕后
     * 统一结束批次。不得跨帧持有本上下文。</p>
     */
    public static final class RenderContext {
        private final ClientLevel level;
        private final PoseStack poseStack;
        private final Camera camera;
        private final Vec3 cameraPos;
        /** 相机旋转（构造时拷贝的快照）。 */
        private final Quaternionf cameraRotation;
        private final float partialTick;
        private final MultiBufferSource.BufferSource bufferSource;
        /** 本帧已写入的渲染类型，渲染结束时统一结束批次。 */
        private final Set<RenderType> usedRenderTypes = new LinkedHashSet<>();

        private final Vector3f cameraLeft;
        private final Vector3f cameraUp;

        RenderContext(ClientLevel level, PoseStack poseStack, Camera camera,
                      float partialTick, MultiBufferSource.BufferSource bufferSource) {
            this.level = level;
            this.poseStack = poseStack;
            this.camera = camera;
            this.cameraPos = camera.position();
            // Copied so that later changes to the camera's own quaternion do not alter this
            // frame's snapshot.
            this.cameraRotation = new Quaternionf(camera.rotation());
            // 朝向向量按值拷贝为本帧快照
            this.cameraLeft = new Vector3f(camera.leftVector());
            this.cameraUp = new Vector3f(camera.upVector());
            this.partialTick = partialTick;
            this.bufferSource = bufferSource;
        }

        /** 当前客户端世界。 */
        public ClientLevel level() {
            return level;
        }

        /** 已平移到相机原点的 PoseStack：顶点坐标为 {@code worldPos - cameraPos}。 */
        public PoseStack poseStack() {
            return poseStack;
        }

        /** 主相机。 */
        public Camera camera() {
            return camera;
        }

        /** 相机世界坐标（已用于 {@link #poseStack} 平移）。 */
        public Vec3 cameraPos() {
            return cameraPos;
        }

        /**
         * 相机旋转快照。
         *
         * @return 仅供读取的相机旋转；调用方不得保留或写入
         */
        public Quaternionf cameraRotation() {
            return cameraRotation;
        }

        /**
         * 相机左向量快照。
         *
         * @return 仅供读取的相机左向量；调用方不得保留或写入
         */
        public Vector3f cameraLeft() {
            return cameraLeft;
        }

        /**
         * 相机上向量快照（同 {@link #cameraLeft()}）。
         *
         * @return 仅供读取的相机上向量；调用方不得保留或写入
         */
        public Vector3f cameraUp() {
            return cameraUp;
        }

        /** 本帧插值系数。 */
        public float partialTick() {
            return partialTick;
        }

        /** 本帧使用的批量缓冲。 */
        public MultiBufferSource.BufferSource bufferSource() {
            return bufferSource;
        }

        /**
         * 以给定渲染类型绘制一段几何；该类型的批次在本帧渲染结束时统一结束。
         *
         * @param renderType 渲染类型
         * @param drawer     接收当前位姿与顶点消费者并写入顶点
         */
        public void submit(RenderType renderType, BiConsumer<PoseStack.Pose, VertexConsumer> drawer) {
            Objects.requireNonNull(renderType, "renderType");
            Objects.requireNonNull(drawer, "drawer");
            // Recorded so flush() can end this type's batch; the set ignores repeats and keeps
            // first-use order.
            usedRenderTypes.add(renderType);
            VertexConsumer consumer = bufferSource.getBuffer(renderType);
            // The pose passed in is the current top of the stack, which already carries the
            // camera-origin translation.
            drawer.accept(poseStack.last(), consumer);
        }

        /**
         * Ends each used batch once, in the order the types were first submitted; clearing stops a
         * later flush from ending them again.
         */
        void flush() {
            for (RenderType type : usedRenderTypes) {
                bufferSource.endBatch(type);
            }
            usedRenderTypes.clear();
        }
    }

    /**
     * 向调度器注册一个托管世界特效 / Register a managed world effect to the scheduler.
     * 超出 {@link VfxConfig#maxEffects()} 时优先淘汰优先级最低的可丢弃特效。
     * tick 进行中调用时，特效暂存并在本次 tick 结束后加入。
     *
     * @param effect 托管特效；为 null 或调度器被禁用时忽略
     */
    public static void add(HpsWorldEffect effect) {
        if (effect == null) {
            return;
        }
        // The enabled check happens before locking, so an effect added while disabled is dropped
        // and never queued.
        VfxConfig cfg = config();
        if (!cfg.enabled()) {
            return;
        }
        synchronized (LOCK) {
            // Effects queued here are capped only after the tick merges them, so the live count
            // can briefly exceed maxEffects.
            if (ticking) {
                PENDING.add(effect);
            } else {
                ACTIVE.add(effect);
                enforceCapLocked(cfg.maxEffects());
            }
        }
    }

    /** 当前存活（含暂存）的托管世界特效数量。 */
    public static int activeCount() {
        synchronized (LOCK) {
            // Counts queued effects too, so the value can be higher than what is actually ticked
            // or rendered.
            return ACTIVE.size() + PENDING.size();
        }
    }

    /** 清空所有托管世界特效。 */
    public static void clear() {
        synchronized (LOCK) {
            ACTIVE.clear();
            PENDING.clear();
        }
    }

    /** vfx.toml 的路径 / Config file path. */
    public static Path getConfigFile() {
        return HpsHotConfig.hpslibFile("vfx.toml");
    }

    /** 当前生效的配置（随文件变更热更新）。 */
    public static VfxConfig config() {
        return hotConfig().get();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // No world (main menu, loading) means nothing to run, and any queued effects are discarded
        // as well.
        if (level == null) {
            lastLevel = null;
            clear();
            return;
        }
        // The first tick in a new world only records it and clears; ticking resumes on the next
        // tick, so effects added before that tick are lost.
        if (level != lastLevel) {
            // 切换客户端世界时丢弃上一世界的托管特效
            lastLevel = level;
            clear();
            return;
        }
        // Queued effects stay in PENDING while paused and are merged on the first unpaused tick.
        if (mc.isPaused()) {
            // 客户端暂停时不推进特效
            return;
        }
        VfxConfig cfg = config();
        // Turning enabled off in vfx.toml discards all live effects instead of just hiding them.
        if (!cfg.enabled()) {
            clear();
            return;
        }
        synchronized (LOCK) {
            // Merging first means an effect added between ticks is ticked in the same tick it
            // joins.
            if (!PENDING.isEmpty()) {
                ACTIVE.addAll(PENDING);
                PENDING.clear();
            }
            ticking = true;
            try {
                // Removal happens if tick returns false, and also if it throws, because safeTick
                // turns an exception into false.
                ACTIVE.removeIf(effect -> !safeTick(effect, level));
            } finally {
                ticking = false;
            }
            // 合并 tick 期间新加入的特效，并重新应用存活上限
            if (!PENDING.isEmpty()) {
                ACTIVE.addAll(PENDING);
                PENDING.clear();
            }
            // Run after the merge so effects added during the tick also count toward the cap.
            enforceCapLocked(cfg.maxEffects());
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent.AfterTranslucentParticles event) {
        VfxConfig cfg = config();
        if (!cfg.enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        List<HpsWorldEffect> snapshot;
        synchronized (LOCK) {
            if (ACTIVE.isEmpty()) {
                return;
            }
            // Rendering works on a copy outside LOCK; an effect added or removed mid-frame only
            // shows up in the next frame's snapshot.
            snapshot = new ArrayList<>(ACTIVE);
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 camPos = camera.position();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double distScale = cfg.renderDistanceScale();
        poseStack.pushPose();
        // PoseStack 平移到相机原点：此后所有 submit() 顶点均为 worldPos - cameraPos
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);
        RenderContext ctx = new RenderContext(level, poseStack, camera, partialTick, bufferSource);
        try {
            for (HpsWorldEffect effect : snapshot) {
                Vec3 anchor = effect.anchorPos();
                // An effect with no anchor skips the distance test and is drawn at any range.
                if (anchor != null) {
                    double maxDist = effect.maxRenderDistance() * distScale;
                    // Compared squared to avoid a square root. Example: maxRenderDistance 64 and
                    // scale 0.5 give 32, so 1024; an anchor 40 blocks away gives 1600 > 1024 and
                    // is skipped.
                    if (camPos.distanceToSqr(anchor) > maxDist * maxDist) {
                        continue;
                    }
                }
                try {
                    effect.render(ctx);
                } catch (Throwable t) {
                    Hpslib.LOGGER.warn(
                            "HpsWorldVfx effect render error ({}): {}",
                            effect.getClass().getSimpleName(),
                            t.getMessage());
                }
            }
            // Runs after all effects have drawn, so every submitted batch is ended before the pose
            // stack is popped.
            ctx.flush();
        } finally {
            poseStack.popPose();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting lastLevel makes the next world's first tick be treated as a switch.
        lastLevel = null;
        clear();
    }

    private static boolean safeTick(HpsWorldEffect effect, ClientLevel level) {
        try {
            return effect.tick(level);
        } catch (Throwable t) {
            Hpslib.LOGGER.warn(
                    "HpsWorldVfx effect tick error ({}): {}",
                    effect.getClass().getSimpleName(),
                    t.getMessage());
            // A throwing effect is treated as finished so one faulty effect cannot keep failing
            // each tick.
            return false;
        }
    }

    /**
     * 超出上限时逐个淘汰优先级最低的可丢弃特效；没有可丢弃特效时，
     * 仅在超过两倍上限后按加入顺序淘汰最旧的特效。
     */
    private static void enforceCapLocked(int maxEffects) {
        // Example with maxEffects 32: at 33 effects whose disposable priorities are 5, 2 and 2,
        // the first 2 goes, since only a strictly lower value replaces the pick. With no
        // disposable effects, 65 drops index 0 to reach 64, and 64 then stops the loop.
        // Non-disposable overflow is trimmed to twice the cap, not to the cap.
        while (ACTIVE.size() > maxEffects) {
            int victimIndex = -1;
            int lowestPriority = Integer.MAX_VALUE;
            for (int i = 0; i < ACTIVE.size(); i++) {
                HpsWorldEffect candidate = ACTIVE.get(i);
                if (!candidate.isDisposable()) {
                    continue;
                }
                int prio = candidate.priority();
                if (prio < lowestPriority) {
                    lowestPriority = prio;
                    victimIndex = i;
                }
            }
            if (victimIndex >= 0) {
                ACTIVE.remove(victimIndex);
                continue;
            }
            // 双倍上限兜底 / Hard cap of twice the configured limit.
            if (ACTIVE.size() <= maxEffects * 2) {
                break;
            }
            ACTIVE.remove(0);
        }
    }

    private static HpsHotConfig<VfxConfig> hotConfig() {
        HpsHotConfig<VfxConfig> existing = hotConfig;
        if (existing != null) {
            return existing;
        }
        // The second null check inside the class lock stops two threads from both building a
        // config watcher.
        synchronized (HpsWorldVfx.class) {
            if (hotConfig == null) {
                hotConfig = new HpsHotConfig<>(
                        getConfigFile(), DEFAULT_CONFIG_CONTENT,
                        VfxConfig::defaults, HpsWorldVfx::parseConfig);
            }
            return hotConfig;
        }
    }

    private static VfxConfig parseConfig(Map<String, String> values) {
        VfxConfig defaults = VfxConfig.defaults();
        // Each missing key gives null from the map; the default and, for numbers, the range are
        // passed to HpsHotConfig's helpers together with it.
        boolean enabled = HpsHotConfig.parseBoolean(
                values.get("enabled"), defaults.enabled());
        int maxEffects = HpsHotConfig.parseInt(
                values.get("max_effects"), defaults.maxEffects(), 32, 2048);
        float distScale = HpsHotConfig.parseFloat(
                values.get("render_distance_scale"), defaults.renderDistanceScale(), 0.25f, 2.0f);
        return new VfxConfig(enabled, maxEffects, distScale);
    }
}
