// Stand-in for Blaze3D's RenderSystem: hands out the plain device, uniform writer and index buffers; state calls do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static GpuBufferSlice shaderFog;

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static DynamicGpuData getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    public static void setShaderFog(GpuBufferSlice fog) { shaderFog = fog; }
    /**
     * Pipelines come back uncompiled and no default uniforms are bound here, unlike in Minecraft.
     */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }
    public static void bindDefaultUniforms(RenderPass pass) {}
    /**
     * The stub returns a new buffer on each call, whereas Minecraft reuses one buffer per
     * primitive kind.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return new AutoStorageIndexBuffer(topology); }

    /** Index buffer for drawing quads or other primitives in sequence. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        AutoStorageIndexBuffer(PrimitiveTopology topology) { this.topology = topology; }
        public GpuBuffer getBuffer(int indexCount) { return new GpuBuffer(indexCount * 4L); }
        /**
         * The stub always uses INT, whereas Minecraft uses SHORT indices until the count needs
         * INT.
         */
        public VertexFormat.IndexType type() { return VertexFormat.IndexType.INT; }
    }

    /** Shared samplers. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter, true); }
    }
}
