// Stand-in for Minecraft's TextureAtlasSprite: a region of an atlas with its uv bounds.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlas, Identifier contents, float u0, float u1, float v0, float v1) {
    public float getU(float fraction) { return u0 + (u1 - u0) * fraction; }
    public float getV(float fraction) { return v0 + (v1 - v0) * fraction; }
}
