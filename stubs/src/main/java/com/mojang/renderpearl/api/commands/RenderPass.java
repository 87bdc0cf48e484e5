// Stand-in for RenderPearl's RenderPass: records nothing; all draw state calls do nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class RenderPass implements UncheckedAutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {}
    public void setUniform(String name, GpuBufferSlice value) {}
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {}
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {}
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {}
    @Override public void close() {}
}
