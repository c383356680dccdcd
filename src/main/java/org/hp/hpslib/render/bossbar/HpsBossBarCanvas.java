/*
 * Thin drawing wrapper handed to boss bar renderers. It holds one GuiGraphicsExtractor plus the
 * client font and forwards textured blits, fills and text to them. Textured calls always use the
 * GUI_TEXTURED pipeline. Each method first drops degenerate requests, such as empty sizes or fully
 * transparent colours, instead of forwarding them. A new instance is built per handled event, so
 * it keeps no state beyond these two references.
 */
package org.hp.hpslib.render.bossbar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * HPSlib Boss 血条 Canvas 门面。
 *
 * <p>底层绘制直接复用原版 {@link GuiGraphicsExtractor}。
 *
 * <p>只暴露 caller 常用操作：
 * <ul>
 *     <li>{@link #blit(Identifier, int, int, float, float, int, int, int, int)} 绘制一段 UV 子区域。</li>
 *     <li>{@link #blitScaled(Identifier, int, int, int, int, float, float, int, int, int, int)} 拉伸绘制。</li>
 *     <li>{@link #tileHorizontal(Identifier, int, int, float, int, int, int, int, int, int)} 横向重复贴图。</li>
 *     <li>{@link #fill(int, int, int, int, int)}。</li>
 *     <li>{@link #drawCenteredText(Component, int, int, int, boolean)} / {@link #drawText(Component, int, int, int, boolean)}。</li>
 *     <li>{@link #raw()} 暴露原始 {@link GuiGraphicsExtractor} 兜底。</li>
 * </ul>
 */
public final class HpsBossBarCanvas {

    private final GuiGraphicsExtractor graphics;

    private final Font font;

    public HpsBossBarCanvas(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
        // The font is captured once, from the client instance, when the canvas is built.
        this.font = Minecraft.getInstance().font;
    }

    public GuiGraphicsExtractor raw() {
        return graphics;
    }

    public Font font() {
        return font;
    }

    public int guiWidth() {
        return graphics.guiWidth();
    }

    public int guiHeight() {
        return graphics.guiHeight();
    }

    public void beginBlend() {
        // No-op.
    }

    public void endBlend() {
        // No-op.
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height, int texW, int texH) {
        // Zero or negative sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, texW, texH);
    }

    public void blitScaled(Identifier texture, int x, int y, int width, int height, float u, float v, int uSize, int vSize, int texW, int texH) {
        if (width <= 0 || height <= 0 || uSize <= 0 || vSize <= 0) {
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, uSize, vSize, texW, texH);
    }

    /**
     * 拉伸绘制并叠加 ARGB 倍色；完全透明时不绘制。
     */
    public void blitTinted(Identifier texture, int x, int y, int width, int height, float u, float v, int uSize, int vSize, int texW, int texH, int argb) {
        // Alpha is the top eight bits, so an argb of 0x00FFFFFF has alpha 0 and is skipped.
        if (width <= 0 || height <= 0 || uSize <= 0 || vSize <= 0 || argb >>> 24 == 0) {
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, uSize, vSize, texW, texH, argb);
    }

    /**
     * 横向重复绘制贴图，起始 U 按给定偏移在 tileWidth 内循环。
     * @param v 起始 V（像素）
     * @param width 目标宽度
     * @param height 目标高度
     * @param tileWidth 单块贴图宽度
     * @param u 起始 U 偏移（像素）
     * @param texW 纹理宽度
     * @param texH 纹理高度
     */
    public void tileHorizontal(Identifier texture, int x, int y, float v, int width, int height, int tileWidth, int u, int texW, int texH) {
        if (width <= 0 || height <= 0 || tileWidth <= 0) {
            return;
        }
        // Draws in chunks that never cross a tile edge: tileWidth 16, u 5 and width 30 give chunks
        // of 11 at U 5, 16 at U 0 and 3 at U 0. floorMod keeps localU in range for negative u; for
        // example, u -3 starts at U 13.
        int drawn = 0;
        while (drawn < width) {
            int localU = Math.floorMod(u + drawn, tileWidth);
            int chunk = Math.min(tileWidth - localU, width - drawn);
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + drawn, y, localU, v, chunk, height, texW, texH);
            drawn += chunk;
        }
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // x1 must exceed x0 and y1 must exceed y0, otherwise nothing is drawn; a fully transparent
        // colour is skipped the same way.
        if (x1 <= x0 || y1 <= y0 || color >>> 24 == 0) {
            return;
        }
        graphics.fill(x0, y0, x1, y1, color);
    }

    public void drawText(Component text, int x, int y, int color, boolean shadow) {
        graphics.text(font, text, x, y, color, shadow);
    }

    public void drawCenteredText(Component text, int centerX, int y, int color, boolean shadow) {
        int width = font.width(text);
        // Integer halving rounds the offset down, so text 25 wide centred at 100 starts at 88.
        int x = centerX - width / 2;
        graphics.text(font, text, x, y, color, shadow);
    }
}
