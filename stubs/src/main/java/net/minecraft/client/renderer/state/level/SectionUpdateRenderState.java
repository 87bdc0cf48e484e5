// Stand-in for Minecraft's per-frame section update job: the render section (packed position) to rebuild.
package net.minecraft.client.renderer.state.level;

public record SectionUpdateRenderState(long sectionNode) {}
