/*
 * Draws the sun or the current moon phase as a small textured square through a celestial render
 * pipeline with translucent blending, which is registered once at client startup. Each sprite's
 * square is built once into a GPU vertex buffer and cached, so a frame only binds the cached
 * vertices, a shared quad index buffer, the atlas sampler and a transform uniform that carries the
 * pose, color and alpha. The cache is keyed by sprite identity, and a change in the atlas's sun
 * sprite is taken as an atlas rebuild, which releases every cached buffer. The owner must call
 * close to free the GPU buffers.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.util.IdentityHashMap;
import java.util.Map;

import net.priredor.rivencraft.age.PortAgeColors;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.MoonPhase;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "rivencraft", value = Dist.CLIENT)
public final class PortCelestialDiscs implements AutoCloseable {
    private static final Identifier SUN = Identifier.withDefaultNamespace("sun");
    /**
     * A copy of the vanilla celestial pipeline under its own location with translucent blending;
     * register adds it during pipeline registration, and draw binds its compiled form.
     */
    private static final RenderPipeline CORE = RenderPipelines.CELESTIAL.toBuilder()
            .withLocation(Identifier.fromNamespaceAndPath("rivencraft", "pipeline/celestial_core"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /**
     * Identity keys mean a sprite from a rebuilt atlas never matches an old entry. Each value is a
     * GPU buffer that this object owns and releases in close.
     */
    private final Map<TextureAtlasSprite, GpuBuffer> cores = new IdentityHashMap<>();
    /**
     * The sun sprite seen by the last draw, used as a marker for the atlas's current build; null
     * means nothing is cached yet.
     */
    private TextureAtlasSprite atlasGeneration;

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(CORE);
    }

    public void draw(RenderPass pass, TextureAtlas atlas, boolean moon, MoonPhase phase, Matrix4f pose, int rgb, float alpha) {
        // A fully transparent disc is skipped before any atlas lookup, so it also leaves the cache
        // untouched.
        if (alpha <= 0.0F) return;
        // A different sun sprite means the atlas was rebuilt, so the cached buffers are stale.
        var generation = atlas.getSprite(SUN);
        if (generation != atlasGeneration) {
            close();
            atlasGeneration = generation;
        }
        // The moon sprite comes from the phase's serialized name under "moon/"; the sun reuses the
        // sprite already fetched as the marker.
        var sprite = moon ? atlas.getSprite(Identifier.withDefaultNamespace("moon/" + phase.getSerializedName())) : generation;
        var vertices = cores.computeIfAbsent(sprite, key -> build(key, moon));
        var sequence = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Six indices from the sequential quad buffer turn the four cached vertices into two
        // triangles.
        var indices = sequence.getBuffer(6);
        var color = PortAgeColors.vector(rgb);
        // The pose and the color with alpha go into one dynamic uniform block, bound below as
        // DynamicTransforms.
        var dynamic = RenderSystem.getDynamicUniforms().writeTransform(pose, new Vector4f(color, alpha));
        pass.setPipeline(RenderSystem.getCompiledPipeline(CORE));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", dynamic);
        pass.setUniform("Sampler0", atlas.getTextureView(), atlas.getSampler());
        pass.setVertexBuffer(0, vertices.slice());
        pass.setIndexBuffer(indices, sequence.type());
        pass.drawIndexed(6, 1, 0, 0, 0);
    }

    /**
     * Builds one square in the y = 0 plane from -0.25 to 0.25 on x and z. UVs span 0.375 to 0.625
     * of the sprite, the central quarter of each side (0.625 - 0.375 = 0.25). For the moon, both U
     * and V ends are swapped, which turns the texture half a turn.
     */
    private static GpuBuffer build(TextureAtlasSprite sprite, boolean moon) {
        var format = DefaultVertexFormat.POSITION_TEX;
        // Sized for exactly four vertices of this format; the try block frees the CPU-side bytes
        // once the buffer is made.
        try (var bytes = ByteBufferBuilder.exactlySized(4 * format.getVertexSize())) {
            var builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, format);
            var left = sprite.getU(0.375F);
            var right = sprite.getU(0.625F);
            var top = sprite.getV(0.375F);
            var bottom = sprite.getV(0.625F);
            builder.addVertex(-0.25F, 0.0F, -0.25F).setUv(moon ? right : left, moon ? bottom : top);
            builder.addVertex(0.25F, 0.0F, -0.25F).setUv(moon ? left : right, moon ? bottom : top);
            builder.addVertex(0.25F, 0.0F, 0.25F).setUv(moon ? left : right, moon ? top : bottom);
            builder.addVertex(-0.25F, 0.0F, 0.25F).setUv(moon ? right : left, moon ? top : bottom);
            try (var mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Rivencraft celestial core", 40, mesh.vertexBuffer());
            }
        }
    }

    @Override
    public void close() {
        // Releasing every GPU buffer and clearing the marker makes the next draw rebuild from
        // scratch; calling it on an empty cache does nothing.
        cores.values().forEach(UncheckedAutoCloseable::close);
        cores.clear();
        atlasGeneration = null;
    }
}
