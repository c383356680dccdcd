/*
 * Turns each frame's boss bar progress into a delayed grey "ghost" segment, a hurt flash and a
 * phase flash. Callers invoke sample once per frame per bar with its UUID, raw progress, a
 * tick-based render time and the current phase. Per-bar state lives in a map keyed by that UUID
 * and is updated in place. A drop in progress opens a hold window, after which the ghost shrinks
 * toward the live value linearly or exponentially, depending on the factory used. Entries left
 * unsampled too long, or that see time run backwards, are pruned on later calls.
 */
package org.hp.hpslib.render.bossbar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Boss 血条余量缓降动画求解器。
 *
 * <p>记录每个 Boss 血条的实时进度与延迟降低的灰色"残影"，用于实现"受伤落差"
 * 视觉反馈：当血量下落时，灰色段保留并缓缓缩减，玩家因此能直观感受到一段时间内的伤害。
 *
 * <p>本类同时维护一个"受击闪光 / 转阶闪光"时间衰减曲线，便于渲染层做脉动效果。
 *
 * <p>所有时间均用客户端 (gameTime + partialTick) ticks 计数。
 */
public final class BossBarGaugeTracker {

    /**
     * progress is the clamped live value and ghostProgress is never below it. holdingGhost is true
     * while the hold window is open, and both flashes fall from 1 at their trigger down to 0.
     */
    public record Sample(
            float progress,
            float ghostProgress,
            boolean holdingGhost,
            float hurtFlash,
            float phaseFlash,
            int phase
    ) {
    }

    private static final float STALE_TIMEOUT_TICKS = 200f;

    private final float chipHoldTicks;
    private final float linearChipSpeed;
    private final float exponentialDecay;
    private final float hurtFlashTicks;
    private final float phaseFlashTicks;
    private final boolean useExponential;
    private final Map<UUID, Entry> states = new HashMap<>();

    public static BossBarGaugeTracker linear(
            float chipHoldTicks,
            float linearChipSpeed,
            float hurtFlashTicks,
            float phaseFlashTicks
    ) {
        return new BossBarGaugeTracker(chipHoldTicks, linearChipSpeed, 0.88f, hurtFlashTicks, phaseFlashTicks, false);
    }

    public static BossBarGaugeTracker defaultLinear() {
        return linear(10f, 0.012f, 4f, 18f);
    }

    public static BossBarGaugeTracker exponential(
            float chipHoldTicks,
            float exponentialDecayPerTick,
            float hurtFlashTicks,
            float phaseFlashTicks
    ) {
        return new BossBarGaugeTracker(chipHoldTicks, 0.012f, exponentialDecayPerTick, hurtFlashTicks, phaseFlashTicks, true);
    }

    private BossBarGaugeTracker(
            float chipHoldTicks,
            float linearChipSpeed,
            float exponentialDecayPerTick,
            float hurtFlashTicks,
            float phaseFlashTicks,
            boolean useExponential
    ) {
        this.chipHoldTicks = Math.max(0f, chipHoldTicks);
        this.linearChipSpeed = Math.max(0.0001f, linearChipSpeed);
        this.exponentialDecay = Mth.clamp(exponentialDecayPerTick, 0.1f, 0.99f);
        this.hurtFlashTicks = Math.max(0.5f, hurtFlashTicks);
        this.phaseFlashTicks = Math.max(0.5f, phaseFlashTicks);
        this.useExponential = useExponential;
    }

    public Sample sample(UUID bossBarId, float rawProgress, float renderTimeTicks, int currentPhase) {
        float progress = Mth.clamp(rawProgress, 0f, 1f);
        // 清理长时间未访问或时间倒退的条目，避免内存缓慢膨胀
        states.values().removeIf(candidate -> renderTimeTicks - candidate.lastSampleTime > STALE_TIMEOUT_TICKS
                || renderTimeTicks < candidate.lastSampleTime);
        // Pruning runs before this lookup, so if time went backwards this bar's own entry is
        // dropped and recreated with the ghost equal to progress and no flash.
        Entry entry = states.computeIfAbsent(bossBarId, id -> new Entry(progress, renderTimeTicks, currentPhase));

        // Only a rising phase number resets the ghost and restarts the phase flash; a falling one
        // is just recorded.
        if (currentPhase > entry.lastPhase) {
            // 阶段切换时重置残影并触发转阶闪光
            entry.ghostProgress = progress;
            entry.lastPhaseTime = renderTimeTicks;
        }
        entry.lastPhase = currentPhase;

        // A drop larger than 0.0001 counts as a hit. It reopens the hold window and restarts the
        // hurt flash, so repeated hits keep the ghost frozen.
        if (progress < entry.lastProgress - 0.0001f) {
            entry.holdUntilTime = renderTimeTicks + chipHoldTicks;
            entry.lastHurtTime = renderTimeTicks;
        }

        if (progress >= entry.ghostProgress) {
            entry.ghostProgress = progress;
        } else if (renderTimeTicks > entry.holdUntilTime) {
            // Only the time since the later of the previous sample and the hold end is applied, so
            // time spent inside the hold never shrinks the ghost.
            float dt = Math.max(0f, renderTimeTicks - Math.max(entry.lastSampleTime, entry.holdUntilTime));
            if (useExponential) {
                // Each tick keeps exponentialDecay of the remaining gap, with at most 5 ticks
                // applied per call. With a decay of 0.88 and one tick, a 0.3 gap shrinks by 0.036.
                // Gaps under 0.002 snap shut.
                double steps = Math.min(5.0, dt);
                entry.ghostProgress -= (float) ((entry.ghostProgress - progress) * (1.0 - Math.pow(exponentialDecay, steps)));
                if (entry.ghostProgress - progress < 0.002f) {
                    entry.ghostProgress = progress;
                }
            } else {
                // With the default 0.012 per tick, a ghost at 0.8 over progress 0.5 reaches 0.68
                // ten ticks after the hold ends, and it is clamped at progress.
                entry.ghostProgress = Math.max(progress, entry.ghostProgress - dt * linearChipSpeed);
            }
        }

        entry.lastProgress = progress;
        entry.lastSampleTime = renderTimeTicks;

        // Flashes fall linearly over their duration: with a 4-tick hurt flash, 2 ticks after a hit
        // gives 0.5.
        float hurtFlash = 1f - Mth.clamp((renderTimeTicks - entry.lastHurtTime) / hurtFlashTicks, 0f, 1f);
        float phaseFlash = 1f - Mth.clamp((renderTimeTicks - entry.lastPhaseTime) / phaseFlashTicks, 0f, 1f);
        boolean holding = renderTimeTicks < entry.holdUntilTime;
        return new Sample(progress, entry.ghostProgress, holding, hurtFlash, phaseFlash, currentPhase);
    }

    public void clear() {
        states.clear();
    }

    private static final class Entry {
        float ghostProgress;
        float lastProgress;
        float holdUntilTime;
        float lastSampleTime;
        float lastHurtTime;
        float lastPhaseTime;
        int lastPhase;

        Entry(float progress, float time, int phase) {
            this.ghostProgress = progress;
            this.lastProgress = progress;
            this.holdUntilTime = time;
            this.lastSampleTime = time;
            // Hit and phase times start far in the past, so a new entry reports no flash.
            this.lastHurtTime = -1000f;
            this.lastPhaseTime = -1000f;
            this.lastPhase = phase;
        }
    }
}
