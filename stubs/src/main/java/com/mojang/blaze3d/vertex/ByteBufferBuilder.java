// Stand-in for Blaze3D's ByteBufferBuilder: the byte storage a BufferBuilder writes vertices into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class ByteBufferBuilder implements AutoCloseable {
    final ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(capacity); }
    public static ByteBufferBuilder exactlySized(int capacity) { return new ByteBufferBuilder(capacity); }
    @Override public void close() {}
}
