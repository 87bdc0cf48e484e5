// Stand-in for RenderPearl's VertexFormat: a vertex layout known by its size in bytes.
package com.mojang.renderpearl.api.vertex;

public record VertexFormat(int getVertexSize) {
    public enum IndexType { SHORT, INT }
}
