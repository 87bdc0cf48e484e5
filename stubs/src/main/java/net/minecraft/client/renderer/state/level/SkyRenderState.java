// Stand-in for Minecraft's SkyRenderState: the extracted sky of a frame; reset before each extraction.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector3f;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.NONE;
    public Vector3f skyColor = new Vector3f();
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;
    public float sunAngle, moonAngle, starAngle, starBrightness;
    public float rainBrightness = 1F;
    public float endFlashIntensity;

    public void reset() {
        skybox = DimensionType.Skybox.NONE;
        skyColor = new Vector3f();
        moonPhase = MoonPhase.FULL_MOON;
        sunAngle = moonAngle = starAngle = starBrightness = 0F;
        rainBrightness = 1F;
        endFlashIntensity = 0F;
    }
}
