/*
 * Replaces or extends the vanilla sky with a static-sky background and per-body suns and moons. At
 * the tail of extractRenderState it works out the static frame, tints, overlay mode, orbit bearing
 * and the list of bodies, with each body's angle and eclipse, and stores them on the render state
 * through StaticSkyState. At the head of render it copies those values into the renderer's own
 * fields, because the hooks on renderSun, renderMoon, renderSunriseAndSunset and renderEndSky read
 * the fields and not the state. The overlay path calls renderSunMoonAndStars, which
 * rivencraft$drawBodies takes over: it sets the mode, tint and size fields for each body so the
 * nested hooks scale, tint and hide that body, then restores them. close releases the lazily
 * created static sky and disc renderer.
 */
package net.priredor.rivencraft.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.priredor.rivencraft.age.PortAgeColors;
import net.priredor.rivencraft.age.PortCelestialBody;
import net.priredor.rivencraft.age.PortDayCycle;
import net.priredor.rivencraft.client.PortCelestialDiscs;
import net.priredor.rivencraft.client.PortStaticSky;
import net.priredor.rivencraft.client.StaticSkyState;
import net.minecraft.client.Camera;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Static-sky background and age-port celestial bodies for the sky renderer. Dimensions whose
 * type path ends in {@code _sky_static} get the static sky instead of the vanilla background;
 * authored or synthesized bodies are drawn from the extracted render state.
 */
@Mixin(SkyRenderer.class)
public class StaticSkyRendererMixin {

    /**
     * Both the static sky and the overlay render pass draw into this target's colour and depth
     * views.
     */
    @Shadow @Final private RenderTarget renderTarget;
    /**
     * Created on the first frame that shows the static sky and released and cleared in
     * rivencraft$close.
     */
    @Unique private PortStaticSky rivencraft$staticSky;

    /**
     * Sky tint copied from the render state in rivencraft$render; a negative value makes
     * rivencraft$endColor keep the vanilla End-sky colour.
     */
    @Unique private int rivencraft$endTint = -1;
    /**
     * Negative means the native orbit rotation is kept by rivencraft$orbitAngle and
     * rivencraft$rotateHorizon.
     */
    @Unique private int rivencraft$orbitBearing = -1;
    /**
     * Multiplier on the sun disc size, and on the moon in mode 2; 1 leaves the vanilla size
     * unchanged.
     */
    @Unique private float rivencraft$sunSize = 1F;
    @Unique private int rivencraft$celestialTint = -1;
    /**
     * Read by the hide and scale hooks: 1 hides the moon, 2 hides the sun, 3 hides both.
     * rivencraft$drawBodies overwrites it for each body and then restores it.
     */
    @Unique private int rivencraft$bodyMode;
    /**
     * An empty list makes rivencraft$overlay draw nothing and lets vanilla renderSunMoonAndStars
     * run unchanged.
     */
    @Unique private List<StaticSkyState.Body> rivencraft$bodies = List.of();
    /**
     * Created on the first drawn body and released in rivencraft$close.
     */
    @Unique private PortCelestialDiscs rivencraft$discs;

    @Shadow @Final private TextureAtlas celestialsAtlas;

    /**
     * The shadow stubs bind to SkyRenderer's own methods, so their bodies are not run.
     */
    @Shadow
    private Matrix4f applyCelestialBodyTransform(final PoseStack poseStack, final float height, final float size) {
        throw new AssertionError();
    }

    @Shadow private void renderSun(final RenderPass renderPass, final float alpha, final PoseStack poseStack) {
        throw new AssertionError();
    }
    @Shadow private void renderMoon(final RenderPass renderPass, final MoonPhase phase, final float alpha, final PoseStack poseStack) {
        throw new AssertionError();
    }
    @Shadow private void renderStars(final RenderPass renderPass, final float starBrightness, final PoseStack poseStack) {
        throw new AssertionError();
    }
    @Shadow private void renderSunMoonAndStars(
            final RenderPass renderPass, final PoseStack poseStack, final float sunAngle,
            final float moonAngle, final float starAngle, final MoonPhase phase,
            final float alpha, final float starBrightness
    ) {
        throw new AssertionError();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void rivencraft$extract(
            final ClientLevel level, final float partialTicks, final Camera camera,
            final SkyRenderState skyRenderState, final CallbackInfo ci
    ) {
        // The static sky applies only when the dimension type key has namespace rivencraft and a
        // path ending in _sky_static, and a type with no key counts as false. The frame is game
        // time halved, so it advances every two ticks (game time 1001 gives frame 500).
        // Long.MIN_VALUE marks that there is no static sky.
        final boolean rivenworld = level.dimensionTypeRegistration().unwrapKey()
                .map(key -> key.identifier().getNamespace().equals("rivencraft")
                        && key.identifier().getPath().endsWith("_sky_static"))
                .orElse(false);
        ((StaticSkyState) skyRenderState).rivencraft$staticFrame(rivenworld ? level.getGameTime() / 2L : Long.MIN_VALUE);
        final PortAgeColors colors = PortAgeColors.forLevel(level);
        ((StaticSkyState) skyRenderState).rivencraft$skyTint(colors.sky());
        ((StaticSkyState) skyRenderState).rivencraft$staticResolution(colors.staticResolution());

        // The checks in the overlay choice run in order. An unauthored cycle, body mode 3 or an
        // Overworld skybox gives 0 even in a static-sky dimension. For example, an authored mode-1
        // cycle gives 3 in a static-sky dimension with an End skybox, 1 in any other dimension
        // with no skybox, and 2 otherwise.
        final PortDayCycle dayCycle = PortDayCycle.forLevel(level);
        // Overlay modes: 0 = none, 1 = bodies over a forced End skybox, 2 = bodies after the
        // dimension's own sky, 3 = bodies over the static sky.
        final int overlay = !dayCycle.authored()
                || dayCycle.bodyMode() == 3
                || skyRenderState.skybox == DimensionType.Skybox.OVERWORLD ? 0
                : rivenworld ? 3
                : skyRenderState.skybox == DimensionType.Skybox.NONE ? 1 : 2;
        ((StaticSkyState) skyRenderState).rivencraft$bodyOverlay(overlay);
        ((StaticSkyState) skyRenderState).rivencraft$orbitBearing(dayCycle.authored() ? dayCycle.bearing() : -1);
        ((StaticSkyState) skyRenderState).rivencraft$sunSize(dayCycle.authored() ? dayCycle.sunSize() : 1F);
        ((StaticSkyState) skyRenderState).rivencraft$celestialTint(PortAgeColors.forLevel(level).celestial());
        ((StaticSkyState) skyRenderState).rivencraft$bodyMode(dayCycle.authored() ? dayCycle.bodyMode() : 0);
        // A single moon-only body always shows a full moon.
        if (dayCycle.singleBody() && dayCycle.bodyMode() == 2) {
            skyRenderState.moonPhase = MoonPhase.FULL_MOON;
        }
        List<PortCelestialBody> bodies = dayCycle.bodies();
        // Without authored bodies, an overlay gets a sun and/or moon derived from the day cycle.
        if (bodies.isEmpty() && overlay != 0) {
            // Synthesized bodies only arise when an overlay is active, which already excludes body
            // mode 3.
            final List<PortCelestialBody> synthesized = new ArrayList<>();
            final int nativeCelestialTint = PortAgeColors.forLevel(level).celestial();
            // Mode 1 gives just a sun (kind 1), mode 2 gives just a moon (kind 2), and mode 0
            // gives both, with the moon's last flag true only in mode 0.
            if (dayCycle.bodyMode() != 2)
                synthesized.add(PortCelestialBody.of(dayCycle, 1, nativeCelestialTint, false));
            if (dayCycle.bodyMode() != 1)
                synthesized.add(PortCelestialBody.of(dayCycle, 2, nativeCelestialTint,
                        dayCycle.bodyMode() == 0));
            // An immutable snapshot of the synthesized list replaces the empty authored list.
            bodies = List.copyOf(synthesized);
        }
        if (bodies.isEmpty()) {
            ((StaticSkyState) skyRenderState).rivencraft$bodies(List.of());
        } else {
            // Every body's angle and eclipse use the Overworld world clock, whatever the current
            // dimension.
            final ClientClockManager.ClientClockInstance clock = level.clockManager()
                    .getInstance(level.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK)
                            .getOrThrow(WorldClocks.OVERWORLD));
            // Adding the partial tick to total ticks lets angles move smoothly between ticks.
            final double now = clock.totalTicks() + clock.partialTick();
            // A separate local that is never reassigned is needed because the lambda below cannot
            // capture bodies, which may be reassigned above.
            final List<PortCelestialBody> sources = bodies;
            final List<StaticSkyState.Body> extracted = bodies.stream()
                    .map(body -> {
                        // Each body's eclipse is computed against the full body list at the same
                        // moment.
                        final float eclipse = body.eclipse(sources, now);
                        return new StaticSkyState.Body(body.kind(), body.angle(now), body.bearing(),
                                body.size(), body.eclipseColor(eclipse), eclipse);
                    })
                    .toList();
            ((StaticSkyState) skyRenderState).rivencraft$bodies(extracted);
            // Strongest eclipse of any sun above the horizon darkens the sky.
            float eclipse = 0F;
            for (final StaticSkyState.Body body : extracted) {
                // Only suns count. cos(angle) > 0 means the sun is above the horizon: 45° (cos ≈
                // 0.71) counts, while 120° (cos = -0.5) is skipped.
                if (body.kind() == 1 && Math.cos(Math.toRadians(body.angle())) > 0D) {
                    eclipse = Math.max(eclipse, body.eclipse());
                }
            }
            if (skyRenderState.skybox == DimensionType.Skybox.OVERWORLD) {
                // Full eclipse darkens to 0.35 of the colour, and eclipse 0.5 gives 1 - 0.325 =
                // 0.675. The vector is copied before scaling so the previous colour object is not
                // changed.
                final float skyShade = 1F - 0.65F * eclipse;
                skyRenderState.skyColor = new Vector3f(skyRenderState.skyColor).mul(skyShade);
            } else if (eclipse > 0F && overlay >= 2) {
                final int skyTint = ((StaticSkyState) skyRenderState).rivencraft$skyTint();
                // When no positive sky tint is set, the shading starts from a fixed base colour
                // chosen by whether this is a static-sky dimension.
                final int baseSky = skyTint >= 0 ? skyTint : rivenworld ? 0x929292 : 0xFFFFFF;
                ((StaticSkyState) skyRenderState).rivencraft$skyTint(rivencraft$shade(baseSky, 1F - 0.65F * eclipse));
            }
        }

        // Static-sky dimensions and mode-1 overlays report an End skybox with its flash turned
        // off.
        if (rivenworld || overlay == 1) {
            skyRenderState.skybox = DimensionType.Skybox.END;
            skyRenderState.endFlashIntensity = 0F;
        }
        if (overlay != 0) {
            // Overlay bodies fade with rain.
            skyRenderState.rainBrightness = 1F - level.getRainLevel(partialTicks);
        }
    }

    @Unique
    private static int rivencraft$shade(final int rgb, final float factor) {
        // Scales each 8-bit channel separately and rounds it, so 0x808080 with factor 0.5 becomes
        // 0x404040. Bits above the 24 colour bits are dropped.
        return (Math.round(((rgb >> 16) & 0xFF) * factor) << 16)
                | (Math.round(((rgb >> 8) & 0xFF) * factor) << 8)
                | Math.round((rgb & 0xFF) * factor);
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void rivencraft$render(
            final GpuBufferSlice fog, final SkyRenderState skyRenderState, final CallbackInfo ci
    ) {
        final long frame = ((StaticSkyState) skyRenderState).rivencraft$staticFrame();
        // These copies must happen before any drawing below, because the nested hooks read the
        // fields and not the render state.
        rivencraft$endTint = ((StaticSkyState) skyRenderState).rivencraft$skyTint();
        rivencraft$orbitBearing = ((StaticSkyState) skyRenderState).rivencraft$orbitBearing();
        rivencraft$sunSize = ((StaticSkyState) skyRenderState).rivencraft$sunSize();
        rivencraft$celestialTint = ((StaticSkyState) skyRenderState).rivencraft$celestialTint();
        rivencraft$bodyMode = ((StaticSkyState) skyRenderState).rivencraft$bodyMode();
        rivencraft$bodies = ((StaticSkyState) skyRenderState).rivencraft$bodies();
        // In mode 1 the hook returns before the static-sky check, so only the bodies are drawn.
        if (((StaticSkyState) skyRenderState).rivencraft$bodyOverlay() == 1) {
            // Skyless dimension: only the bodies are drawn, the vanilla pass is skipped.
            rivencraft$overlay(fog, skyRenderState);
            ci.cancel();
            return;
        }
        // Without a static frame the vanilla render continues; a mode-2 overlay is then drawn by
        // rivencraft$afterBackground at RETURN.
        if (frame == Long.MIN_VALUE) return;
        if (rivencraft$staticSky == null) rivencraft$staticSky = new PortStaticSky();
        rivencraft$staticSky.render(renderTarget, fog, frame, rivencraft$endTint,
                ((StaticSkyState) skyRenderState).rivencraft$staticResolution());
        // Mode 3 draws the bodies over the static sky, and the vanilla background is then
        // cancelled.
        if (((StaticSkyState) skyRenderState).rivencraft$bodyOverlay() == 3) rivencraft$overlay(fog, skyRenderState);
        ci.cancel();
    }

    // Draws the bodies on top of the sky the dimension already rendered.
    @Inject(method = "render", at = @At("RETURN"))
    private void rivencraft$afterBackground(
            final GpuBufferSlice fog, final SkyRenderState skyRenderState, final CallbackInfo ci
    ) {
        if (((StaticSkyState) skyRenderState).rivencraft$bodyOverlay() == 2)
            rivencraft$overlay(fog, skyRenderState);
    }

    @Unique
    private void rivencraft$overlay(final GpuBufferSlice fog, final SkyRenderState skyRenderState) {
        // With no bodies the method returns before setting fog or opening a pass.
        if (rivencraft$bodies.isEmpty()) return;
        RenderSystem.setShaderFog(fog);
        // The try-with-resources closes the render pass once the bodies are drawn.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Rivencraft celestial overlay", renderTarget.getColorTextureView(),
                        Optional.empty(), renderTarget.getDepthTextureView(), OptionalDouble.empty())) {
            // A fresh pose stack with zero angles and zero star brightness means
            // rivencraft$drawBodies draws no stars and only the bodies. Alpha comes from
            // rainBrightness, which extraction set to 1 minus the rain level.
            renderSunMoonAndStars(renderPass, new PoseStack(), 0F, 0F, 0F,
                    MoonPhase.FULL_MOON, skyRenderState.rainBrightness, 0F);
        }
    }

    // Draws the stars, then every extracted body (suns first, then moons) at its own angle,
    // bearing, colour and size, in place of vanilla's sun and moon.
    @Inject(method = "renderSunMoonAndStars", at = @At("HEAD"), cancellable = true)
    private void rivencraft$drawBodies(
            final RenderPass renderPass, final PoseStack poseStack, final float sunAngle,
            final float moonAngle, final float starAngle, final MoonPhase phase,
            final float alpha, final float starBrightness, final CallbackInfo ci
    ) {
        // With no bodies the vanilla sun, moon and stars run, and the ModifyArg hooks below then
        // act on them.
        if (rivencraft$bodies.isEmpty()) return;
        // The per-body loop overwrites these fields, which the other hooks also use outside this
        // method. The finally block puts them back even if a draw throws.
        final int savedMode = rivencraft$bodyMode;
        final int savedTint = rivencraft$celestialTint;
        final float savedSize = rivencraft$sunSize;
        try {
            if (starBrightness > 0F) {
                poseStack.pushPose();
                try {
                    poseStack.rotateDegrees(Axis.YP, -90F);
                    poseStack.rotate(Axis.XP, starAngle);
                    renderStars(renderPass, starBrightness, poseStack);
                } finally {
                    poseStack.popPose();
                }
            }
            // The outer loop over kinds draws all suns (1) before all moons (2), whatever order
            // the list has.
            for (final int kind : new int[] {1, 2}) {
                for (final StaticSkyState.Body body : rivencraft$bodies) {
                    if (body.kind() != kind) continue;
                    // Setting the mode to the body's kind makes the hide hooks let this body
                    // through. Mode 1 keeps the sun and mode 2 keeps the moon, which also lets
                    // rivencraft$scaleMoon apply the moon's size.
                    rivencraft$bodyMode = kind;
                    rivencraft$celestialTint = body.color();
                    rivencraft$sunSize = body.size();
                    poseStack.pushPose();
                    try {
                        // A negative body bearing uses -90°, the same yaw used for the stars
                        // above.
                        poseStack.rotateDegrees(Axis.YP,
                                body.bearing() < 0 ? -90F : body.bearing());
                        poseStack.rotateDegrees(Axis.XP, body.angle());
                        // Suns use 0.84 of alpha. Moons use 0.88 plus 0.12 per unit of eclipse, so
                        // eclipse 0.5 gives 0.94 of alpha.
                        final float discAlpha = alpha
                                * (kind == 1 ? 0.84F : 0.88F + 0.12F * body.eclipse());
                        final MoonPhase bodyPhase = MoonPhase.FULL_MOON;
                        if (kind == 1)
                            renderSun(renderPass, discAlpha, poseStack);
                        else
                            renderMoon(renderPass, bodyPhase, discAlpha, poseStack);

                        // Eclipse-tinted disc drawn over the vanilla body.
                        if (rivencraft$discs == null) rivencraft$discs = new PortCelestialDiscs();
                        // The tinted disc is placed at height 100 with a base size of 30 for suns
                        // and 20 for moons, times the body size; a sun of size 2 gets 60.
                        final Matrix4f discPose = applyCelestialBodyTransform(poseStack, 100F,
                                (kind == 1 ? 30F : 20F) * body.size());
                        rivencraft$discs.draw(renderPass, celestialsAtlas,
                                kind == 2, bodyPhase, discPose,
                                body.color(), alpha);
                    } finally {
                        poseStack.popPose();
                    }
                }
            }
        } finally {
            rivencraft$bodyMode = savedMode;
            rivencraft$celestialTint = savedTint;
            rivencraft$sunSize = savedSize;
        }
        // Cancelling only after all bodies are drawn stops vanilla from drawing its own sun and
        // moon as well.
        ci.cancel();
    }

    /**
     * This takes effect only when rivencraft$drawBodies lets vanilla run, which is when the body
     * list is empty.
     */
    @ModifyArg(method = "renderSunMoonAndStars", index = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotateDegrees(Lcom/mojang/math/Axis;F)V",
                    ordinal = 0))
    private float rivencraft$orbitAngle(final float nativeBearing) {
        // An authored bearing replaces the native orbit rotation.
        return rivencraft$orbitBearing < 0 ? nativeBearing : rivencraft$orbitBearing;
    }

    /**
     * Scales the vanilla sun disc by the authored sun size.
     */
    @ModifyArg(method = "renderSun", index = 2,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SkyRenderer;applyCelestialBodyTransform(Lcom/mojang/blaze3d/vertex/PoseStack;FF)Lorg/joml/Matrix4f;"))
    private float rivencraft$scaleSun(final float nativeSize) {
        // Inside rivencraft$drawBodies this is the current sun body's size; elsewhere it is the
        // cycle's sun size, or 1 when the cycle is not authored.
        return nativeSize * rivencraft$sunSize;
    }

    // The moon takes the authored size only when it is the sole body (mode 2).
    @ModifyArg(method = "renderMoon", index = 2,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SkyRenderer;applyCelestialBodyTransform(Lcom/mojang/blaze3d/vertex/PoseStack;FF)Lorg/joml/Matrix4f;"))
    private float rivencraft$scaleMoon(final float nativeSize) {
        return rivencraft$bodyMode == 2 ? nativeSize * rivencraft$sunSize : nativeSize;
    }

    /**
     * During rivencraft$drawBodies a sun body sets mode 1, so this hook only cancels suns on the
     * vanilla path.
     */
    @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
    private void rivencraft$hideSun(
            final RenderPass renderPass, final float alpha, final PoseStack poseStack, final CallbackInfo ci
    ) {
        // Mode 2 shows only the moon, mode 3 shows neither body.
        if (rivencraft$bodyMode == 2 || rivencraft$bodyMode == 3)
            ci.cancel();
    }

    @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
    private void rivencraft$hideMoon(
            final RenderPass renderPass, final MoonPhase phase, final float alpha,
            final PoseStack poseStack, final CallbackInfo ci
    ) {
        // Mode 1 shows only the sun, mode 3 shows neither body.
        if (rivencraft$bodyMode == 1 || rivencraft$bodyMode == 3)
            ci.cancel();
    }

    // Multiplies the vanilla sun and moon colour by the celestial tint.
    @ModifyArg(
            method = {"renderSun", "renderMoon"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Vector4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"),
            index = 1
    )
    private Vector4f rivencraft$tintCelestial(final Vector4f nativeColor) {
        // A negative tint returns the vanilla colour object itself. Otherwise only RGB is
        // multiplied and alpha is kept.
        if (rivencraft$celestialTint < 0) return nativeColor;
        final Vector3fc tint = PortAgeColors.vector(rivencraft$celestialTint);
        return new Vector4f(
                nativeColor.x * tint.x(),
                nativeColor.y * tint.y(),
                nativeColor.z * tint.z(),
                nativeColor.w
        );
    }

    // Turns the sunrise/sunset band to the authored bearing; the pose is popped again at the tail.
    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void rivencraft$rotateHorizon(
            final RenderPass renderPass, final PoseStack poseStack,
            final float angle, final Vector4fc color, final CallbackInfo ci
    ) {
        // No sun is shown, so there is no sunrise band.
        if (rivencraft$bodyMode == 2 || rivencraft$bodyMode == 3) {
            // Returning here skips the push, and rivencraft$restoreHorizon checks the same mode
            // condition so that it does not pop.
            ci.cancel();
            return;
        }
        if (rivencraft$orbitBearing < 0) return;
        // This push is matched by the pop in rivencraft$restoreHorizon. Both hooks test the same
        // conditions, so the mode and bearing must not change during the call, or the pose stack
        // is left unbalanced.
        poseStack.pushPose();
        // The band is turned to the authored bearing plus 90°, so bearing 0 gives a 90° yaw.
        poseStack.rotateDegrees(Axis.YP, rivencraft$orbitBearing + 90);
    }

    @Inject(method = "renderSunriseAndSunset", at = @At("TAIL"))
    private void rivencraft$restoreHorizon(
            final RenderPass renderPass, final PoseStack poseStack,
            final float angle, final Vector4fc color, final CallbackInfo ci
    ) {
        // This condition mirrors the head hook exactly, so the pop happens only when a push was
        // made.
        if (rivencraft$bodyMode != 2 && rivencraft$bodyMode != 3
                && rivencraft$orbitBearing >= 0) poseStack.popPose();
    }

    /**
     * Recolours the End sky with the sky tint; a negative tint keeps vanilla's colour.
     */
    @Redirect(
            method = "renderEndSky",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;writeTransform(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;")
    )
    private GpuBufferSlice rivencraft$endColor(final DynamicGpuData uniforms, final Matrix4f modelViewMat) {
        // A negative tint keeps vanilla's transform-only upload. Otherwise the tint colour is
        // passed with alpha 1.
        return rivencraft$endTint < 0
                ? uniforms.writeTransform(modelViewMat)
                : uniforms.writeTransform(modelViewMat, new Vector4f(PortAgeColors.vector(rivencraft$endTint), 1F));
    }

    /**
     * Each resource is closed and set to null, so a second close does nothing and a later render
     * creates it again.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void rivencraft$close(final CallbackInfo ci) {
        if (rivencraft$discs != null) {
            rivencraft$discs.close();
            rivencraft$discs = null;
        }
        if (rivencraft$staticSky != null) {
            rivencraft$staticSky.close();
            rivencraft$staticSky = null;
        }
    }
}
