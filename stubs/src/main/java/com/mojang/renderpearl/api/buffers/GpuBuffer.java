// Stand-in for RenderPearl's GpuBuffer: a sized buffer (no GPU memory).
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(long size) { this.size = size; }
    public long size() { return size; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
