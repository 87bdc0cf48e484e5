// Stand-in for Minecraft's SkyRenderer: extracts the sky state and issues the sky draw calls (drawing does nothing),
// with the methods and call sites the mod's sky mixin hooks.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class SkyRenderer implements AutoCloseable {
    private final RenderTarget renderTarget = Minecraft.getInstance().gameRenderer.mainRenderTarget();
    private final TextureAtlas celestialsAtlas = new TextureAtlas(Identifier.withDefaultNamespace("textures/atlas/celestials.png"));

    public void extractRenderState(ClientLevel level, float partialTicks, Camera camera, SkyRenderState state) {
        state.reset();
        // The skybox is always OVERWORLD and star brightness always 0 here, whatever the level's
        // dimension or time, while the game takes both from the level and also sets the sun, moon
        // and star angles and the moon phase, which this stub leaves as reset gives them.
        state.skybox = DimensionType.Skybox.OVERWORLD;
        state.rainBrightness = 1F - level.getRainLevel(partialTicks);
        state.starBrightness = 0F;
    }

    public void render(GpuBufferSlice fog, SkyRenderState state) {
        RenderSystem.setShaderFog(fog);
        if (state.skybox == DimensionType.Skybox.END) {
            renderEndSky();
            return;
        }
        if (state.skybox != DimensionType.Skybox.OVERWORLD) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Sky",
                renderTarget.getColorTextureView(), Optional.empty(), renderTarget.getDepthTextureView(), OptionalDouble.empty())) {
            PoseStack poseStack = new PoseStack();
            // The sunrise, stars and end sky draw no geometry in this stub, and the sun and moon
            // only write their transform uniform, whereas the game draws textured quads for each.
            renderSunriseAndSunset(pass, poseStack, state.sunAngle, new Vector4f(1F, 0.5F, 0.2F, 1F));
            renderSunMoonAndStars(pass, poseStack, state.sunAngle, state.moonAngle, state.starAngle, state.moonPhase,
                    state.rainBrightness, state.starBrightness);
        }
    }

    private void renderSunMoonAndStars(RenderPass renderPass, PoseStack poseStack, float sunAngle, float moonAngle,
                                       float starAngle, MoonPhase phase, float alpha, float starBrightness) {
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, -90F);
        poseStack.pushPose();
        poseStack.rotate(Axis.XP, sunAngle);
        renderSun(renderPass, alpha, poseStack);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.rotate(Axis.XP, moonAngle);
        renderMoon(renderPass, phase, alpha, poseStack);
        poseStack.popPose();
        if (starBrightness > 0F) {
            poseStack.pushPose();
            poseStack.rotate(Axis.XP, starAngle);
            renderStars(renderPass, starBrightness, poseStack);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    private void renderSun(RenderPass renderPass, float alpha, PoseStack poseStack) {
        Matrix4f pose = applyCelestialBodyTransform(poseStack, 100F, 30F);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(pose, new Vector4f(1F, 1F, 1F, alpha));
        renderPass.setUniform("DynamicTransforms", transform);
    }

    private void renderMoon(RenderPass renderPass, MoonPhase phase, float alpha, PoseStack poseStack) {
        Matrix4f pose = applyCelestialBodyTransform(poseStack, 100F, 20F);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(pose, new Vector4f(1F, 1F, 1F, alpha));
        renderPass.setUniform("DynamicTransforms", transform);
    }

    private void renderStars(RenderPass renderPass, float starBrightness, PoseStack poseStack) {}

    private void renderSunriseAndSunset(RenderPass renderPass, PoseStack poseStack, float angle, Vector4fc color) {}

    private Matrix4f applyCelestialBodyTransform(PoseStack poseStack, float height, float size) {
        return new Matrix4f(poseStack.last().pose()).translate(0F, height, 0F).scale(size, 1F, size);
    }

    private void renderEndSky() {
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy());
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "End sky",
                renderTarget.getColorTextureView(), Optional.empty(), renderTarget.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setUniform("DynamicTransforms", transform);
        }
    }

    @Override public void close() {}
}
