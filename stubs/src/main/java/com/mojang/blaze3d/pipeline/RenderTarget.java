// Stand-in for Blaze3D's RenderTarget: a colour and depth texture pair of a given size.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width, height;
    protected GpuTexture colorTexture, depthTexture;

    protected RenderTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        this.width = width;
        this.height = height;
        // The stub builds its textures directly, unlike Minecraft, which has the GPU device create
        // them.
        this.colorTexture = new GpuTexture(label + " / Color", color, width, height);
        this.depthTexture = depth == null ? null : new GpuTexture(label + " / Depth", depth, width, height);
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getColorTextureView() { return new GpuTextureView(colorTexture); }
    public GpuTextureView getDepthTextureView() { return depthTexture == null ? null : new GpuTextureView(depthTexture); }
}
