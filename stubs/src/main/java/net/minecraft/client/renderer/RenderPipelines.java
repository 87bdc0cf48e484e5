// Stand-in for Minecraft's RenderPipelines: the named vanilla pipelines the mod draws with or copies.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = of("pipeline/gui_textured");
    public static final RenderPipeline CELESTIAL = of("pipeline/celestial");
    public static final RenderPipeline END_SKY = of("pipeline/end_sky");
    private RenderPipelines() {}

    private static RenderPipeline of(String path) {
        return new RenderPipeline(Identifier.withDefaultNamespace(path), ColorTargetState.DEFAULT);
    }
}
