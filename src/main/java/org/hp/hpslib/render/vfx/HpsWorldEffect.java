/*
 * One world-space effect handed to HpsWorldVfx. The scheduler ticks it each client tick until tick
 * returns false, renders it each frame unless its anchor is farther from the camera than its
 * render distance, and, when over the cap, drops disposable effects of the lowest priority first.
 */
package org.hp.hpslib.render.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * HPSlib 托管的世界特效 / A world effect managed by {@link HpsWorldVfx}.
 */
public interface HpsWorldEffect {
    /** 推进一 tick；返回 false 即移除。 */
    boolean tick(ClientLevel level);

    /** 绘制；位姿已平移到相机原点。 */
    void render(HpsWorldVfx.RenderContext context);

    /** 距离裁剪锚点；null 表示总是绘制。 */
    @Nullable
    Vec3 anchorPos();

    /** 可见距离（再乘以配置的倍率）。 */
    double maxRenderDistance();

    /** 超出上限时是否可以被丢弃。 */
    boolean isDisposable();

    /** 丢弃顺序：优先级低的先丢。 */
    int priority();
}
