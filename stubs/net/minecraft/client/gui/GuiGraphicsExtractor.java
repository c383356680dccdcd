/* Stand-in for Minecraft's GUI graphics (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Records each draw call with its arguments. */
public class GuiGraphicsExtractor {
    public final List<Call> calls = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        calls.add(new Call("fill", List.of(x0, y0, x1, y1, argb)));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, texW, texH, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uSize, int vSize, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, width, height, uSize, vSize, texW, texH, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uSize, int vSize, int texW, int texH, int argb) {
        calls.add(new Call("blit", List.of(texture, x, y, u, v, width, height, uSize, vSize, texW, texH, argb)));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        calls.add(new Call("text", List.of(text.getString(), x, y, color, shadow)));
    }

    /** One recorded call: blit args are texture, x, y, u, v, width, height, uSize, vSize, texW, texH, argb. */
    public record Call(String op, List<Object> args) {
    }
}
