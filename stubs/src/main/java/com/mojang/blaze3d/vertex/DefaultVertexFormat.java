// Stand-in for Blaze3D's DefaultVertexFormat: the vertex formats the mod builds meshes with.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);
    private DefaultVertexFormat() {}
}
