// Stand-in for Minecraft's GameRenderer: owns the main render target and camera (nothing is rendered).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, GpuFormat.RGBA8_UNORM, GpuFormat.DEPTH32_FLOAT);
    private final Camera mainCamera = new Camera();

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public Camera mainCamera() { return mainCamera; }
}
