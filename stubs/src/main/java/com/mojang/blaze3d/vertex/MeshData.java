// Stand-in for Blaze3D's MeshData: built vertex bytes with their count.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, int vertexCount) implements AutoCloseable {
    @Override public void close() {}
}
