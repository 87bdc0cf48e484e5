// Stand-in for Minecraft's RenderTypes: factories for the vanilla render types the mod uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType END_PORTAL = new RenderType("end_portal", null);
    private RenderTypes() {}

    public static RenderType endPortal() { return END_PORTAL; }
    public static RenderType entitySolid(Identifier texture) { return new RenderType("entity_solid", texture); }
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
}
