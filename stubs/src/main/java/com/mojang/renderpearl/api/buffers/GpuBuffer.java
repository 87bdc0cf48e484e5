// Stand-in for RenderPearl's GpuBuffer: a sized buffer (no GPU memory).
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(long size) { this.size = size; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    @Override public void close() { closed = true; }
}
