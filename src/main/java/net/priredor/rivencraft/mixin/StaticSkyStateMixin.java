/*
 * Adds static-sky and celestial-body fields to the per-frame sky render state through the
 * StaticSkyState interface. The renderer mixin writes them at the tail of extractRenderState and
 * reads them at the head of render. The reset hook puts back the same defaults as the field
 * initializers, so values from one frame do not carry into a frame that does not set them.
 */
package net.priredor.rivencraft.mixin;

import java.util.List;

import net.priredor.rivencraft.client.StaticSkyState;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Static-sky and celestial-body data on the extracted sky render state.
 * {@code frame == Long.MIN_VALUE} means the dimension does not show the static sky.
 */
@Mixin(SkyRenderState.class)
public class StaticSkyStateMixin implements StaticSkyState {

    /**
     * Long.MIN_VALUE means no static sky; the renderer skips the static pass when it sees it.
     */
    @Unique private long rivencraft$frame = Long.MIN_VALUE;
    /**
     * -1 means no sky tint, so the End sky keeps its vanilla colour.
     */
    @Unique private int rivencraft$tint = -1;
    /**
     * Default static-sky resolution, used until extraction sets one from the level's colours.
     */
    @Unique private int rivencraft$resolution = 48;

    /**
     * -1 keeps the native orbit rotation.
     */
    @Unique private int rivencraft$bearing = -1;
    @Unique private float rivencraft$sunSize = 1F;
    @Unique private int rivencraft$celestialTint = -1;
    @Unique private int rivencraft$bodyMode;
    /**
     * Overlay mode: 0 none, 1 bodies only, 2 after the dimension's sky, 3 over the static sky.
     */
    @Unique private int rivencraft$bodyOverlay;
    @Unique private List<StaticSkyState.Body> rivencraft$bodies = List.of();

    @Override
    public List<StaticSkyState.Body> rivencraft$bodies() { return rivencraft$bodies; }
    @Override
    public void rivencraft$bodies(final List<StaticSkyState.Body> bodies) { rivencraft$bodies = List.copyOf(bodies); }

    @Override
    public long rivencraft$staticFrame() { return rivencraft$frame; }

    @Override
    public void rivencraft$staticFrame(final long frame) { rivencraft$frame = frame; }

    @Override
    public int rivencraft$skyTint() { return rivencraft$tint; }

    @Override
    public void rivencraft$skyTint(final int skyTint) { rivencraft$tint = skyTint; }

    @Override
    public int rivencraft$staticResolution() { return rivencraft$resolution; }
    @Override
    public void rivencraft$staticResolution(final int staticResolution) { rivencraft$resolution = staticResolution; }

    @Override
    public int rivencraft$orbitBearing() { return rivencraft$bearing; }
    @Override
    public void rivencraft$orbitBearing(final int orbitBearing) { rivencraft$bearing = orbitBearing; }
    @Override
    public float rivencraft$sunSize() { return rivencraft$sunSize; }
    @Override
    public void rivencraft$sunSize(final float size) { rivencraft$sunSize = size; }
    @Override
    public int rivencraft$celestialTint() { return rivencraft$celestialTint; }
    @Override
    public void rivencraft$celestialTint(final int celestialTint) { rivencraft$celestialTint = celestialTint; }
    @Override
    public int rivencraft$bodyMode() { return rivencraft$bodyMode; }
    @Override
    public void rivencraft$bodyMode(final int bodyMode) { rivencraft$bodyMode = bodyMode; }

    @Override
    public int rivencraft$bodyOverlay() { return rivencraft$bodyOverlay; }
    @Override
    public void rivencraft$bodyOverlay(final int mode) { rivencraft$bodyOverlay = mode; }

    /**
     * Any field added above must also be reset here to its initializer value, or it would carry
     * over between frames.
     */
    @Inject(method = "reset", at = @At("TAIL"))
    private void rivencraft$reset(final CallbackInfo ci) {
        rivencraft$frame = Long.MIN_VALUE;
        rivencraft$tint = -1;
        rivencraft$resolution = 48;
        rivencraft$bearing = -1;
        rivencraft$sunSize = 1F;
        rivencraft$celestialTint = -1;
        rivencraft$bodyMode = 0;
        rivencraft$bodyOverlay = 0;
        rivencraft$bodies = List.of();
    }
}
