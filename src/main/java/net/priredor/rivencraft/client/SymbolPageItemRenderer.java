/*
 * Draws page items as one flat textured square, choosing the texture from the page's content kind:
 * blank, link-panel and unresolved-symbol pages use fixed item textures under the rivencraft
 * namespace, while symbol pages get theirs from SymbolPageTextures for the specific stack.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.priredor.rivencraft.item.PageItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class SymbolPageItemRenderer extends BlockEntityWithoutLevelRenderer {
    public SymbolPageItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ResourceLocation texture = switch (PageItem.content(stack).kind()) {
            case BLANK -> texture("page");
            case LINK_PANEL -> texture("page_link_panel");
            case UNRESOLVED_SYMBOL -> texture("page_symbol");
            case SYMBOL -> SymbolPageTextures.forItem(stack);
        };
        // Cutout with no culling keeps transparent texels see-through and shows the page from both
        // sides.
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f matrix = pose.last().pose();
        // The quad covers 0 to 1 in X and Y at depth 0.5, the middle of the item's unit space; V
        // runs opposite to Y so the texture's top row sits at y = 1 and the image stays upright.
        SymbolPageItemRenderer.vertex(vertices, matrix, 0.0f, 0.0f, 0.0f, 1.0f, light, overlay);
        SymbolPageItemRenderer.vertex(vertices, matrix, 1.0f, 0.0f, 1.0f, 1.0f, light, overlay);
        SymbolPageItemRenderer.vertex(vertices, matrix, 1.0f, 1.0f, 1.0f, 0.0f, light, overlay);
        SymbolPageItemRenderer.vertex(vertices, matrix, 0.0f, 1.0f, 0.0f, 0.0f, light, overlay);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float u, float v, int light, int overlay) {
        // Each vertex is opaque white so the texture's own colors show unchanged, with a normal
        // facing +Z for lighting.
        vertices.addVertex(matrix, x, y, 0.5f)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(0.0f, 0.0f, 1.0f);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("rivencraft", "textures/item/" + name + ".png");
    }
}
