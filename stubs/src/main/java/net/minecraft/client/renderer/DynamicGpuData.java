// Stand-in for Minecraft's DynamicGpuData: writes per-draw transform uniforms and returns the slice (no GPU).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class DynamicGpuData {
    public GpuBufferSlice writeTransform(Matrix4f modelView) { return writeTransform(modelView, new Vector4f(1F, 1F, 1F, 1F)); }
    public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f color) { return new GpuBuffer(80).slice(); }
}
