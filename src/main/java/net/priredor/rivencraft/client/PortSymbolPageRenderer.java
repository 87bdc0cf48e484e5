/*
 * Renders a symbol page item as a single quad in the unit square at depth 0.5. extractArgument
 * reads the page's symbol id and glyph-only flag from the stack and picks a tint. submit chooses
 * the texture from the flag and submits the quad with the given light and overlay, and getExtents
 * reports the quad's corners as its bounds. Unbaked is a field-less singleton that bakes a fresh
 * renderer.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws symbol page artwork as a flat textured quad. Pages that are not
 * implemented yet are tinted.
 */
public final class PortSymbolPageRenderer implements SpecialModelRenderer<PortSymbolPageRenderer.PageArt> {
    public record Unbaked() implements SpecialModelRenderer.Unbaked<PageArt> {
        public static final Unbaked INSTANCE = new Unbaked();
        /**
         * With no fields, MapCodec.unit writes nothing and always decodes to INSTANCE.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(INSTANCE);

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public SpecialModelRenderer<PageArt> bake(BakingContext context) {
            return new PortSymbolPageRenderer();
        }
    }

    public record PageArt(Identifier symbol, boolean glyphOnly, int color) {
    }

    @Override
    public PageArt extractArgument(ItemStack stack) {
        Identifier symbol = stack.get(Rivencraft.SYMBOL_PAGE_ID.get());
        if (symbol == null) {
            // Stacks without a symbol id give null, and submit then draws nothing.
            return null;
        }
        return new PageArt(
                symbol,
                stack.getOrDefault(Rivencraft.PAGE_GLYPH_ONLY.get(), false),
                PortAuthoredWriting.isPageImplemented(symbol) ? 0xFFFFFFFF : 0xFFFF6666
        );
    }

    @Override
    public void submit(
            PageArt art,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            int overlay,
            boolean hasFoil,
            int outlineColor
    ) {
        if (art == null) {
            return;
        }
        Identifier texture = art.glyphOnly()
                ? PortSymbolPageTextures.forPage(art.symbol())
                : PortSymbolPageTextures.forItem(art.symbol());
        collector.submitCustomGeometry(
                pose,
                RenderTypes.entityCutout(texture),
                (entry, vertices) -> {
                    // Corners go (0,0), (1,0), (1,1), (0,1), counter-clockwise seen from +Z, with
                    // v flipped so the texture's top row lands at y = 1.
                    vertex(vertices, entry, 0.0F, 0.0F, 0.0F, 1.0F, light, overlay, art.color());
                    vertex(vertices, entry, 1.0F, 0.0F, 1.0F, 1.0F, light, overlay, art.color());
                    vertex(vertices, entry, 1.0F, 1.0F, 1.0F, 0.0F, light, overlay, art.color());
                    vertex(vertices, entry, 0.0F, 1.0F, 0.0F, 0.0F, light, overlay, art.color());
                }
        );
    }

    @Override
    public void getExtents(Consumer<Vector3fc> extents) {
        extents.accept(new Vector3f(0.0F, 0.0F, 0.5F));
        extents.accept(new Vector3f(1.0F, 1.0F, 0.5F));
    }

    private static void vertex(
            VertexConsumer vertices,
            PoseStack.Pose pose,
            float x,
            float y,
            float u,
            float v,
            int light,
            int overlay,
            int color
    ) {
        // Every vertex sits at z = 0.5 with a +Z normal transformed by the pose, matching the
        // reported extents.
        vertices.addVertex(pose, x, y, 0.5F)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }
}
