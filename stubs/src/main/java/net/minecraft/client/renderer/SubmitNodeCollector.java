// Stand-in for Minecraft's SubmitNodeCollector: collects a frame's draw submissions; the plain collector only
// runs custom-geometry callbacks into a vertex sink that drops the vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer vertices); }

    public int submissions;

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        submissions++;
        renderer.render(pose.last(), VertexConsumer.NONE);
    }
    public <S> void submitModel(Model<S> model, S state, PoseStack pose, Identifier texture, int light, int overlay, int outlineColor) {
        submissions++;
    }
    public void submitItem(ItemStack stack, PoseStack pose, int light, int overlay, int outlineColor) { submissions++; }
}
