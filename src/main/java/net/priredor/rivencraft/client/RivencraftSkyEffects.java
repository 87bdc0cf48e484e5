/*
 * Renders a custom sky for age dimensions from the AgeSkyProfile that ClientAgeCelestialAngles
 * reports for the level's dimension, or hands sky drawing back to the game when that profile asks
 * for nothing special. renderSky first paints the inside of a 200-unit cube around the camera,
 * each face split into a grid of flat-colored quads tinted by the profile or its style and dimmed
 * by any eclipse. It then draws every sun and then every moon through drawBody, which orients the
 * PoseStack for one body and issues two textured quads via drawTexturedQuad. Depth writes,
 * culling, blending and shader color are set back before renderSky returns.
 */
package net.priredor.rivencraft.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Random;

import net.priredor.rivencraft.book.AgeSkyProfile;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class RivencraftSkyEffects extends DimensionSpecialEffects {
    private static final int GRID = 16;
    private static final int STATIC_GRID = 48;
    private static final float RADIUS = 100.0f;
    private static final ResourceLocation SUN = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    private static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

    public RivencraftSkyEffects() {
        // Clouds sit at height 192 with the normal sky type; bright lightmap and constant ambient
        // light are both off.
        super(192.0f, true, SkyType.NORMAL, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
        // Scales fog by daylight but keeps a floor: at brightness 0 the factors are 0.06, 0.06 and
        // 0.09, so night fog keeps a faint blue cast, and at brightness 1 all three are 1 and the
        // color passes through unchanged.
        return color.multiply((double) (brightness * 0.94f + 0.06f), (double) (brightness * 0.94f + 0.06f), (double) (brightness * 0.91f + 0.09f));
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public boolean renderSky(
            ClientLevel level,
            int ticks,
            float partialTick,
            Matrix4f modelViewMatrix,
            Camera camera,
            Matrix4f projectionMatrix,
            boolean isFoggy,
            Runnable setupFog
    ) {
        AgeSkyProfile sky = ClientAgeCelestialAngles.sky(level.dimension());
        // Returning false lets the game draw its normal sky; that happens only for a non-static,
        // non-Nether, non-End profile with no custom color and no bodies, since there is then
        // nothing of its own to draw.
        if (sky.style() != AgeSkyProfile.Style.STATIC && sky.color() == -1 && sky.bodies().isEmpty() && sky.style() != AgeSkyProfile.Style.NETHER && sky.style() != AgeSkyProfile.Style.END) {
            return false;
        }
        // Fog is set up before the foggy check, so a foggy view still gets its fog parameters even
        // though the sky is skipped and reported as handled.
        setupFog.run();
        if (isFoggy) {
            return true;
        }

        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f matrix = pose.last().pose();
        // The seed changes only every two ticks, so the static-style noise flickers at half the
        // tick rate and stays identical for all frames within that window.
        Random random = new Random((long) (level.getGameTime() + ticks) / 2L);
        int tint = sky.color();
        // -1 means no custom color; the style then picks a fixed tint, and other styles fall back
        // to the sky color of the biome at the camera.
        if (tint == -1) {
            tint = switch (sky.style()) {
                case NETHER -> 0x6B2725;
                case END -> 0x211835;
                case STATIC -> 0x929292;
                default -> ((Biome) level.getBiome(camera.getBlockPosition()).value()).getSkyColor();
            };
        }
        double time = (double) level.getDayTime() + partialTick;
        // The eclipse value darkens the whole dome: 1 leaves 35% of the tint, 0.5 leaves 67.5%.
        float eclipseShade = 1.0f - 0.65f * sky.eclipseAt(time);

        // The dome writes no depth so later terrain is not hidden, and culling is off because
        // faces are emitted without regard to winding and are seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Fog is off while drawing the dome so it keeps its full color; setupFog restores terrain
        // fog at the end.
        FogRenderer.setupNoFog();
        BufferBuilder vertices = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Static style uses 48 cells per side, about 4.2 units each, instead of 16 cells of 12.5
        // units, giving the noise a finer grain.
        int grid = sky.style() == AgeSkyProfile.Style.STATIC ? STATIC_GRID : GRID;
        for (int axis = 0; axis < 3; ++axis) {
            for (int sign : new int[]{-1, 1}) {
                for (int x = 0; x < grid; ++x) {
                    for (int y = 0; y < grid; ++y) {
                        // Static cells get a random brightness from 65 to 224 out of 255; other
                        // styles keep full brightness. A channel of 146 with noise 65 and no
                        // eclipse becomes 146 * 65 / 255, truncated to 37.
                        int noise = sky.style() == AgeSkyProfile.Style.STATIC ? 65 + random.nextInt(160) : 255;
                        int red = (int) ((float) (tint >> 16 & 255) * (float) noise / 255.0f * eclipseShade);
                        int green = (int) ((float) (tint >> 8 & 255) * (float) noise / 255.0f * eclipseShade);
                        int blue = (int) ((float) (tint & 255) * (float) noise / 255.0f * eclipseShade);
                        int color = 0xFF000000 | red << 16 | green << 8 | blue;
                        // Cell edges span -100 to 100 within the face, matching the ±100 that
                        // vertex puts on the face's own axis.
                        float left = -100.0f + x * (200.0f / (float) grid);
                        float right = -100.0f + (x + 1) * (200.0f / (float) grid);
                        float bottom = -100.0f + y * (200.0f / (float) grid);
                        float top = -100.0f + (y + 1) * (200.0f / (float) grid);
                        RivencraftSkyEffects.vertex(vertices, matrix, axis, sign, left, bottom, color);
                        RivencraftSkyEffects.vertex(vertices, matrix, axis, sign, right, bottom, color);
                        RivencraftSkyEffects.vertex(vertices, matrix, axis, sign, right, top, color);
                        RivencraftSkyEffects.vertex(vertices, matrix, axis, sign, left, top, color);
                    }
                }
            }
        }
        BufferUploader.drawWithShader(vertices.buildOrThrow());

        if (!sky.bodies().isEmpty()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Suns go first and moons after, so a moon's core quad, drawn with normal blending,
            // lands on top of any sun it overlaps.
            for (AgeSkyProfile.Body body : sky.bodies()) {
                if (body.kind() != AgeSkyProfile.Kind.SUN) continue;
                RivencraftSkyEffects.drawBody(pose, body, time, sky.eclipseFor(body, time));
            }
            for (AgeSkyProfile.Body body : sky.bodies()) {
                if (body.kind() != AgeSkyProfile.Kind.MOON) continue;
                RivencraftSkyEffects.drawBody(pose, body, time, sky.eclipseFor(body, time));
            }
            RenderSystem.disableBlend();
        }

        // Reapplies the fog removed by setupNoFog before culling and depth writes are restored.
        setupFog.run();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    private static void drawBody(PoseStack pose, AgeSkyProfile.Body body, double time, float eclipse) {
        pose.pushPose();
        // The body's angle tilts its orbital plane about the vertical axis, then the orbit
        // fraction turns it about X, one full fraction being one revolution.
        pose.mulPose(Axis.YP.rotationDegrees(body.angle()));
        // A period of 0 pins the body at its phase; otherwise period counts 24000-tick days. With
        // period 1, phase 0 and time 6000, a clockwise body gets 0.25, a 90-degree turn, and a
        // counterclockwise one gets -0.25.
        double orbit = body.period() == 0.0
                ? body.phase()
                : (double) (body.clockwise() ? 1 : -1) * time / (24000.0 * body.period()) + body.phase();
        pose.mulPose(Axis.XP.rotationDegrees((float) (orbit * 360.0)));
        float size = (body.kind() == AgeSkyProfile.Kind.SUN ? 30.0f : 20.0f) * body.size();
        int color = body.color();
        float red = (float) (color >> 16 & 255) / 255.0f;
        float green = (float) (color >> 8 & 255) / 255.0f;
        float blue = (float) (color & 255) / 255.0f;
        // Moons darken toward black as eclipse rises, while suns brighten toward white by a corona
        // that stays tiny until totality: eclipse 0.5 gives about 0.003, eclipse 1 gives 0.8.
        if (body.kind() == AgeSkyProfile.Kind.MOON) {
            red *= 1.0f - eclipse;
            green *= 1.0f - eclipse;
            blue *= 1.0f - eclipse;
        } else {
            float corona = (float) Math.pow(eclipse, 8.0) * 0.8f;
            red += (1.0f - red) * corona;
            green += (1.0f - green) * corona;
            blue += (1.0f - blue) * corona;
        }

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, body.kind() == AgeSkyProfile.Kind.SUN ? SUN : MOON);
        // The outer glow is added onto the sky (destination factor ONE) rather than covering it; a
        // moon's glow grows more opaque as it is eclipsed, from 0.88 up to 1.0.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(red, green, blue, body.kind() == AgeSkyProfile.Kind.SUN ? 0.84f : 0.88f + 0.12f * eclipse);
        // The sun texture is used whole; the moon sheet holds 4 by 2 phase cells, so 0.25 by 0.5
        // selects the first cell.
        float uMax = body.kind() == AgeSkyProfile.Kind.SUN ? 1.0f : 0.25f;
        float vMax = body.kind() == AgeSkyProfile.Kind.SUN ? 1.0f : 0.5f;
        RivencraftSkyEffects.drawTexturedQuad(pose.last().pose(), -size, size, 0.0f, uMax, 0.0f, vMax);

        // A core a quarter the size, sampling only the middle of the chosen texture range, is
        // drawn with normal blending and full alpha over the glow.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(red, green, blue, 1.0f);
        RivencraftSkyEffects.drawTexturedQuad(pose.last().pose(), -size * 0.25f, size * 0.25f, uMax * 0.375f, uMax * 0.625f, vMax * 0.375f, vMax * 0.625f);
        // Reset to white so later drawing is not tinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        pose.popPose();
    }

    /**
     * The quad lies flat at height 99, just inside the dome's 100-unit faces, spanning min to max
     * on both X and Z; drawBody's rotations carry it around the sky.
     */
    private static void drawTexturedQuad(Matrix4f matrix, float min, float max, float uMin, float uMax, float vMin, float vMax) {
        BufferBuilder vertices = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        vertices.addVertex(matrix, min, 99.0f, min).setUv(uMin, vMin);
        vertices.addVertex(matrix, max, 99.0f, min).setUv(uMax, vMin);
        vertices.addVertex(matrix, max, 99.0f, max).setUv(uMax, vMax);
        vertices.addVertex(matrix, min, 99.0f, max).setUv(uMin, vMax);
        BufferUploader.drawWithShader(vertices.buildOrThrow());
    }

    private static void vertex(BufferBuilder vertices, Matrix4f matrix, int axis, int sign, float x, float y, int color) {
        // axis picks which coordinate is held at ±100 (0 for X, 1 for Y, otherwise Z), and x and y
        // fill the other two in order.
        float fixed = (float) sign * 100.0f;
        switch (axis) {
            case 0 -> vertices.addVertex(matrix, fixed, x, y).setColor(color);
            case 1 -> vertices.addVertex(matrix, x, fixed, y).setColor(color);
            default -> vertices.addVertex(matrix, x, y, fixed).setColor(color);
        }
    }
}
