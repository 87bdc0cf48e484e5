/*
 * Draws a sky cube covered in random noise tinted by a colour, like screen static. One texture
 * holds all six cube faces side by side, each face grid pixels square. The texture is rebuilt when
 * the requested resolution changes and refilled only when the frame number or tint changes, so
 * repeated calls for one frame reuse the last upload. The cube's vertex buffer is built once at
 * construction, and close releases it together with the texture.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.priredor.rivencraft.shared.StaticSkyResolution;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

public final class PortStaticSky implements AutoCloseable {
    private int grid;
    private DynamicTexture texture;
    private final GpuBuffer cube = buildCube();
    /**
     * These sentinels force a refill on the first render. The tint sentinel -1 can never match,
     * because render replaces negative tints before comparing.
     */
    private long uploadedFrame = Long.MIN_VALUE;
    private int uploadedTint = -1;

    public void render(RenderTarget target, GpuBufferSlice fog, long frame, int tint, int resolution) {
        int requested = StaticSkyResolution.clamp(resolution);
        if (this.texture == null || this.grid != requested) {
            // The texture is six faces wide. Resetting the sentinels makes the new texture get
            // filled during this same call.
            DynamicTexture replacement = new DynamicTexture("Rivencraft static sky", requested * 6, requested, false);
            if (this.texture != null) this.texture.close();
            this.texture = replacement;
            this.grid = requested;
            this.uploadedFrame = Long.MIN_VALUE;
            this.uploadedTint = -1;
        }
        // Negative tints fall back to a gray of 146 in each channel.
        if (tint < 0) tint = 0x929292;
        if (this.uploadedFrame != frame || this.uploadedTint != tint) {
            // Seeding with the frame makes the pattern repeatable for any given frame number.
            RandomSource random = RandomSource.create(frame);
            NativeImage image = this.texture.getPixels();
            for (int face = 0; face < 6; face++) {
                for (int y = 0; y < this.grid; y++) {
                    for (int x = 0; x < this.grid; x++) {
                        // noise lies in 65..224, so each channel ends up between about a quarter
                        // and seven eighths of the tint; for the fallback gray, that is 37 to 128.
                        int noise = 65 + random.nextInt(160);
                        int red = ((tint >> 16) & 255) * noise / 255;
                        int green = ((tint >> 8) & 255) * noise / 255;
                        int blue = (tint & 255) * noise / 255;
                        // Face f occupies columns f * grid up to (f + 1) * grid - 1, matching the
                        // u range that the cube face samples.
                        image.setPixel(face * this.grid + x, y, 0xFF000000 | (red << 16) | (green << 8) | blue);
                    }
                }
            }
            this.texture.upload();
            this.uploadedFrame = frame;
            this.uploadedTint = tint;
        }

        RenderSystem.setShaderFog(fog);
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // 36 indices: six quads, each drawn as two triangles.
        GpuBuffer indexBuffer = indices.getBuffer(36);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(RenderSystem.getModelViewMatrixCopy());
        // The pass draws into the target's colour and depth views without clearing either one.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Rivencraft static sky",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
        )) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.END_SKY));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setUniform("Sampler0", this.texture.getTextureView(), this.texture.getSampler());
            pass.setVertexBuffer(0, this.cube.slice());
            pass.setIndexBuffer(indexBuffer, indices.type());
            pass.drawIndexed(36, 1, 0, 0, 0);
        }
    }

    /**
     * Builds 24 vertices, four per face. Each face starts as the square at y = -100 and is rotated
     * into place: face 0 stays unrotated, faces 1 and 2 turn a quarter either way about X, face 3
     * turns half about X, and faces 4 and 5 turn a quarter about Z.
     */
    private static GpuBuffer buildCube() {
        VertexFormat format = DefaultVertexFormat.POSITION_TEX_COLOR;
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(24 * format.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, format);
            for (int face = 0; face < 6; face++) {
                Matrix4f pose = new Matrix4f();
                switch (face) {
                    case 1 -> pose.rotationX((float) Math.PI / 2.0F);
                    case 2 -> pose.rotationX(-(float) Math.PI / 2.0F);
                    case 3 -> pose.rotationX((float) Math.PI);
                    case 4 -> pose.rotationZ((float) Math.PI / 2.0F);
                    case 5 -> pose.rotationZ(-(float) Math.PI / 2.0F);
                    default -> {
                    }
                }
                // Face f maps to the f-th sixth of the texture width; for example, face 2 spans u
                // 0.333 to 0.5.
                float u0 = face / 6.0F;
                float u1 = (face + 1) / 6.0F;
                builder.addVertex(pose, -100.0F, -100.0F, -100.0F).setUv(u0, 0.0F).setColor(-1);
                builder.addVertex(pose, -100.0F, -100.0F, 100.0F).setUv(u0, 1.0F).setColor(-1);
                builder.addVertex(pose, 100.0F, -100.0F, 100.0F).setUv(u1, 1.0F).setColor(-1);
                builder.addVertex(pose, 100.0F, -100.0F, -100.0F).setUv(u1, 0.0F).setColor(-1);
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(() -> "Rivencraft static sky cube", 40, mesh.vertexBuffer());
            }
        }
    }

    @Override
    public void close() {
        this.cube.close();
        if (this.texture != null) this.texture.close();
    }
}
