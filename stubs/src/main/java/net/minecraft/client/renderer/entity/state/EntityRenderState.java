// Stand-in for Minecraft's EntityRenderState: the per-frame copy of an entity for its renderer.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
}
