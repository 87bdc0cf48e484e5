// Stand-in for Minecraft's ViewArea: the render sections around the camera, looked up by packed section position.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class ViewArea {
    private final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();

    private SectionRenderDispatcher.RenderSection getRenderSection(long sectionNode) { return sections.get(sectionNode); }
}
