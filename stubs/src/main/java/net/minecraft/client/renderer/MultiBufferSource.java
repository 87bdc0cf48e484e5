// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type (vertices are dropped).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

@FunctionalInterface
public interface MultiBufferSource {
    MultiBufferSource NONE = type -> VertexConsumer.NONE;
    VertexConsumer getBuffer(RenderType type);
}
