// Stand-in for Minecraft's AbstractTexture: a texture with a view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected boolean closed;

    protected AbstractTexture(String label, int width, int height) {
        this.texture = new GpuTexture(label, GpuFormat.RGBA8_UNORM, width, height);
    }

    public GpuTextureView getTextureView() { return new GpuTextureView(texture); }
    public GpuSampler getSampler() { return new GpuSampler(FilterMode.NEAREST, false); }
    /**
     * Only sets the flag; Minecraft also frees the GPU texture and view.
     */
    @Override public void close() { closed = true; }
}
