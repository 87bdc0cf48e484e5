// Stand-in for Minecraft's GuiGraphicsExtractor: the gui draw-call collector; every draw call does nothing.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width, height;

    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }

    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() {}
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void outline(int x, int y, int width, int height, int color) {}
    /**
     * No scissor stack is kept, so an unmatched disableScissor does not throw here, unlike
     * Minecraft's underflow check.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {}
    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {}
    public void fakeItem(ItemStack stack, int x, int y) {}
    /**
     * Unlike Minecraft, neither overload stores the tooltip, so none is shown on the next frame.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y, ItemStack stack, Identifier style) {}
}
