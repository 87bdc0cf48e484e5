// Stand-in for Blaze3D's DefaultVertexFormat: the vertex formats the mod builds meshes with.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(12);
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(24);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
    private DefaultVertexFormat() {}
}
