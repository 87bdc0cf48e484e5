// Stand-in for Minecraft's SectionRenderDispatcher: compiles render sections (plain: nothing is compiled).
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    /** A 16^3 render section, known by its packed section position. */
    public static class RenderSection {
        private final long sectionNode;
        public RenderSection(long sectionNode) { this.sectionNode = sectionNode; }
    }
}
